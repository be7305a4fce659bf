/*
 * Builds GET, PUT, POST and DELETE requests through their builders and asserts the exact method,
 * escaped URI path, headers and body each one produces, then parses the path back into key parts
 * with the server-side key class. It also covers copying a builder, changing the key after setting
 * a map key, and the build-time IllegalArgumentException for empty non-Avro content and for a
 * delete with no key.
 */
package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.pub.ContentType;

import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;

import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Each kind of request turned into its HTTP form (method, URI, headers, body) and read back the way the storage node
 * reads it (path split by PartitionUnawareResourceKey, query by netty) and through the request getters.
 */
public class RequestHttpFormTest
{
  /**
   * Strips the query string with netty's decoder first, because fromURI is given only the path;
   * each test compares key parts through this helper.
   */
  private static PartitionUnawareResourceKey serverKey(EspressoClientRequest request) throws Exception
  {
    return PartitionUnawareResourceKey.fromURI(new QueryStringDecoder(request.getUriPath()).getPath());
  }

  @Test
  public void testGetRequest() throws Exception
  {
    // Two key groups: the first holds two values and becomes "(p 1,p/2)" in the path, the second
    // becomes "(id1)".
    GetRequest get = GetRequest.builder("MyDB", "MyTable", new String[][] {{"p 1", "p/2"}, {"id1"}})
        .setAcceptType(EnumSet.of(ContentType.AVRO_BINARY, ContentType.APPLICATION_JSON), 3)
        .setStart(5).setCount(10).build();

    Assert.assertEquals(get.getMethod(), "GET");
    // The space encodes as %20 and the slash as %2F, so "p/2" stays inside one path segment; the
    // query lists count before start, which is not the order of the setters.
    Assert.assertEquals(get.getUriPath(), "/MyDB/MyTable/(p%201,p%2F2)/(id1)?count=10&start=5");
    PartitionUnawareResourceKey key = serverKey(get);
    Assert.assertEquals(key.getTableName(), "MyTable");
    // The server gets the decoded groups back with their parentheses, so the grouping survives the
    // round trip.
    Assert.assertEquals(key.getKeyParts(), new String[] {"(p 1,p/2)", "(id1)"});
    Assert.assertEquals(new QueryStringDecoder(get.getUriPath()).getParameters().get("count").get(0), "10");

    // Each accepted type carries the shared schema version 3, and JSON is listed before Avro.
    Assert.assertEquals(get.getHeaders().get("Accept"), "application/json;schema_version=3,avro/binary;schema_version=3");
    Assert.assertEquals(get.getAcceptType(), EnumSet.of(ContentType.AVRO_BINARY, ContentType.APPLICATION_JSON));
    // A builder copied from the built request keeps the accept schema version.
    Assert.assertEquals(GetRequest.builder(get).getAcceptSchemaVersion(), 3);

    // a map key set before the key changes is escaped once
    GetRequest rekeyed = GetRequest.builder().setDatabase("db").setTable("t").setKey("k1").setMapKeyValue("name", "a:b")
        .setKey("k2").build();
    // The colon in the map value is backslash-escaped and the result is percent-encoded, giving
    // %5C%3A; k1 is replaced by k2.
    Assert.assertEquals(rekeyed.getUriPath(), "/db/t/k2/name:a%5C%3Ab");
  }

