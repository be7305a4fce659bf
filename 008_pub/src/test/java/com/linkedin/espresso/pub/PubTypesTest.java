/*
 * Checks that content types, encodings and response statuses parse back from their string or
 * numeric forms, that unknown values are rejected with IllegalArgumentException, and that
 * TimeValue arithmetic and conversion work across different time units.
 */
package com.linkedin.espresso.pub;

import java.util.concurrent.TimeUnit;

import org.testng.Assert;
import org.testng.annotations.Test;

public class PubTypesTest
{
  @Test
  public void testContentTypeAndEncodingParsing()
  {
    // A mixed-case value with a schema_version parameter still maps to AVRO_BINARY, so parsing
    // accepts both.
    Assert.assertEquals(ContentType.forType("Avro/Binary; schema_version=3"), ContentType.AVRO_BINARY);
    Assert.assertEquals(ContentType.forType(ContentType.APPLICATION_PEGASUS_JSON.toString()),
                        ContentType.APPLICATION_PEGASUS_JSON);
    Assert.assertEquals(Encoding.forType(Encoding.SNAPPY.toString()), Encoding.SNAPPY);
    try
    {
      ContentType.forType("text/html");
      Assert.fail("unknown content type accepted");
    }
    catch (IllegalArgumentException e)
    {
      // expected: callers fall back to JSON on this exception
    }
  }

  @Test
  public void testResponseStatusParsing()
  {
    ResponseStatus notModified = ResponseStatus.forCode(304);
    Assert.assertEquals(notModified, ResponseStatus.NOT_MODIFIED);
    // 304 counts as affirmative even though it is not 2xx, while 404 below does not.
    Assert.assertTrue(notModified.is3xx() && notModified.isAffirmativeResponse());
    Assert.assertFalse(ResponseStatus.NOT_FOUND.isAffirmativeResponse());
    Assert.assertTrue(ResponseStatus.forCode(503).is5xx());
    // the status line form starts with the code, which clients read back from X-ESPRESSO-Content-Status
    String line = ResponseStatus.MULTI_STATUS.toString();
    // Takes the digits before the first space and looks them up again, which must give back the
    // same status.
    Assert.assertEquals(ResponseStatus.forCode(Integer.parseInt(line.substring(0, line.indexOf(' ')))),
                        ResponseStatus.MULTI_STATUS);
    try
    {
      // 299 falls in the 2xx range but matches no constant, so forCode works by exact code, not by
      // range.
      ResponseStatus.forCode(299);
      Assert.fail("unknown status code accepted");
    }
    catch (IllegalArgumentException e)
    {
      // expected
    }
  }

  @Test
  public void testTimeValueAcrossUnits()
  {
    // The difference is computed in the finer unit: 2000 − 500 = 1500 milliseconds.
    TimeValue diff = new TimeValue(2, TimeUnit.SECONDS).difference(new TimeValue(500, TimeUnit.MILLISECONDS));
    Assert.assertEquals(diff.getUnit(), TimeUnit.MILLISECONDS);
    Assert.assertEquals(diff.getRawValue(), 1500);
    Assert.assertTrue(diff.compareTo(new TimeValue(1, TimeUnit.SECONDS)) > 0);
    // Converting to a finer unit multiplies: 1500 ms × 1000 = 1,500,000 µs.
    Assert.assertEquals(diff.convertTo(TimeUnit.MICROSECONDS).getRawValue(), 1500000);
  }
}
