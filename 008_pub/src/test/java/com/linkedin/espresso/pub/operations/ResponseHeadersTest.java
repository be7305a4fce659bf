/*
 * Checks three ways a client response is built from HTTP. Stats and metrics set on one
 * InternalResponse are read back by a second one built over a copy of the same header map. A
 * malformed stats string fails to parse. A POST response exposes a part built only from its part
 * headers. The round trip passes only if setStats and setResponseMetrics write into the map given
 * to the constructor, because the receiving response sees nothing but a copy of that map.
 */
package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentLocation;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.pub.monitoring.EspressoResponseMetrics;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Responses as the client builds them from HTTP: the stats and metrics headers written by one side and read by the
 * other, and a POST response part read from its part headers.
 */
public class ResponseHeadersTest
{
  @Test
  public void testStatsAndMetricsHeadersRoundTrip()
  {
    RequestProcessingStats stats = new RequestProcessingStats();
    stats.setError(true);
    stats.setMysqlLatency(new TimeValue(3, TimeUnit.MILLISECONDS));
    // Two pool latencies, 20 µs and 30 µs, are read back at the end as 50 µs, so
    // addMysqlPoolLatency adds to the total rather than replacing it.
    stats.addMysqlPoolLatency(new TimeValue(20, TimeUnit.MICROSECONDS));
    stats.addMysqlPoolLatency(new TimeValue(30, TimeUnit.MICROSECONDS));
    stats.setIndexStoreMismatch(2);
    stats.setScn(77L);
    EspressoResponseMetrics metrics = new EspressoResponseMetrics();
    metrics.setServerLatency(new TimeValue(5, TimeUnit.MILLISECONDS));

    // The sending response writes its headers into this map, and it is the only channel to the
    // receiver.
    Map<String, String> headers = new HashMap<String, String>();
    InternalResponse<PutResponse.Part> sent =
        new InternalResponse<PutResponse.Part>("PUT", headers, new PutResponse.PartConverter());
    sent.setStats(stats);
    sent.setResponseMetrics(metrics);

    // A copy of the map is passed, so the receiver can only see what the sender serialized into
    // headers.
    InternalResponse<PutResponse.Part> received = new InternalResponse<PutResponse.Part>("PUT",
        new HashMap<String, String>(headers), new PutResponse.PartConverter());
    RequestProcessingStats readStats = received.getStats();
    Assert.assertTrue(readStats.isError());
    Assert.assertEquals(readStats.getMysqlLatency(), new TimeValue(3, TimeUnit.MILLISECONDS));
    Assert.assertEquals(readStats.getMysqlPoolLatency(), new TimeValue(50, TimeUnit.MICROSECONDS));
    // Lucene latency was never set, so the parsed stats report it as null rather than as zero.
    Assert.assertNull(readStats.getLuceneLatency());
    Assert.assertEquals(readStats.getIndexStoreMismatch(), 2);
    Assert.assertEquals(readStats.getScn(), 77L);
    Assert.assertEquals(received.getResponseMetrics().getServerLatency(), new TimeValue(5, TimeUnit.MILLISECONDS));
    // Client-side latency is not sent in these headers, so it reads back as null.
    Assert.assertNull(received.getResponseMetrics().getClientSideLatency());
  }

  @Test(expectedExceptions = IOException.class)
  public void testBadStatsHeaderRejected() throws IOException
  {
    // The test passes only if parse rejects this string with an IOException.
    RequestProcessingStats.parse("mysql=3ms");
  }

  @Test
  public void testPostResponsePartFromHeaders()
  {
    InternalResponse<PostResponse.Part> response = new InternalResponse<PostResponse.Part>("POST",
        new HashMap<String, String>(), new PostResponse.PartConverter());
    // The status set on the internal response is what the built PostResponse reports further down.
    response.setResponseStatus(ResponseStatus.CREATED);
    Map<String, String> partHeaders = new HashMap<String, String>();
    partHeaders.put("Content-Location", "/db/t/42");
    partHeaders.put("ETag", "\"e1\"");
    partHeaders.put("Content-Type", "application/json;schema_version=1");
    // Ten seconds after the epoch is parsed into Date(10000L), because Date counts milliseconds.
    partHeaders.put("Last-Modified", "Thu, 01 Jan 1970 00:00:10 GMT");
    // The body "{}" is two bytes, which is why the content length below is 2.
    response.addPart(new InternalResponsePart(partHeaders, ResponseStatus.CREATED, "{}".getBytes()));

    PostResponse post = PostResponse.builder(response).build();
    Assert.assertEquals(post.getResponseStatus(), ResponseStatus.CREATED);
    // The part is looked up by the same path that was given in its Content-Location header.
    PostResponse.Part part = post.getPart(new ContentLocation("/db/t/42"));
    Assert.assertEquals(part.getContentLocation().getTable(), "t");
    Assert.assertEquals(part.getEtag(), "\"e1\"");
    // The header carries a schema_version parameter, yet the type still equals APPLICATION_JSON.
    Assert.assertEquals(part.getContentType(), ContentType.APPLICATION_JSON);
    Assert.assertEquals(part.getLastModifiedDate(), new Date(10000L));
    Assert.assertEquals(part.getContentLength(), 2);
    Assert.assertEquals(part.getContentAsString(), "{}");
  }
}
