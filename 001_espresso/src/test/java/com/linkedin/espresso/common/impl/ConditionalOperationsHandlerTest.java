/*
 * Checks how ConditionalOperationsHandler.validate judges a stored resource with etag "etag1"
 * against conditions taken from HTTP conditional headers or set on a delete builder. The check
 * helper builds a GET request for the fixed key, adds one header and validates the request's
 * conditions against CURRENT. Each assertion therefore pairs one header value with the
 * OperationResult it must yield.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;

import java.util.Date;
import java.util.List;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ConditionalOperationsHandlerTest
{
  private static final PartitionUnawareResourceKey KEY =
      new PartitionUnawareResourceKey("db", "table", new String[] { "k1" });
  // modified 2001-09-09 01:46:40 GMT
  private static final Resource CURRENT = new Resource(KEY, new byte[0], 1000000000000L, "etag1", 1);

  /**
   * Each call makes a fresh request, so only the single header passed here is in play. An
   * unparseable value comes out of this helper as InvalidEspressoRequestException.
   */
  private static OperationResult check(String header, String value) throws InvalidEspressoRequestException
  {
    DefaultEspressoRequest request = new DefaultEspressoRequest(EspressoRequest.Type.GET, KEY, null, null, null);
    request.addHeader(header, value);
    return ConditionalOperationsHandler.validate(CURRENT, request.getConditions());
  }

  @Test
  public void testConditionsAcceptAndRefuse() throws Exception
  {
    // no conditional header: unconditional (null), as the stores expect
    Assert.assertNull(new DefaultEspressoRequest(EspressoRequest.Type.GET, KEY, null, null, null).getConditions());
    // If-Match succeeds only when the listed etag equals the resource's current one.
    Assert.assertEquals(check("If-Match", "etag1"), OperationResult.SUCCESS);
    Assert.assertEquals(check("If-Match", "etag2"), OperationResult.FAIL_IF_MATCH);
    // If-None-Match takes a comma-separated list and fails when any listed etag equals the current
    // one; "*" fails for any existing resource.
    Assert.assertEquals(check("If-None-Match", "etag0, etag1"), OperationResult.FAIL_IF_NONE_MATCH);
    Assert.assertEquals(check("If-None-Match", "*"), OperationResult.FAIL_IF_NONE_MATCH);
    Assert.assertEquals(check("If-None-Match", "etag0"), OperationResult.SUCCESS);
    // A date before the modification time succeeds. A date equal to it fails, because the resource
    // was not modified after that instant.
    Assert.assertEquals(check("If-Modified-Since", "Sat, 01 Jan 2000 00:00:00 GMT"), OperationResult.SUCCESS);
    Assert.assertEquals(check("If-Modified-Since", "Sun, 09 Sep 2001 01:46:40 GMT"),
                        OperationResult.FAIL_IF_MODIFIED_SINCE);
    // If-Unmodified-Since fails for a date before the modification time, since the resource has
    // changed after it.
    Assert.assertEquals(check("If-Unmodified-Since", "Sat, 01 Jan 2000 00:00:00 GMT"),
                        OperationResult.FAIL_IF_UNMODIFIED_SINCE);
  }

  /** a delete built with conditions is checked against each of them */
  @Test
  public void testDeleteBuilderKeepsItsConditions() throws Exception
  {
    DefaultEspressoRequest.DeleteRequestBuilder builder = DefaultEspressoRequest.getDeleteRequestBuilder(KEY);
    builder.setIfMatchEtag("etag1").addIfNoneMatchEtag("etag0");
    builder.setIfNotModifiedSince(new Date(946684800000L)); // 2000-01-01 00:00:00 GMT
    List<Condition> conditions = builder.build().getConditions();
    // One condition each: If-Match, If-None-Match and not-modified-since.
    Assert.assertEquals(conditions.size(), 3);
    // etag1 matches and etag0 is not current, so only the date condition fails, and the returned
    // result names it.
    Assert.assertEquals(ConditionalOperationsHandler.validate(CURRENT, conditions),
                        OperationResult.FAIL_IF_UNMODIFIED_SINCE);
  }

  @Test(expectedExceptions = InvalidEspressoRequestException.class)
  public void testBadDateIsInvalidRequest() throws Exception
  {
    // A date string that does not parse makes the request invalid rather than failing the
    // condition.
    check("If-Unmodified-Since", "yesterday");
  }
}