  @Test
  public void testPutRequest() throws Exception
  {
    Date since = new Date(1234567000L);
    // The trailing varargs "k1" and "k 2" become two path segments.
    PutRequest put = PutRequest.builder("db", "t", ContentType.AVRO_JSON, 2, "{\"a\":1}", "k1", "k 2")
        .setIfModifiedSince(since).build();

    Assert.assertEquals(put.getMethod(), "PUT");
    Assert.assertEquals(put.getUriPath(), "/db/t/k1/k%202");
    Assert.assertEquals(serverKey(put).getKeyParts(), new String[] {"k1", "k 2"});
    Map<String, String> headers = put.getHeaders();
    Assert.assertEquals(headers.get("Content-Type"), "avro/json;schema_version=2");
    // The length is the UTF-8 byte count of {"a":1}: seven one-byte characters.
    Assert.assertEquals(headers.get("Content-Length"), "7");
    // The date is written in HTTP date form in GMT, and the getter returns the same Date.
    Assert.assertEquals(headers.get("If-Modified-Since"), "Thu, 15 Jan 1970 06:56:07 GMT");
    Assert.assertEquals(new String(put.getContent(), "UTF-8"), "{\"a\":1}");
    Assert.assertEquals(put.getContentType(), ContentType.AVRO_JSON);
    Assert.assertEquals(put.getContentSchemaVersion(), 2);
    Assert.assertEquals(put.getIfModifiedSince(), since);
  }

  @Test
  public void testPostRequestWithAndWithoutKey() throws Exception
  {
    // no key: the server generates the id of an auto-increment table
    PostRequest post = PostRequest.builder().setDatabase("db").setTable("t")
        .setContent(ContentType.APPLICATION_JSON, "{}").build();
    Assert.assertEquals(post.getMethod(), "POST");
    // With no key, the path ends at the table and the server sees zero key parts.
    Assert.assertEquals(post.getUriPath(), "/db/t");
    Assert.assertEquals(serverKey(post).getKeyParts().length, 0);
    // No schema version was given, so Content-Type has no schema_version parameter.
    Assert.assertEquals(post.getHeaders().get("Content-Type"), "application/json");
    Assert.assertEquals(post.getContent(), "{}".getBytes("UTF-8"));

    // Empty content is accepted here because the type is AVRO_BINARY; the explicit version 4 is
    // kept.
    PostRequest update = PostRequest.builder("db", "t", ContentType.AVRO_BINARY, 4, new byte[0], "k1").build();
    Assert.assertEquals(update.getUriPath(), "/db/t/k1");
    Assert.assertEquals(update.getContentSchemaVersion(), 4);

    try
    {
      // The same empty body with APPLICATION_JSON is rejected at build time.
      PostRequest.builder("db", "t", ContentType.APPLICATION_JSON, new byte[0], "k1").build();
      Assert.fail("empty JSON content accepted");
    }
    catch (IllegalArgumentException e)
    {
      // only avro/binary content may be empty
    }
  }

  @Test
  public void testDeleteRequest() throws Exception
  {
    DeleteRequest delete = DeleteRequest.builder("db", "t", "k1", "k2")
        .setResponseMetricsRequested(true).setRequestTimeoutMillis(500).build();
    Assert.assertEquals(delete.getMethod(), "DELETE");
    Assert.assertEquals(delete.getUriPath(), "/db/t/k1/k2");
    // Requesting response metrics adds this header, and the int timeout comes back as a Long.
    Assert.assertEquals(delete.getHeaders().get("X-ESPRESSO-Return-Metrics"), "true");
    Assert.assertEquals(delete.getRequestTimeoutMillis(), Long.valueOf(500));
    // A single-key delete has no multidelete keys, just as a multidelete has no plain key below.
    Assert.assertNull(delete.getMultideleteKeys());

    DeleteRequest multi = DeleteRequest.builder().setDatabase("db").setTable("t")
        .setMultideleteKeys(new String[][] {{"a", "b"}}).build();
    // One multidelete group is written as a parenthesised, comma-joined segment, the same form GET
    // uses.
    Assert.assertEquals(multi.getUriPath(), "/db/t/(a,b)");
    Assert.assertEquals(serverKey(multi).getKeyParts(), new String[] {"(a,b)"});
    Assert.assertTrue(Arrays.deepEquals(multi.getMultideleteKeys(), new String[][] {{"a", "b"}}));
    Assert.assertNull(multi.getKey());

    try
    {
      // Neither a key nor multidelete keys are set, so build throws.
      DeleteRequest.builder().setDatabase("db").setTable("t").build();
      Assert.fail("delete without key accepted");
    }
    catch (IllegalArgumentException e)
    {
      // expected
    }
  }
}
