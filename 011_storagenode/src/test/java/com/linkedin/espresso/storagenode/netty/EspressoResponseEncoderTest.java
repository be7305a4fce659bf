/*
 * Round-trips Espresso responses through the storage node's HTTP encoder and the old client's
 * decoder, and checks that status, body, content type, schema URI and resource location all come
 * back unchanged. roundTrip chains two Netty embedders. The encoding pipeline turns a response
 * into HTTP bytes, which are gathered into one buffer. A decoding pipeline then parses those
 * bytes, joins any chunks and maps the result back to an EspressoResponse. That decoder works
 * against a queue of pending request tasks, so roundTrip seeds the queue with the response's own
 * request.
 */
package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.common.impl.EspressoRequestExecutionTask;
import com.linkedin.espresso.common.impl.EspressoResponseImpl;
import com.linkedin.espresso.oldclient.impl.EspressoResponseDecoder;
import com.linkedin.espresso.pub.ContentType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpResponseDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.testng.Assert;
import org.testng.annotations.Test;

public class EspressoResponseEncoderTest
{
  /**
   * The JSON body shared by the tests, compared byte for byte after decoding.
   */
  private static final byte[] DOC = "{\"name\":\"espresso\"}".getBytes();

  /** encodes with the storage node's encoder, sends the bytes over HTTP and decodes with the old client's decoder */
  private static EspressoResponse roundTrip(EspressoResponse response) throws Exception
  {
    // Outbound events pass through the pipeline from the last handler to the first.
    // EspressoResponseEncoder therefore runs first and builds the HTTP message, and
    // HttpResponseEncoder then writes it as bytes.
    EncoderEmbedder<ChannelBuffer> encoder =
        new EncoderEmbedder<ChannelBuffer>(new HttpResponseEncoder(), new EspressoResponseEncoder(null));
    encoder.offer(response);
    // finish flushes anything still pending, so every encoded buffer can be polled below.
    encoder.finish();
    ChannelBuffer wire = ChannelBuffers.dynamicBuffer();
    // The encoder can emit several buffers, such as the headers and then the content.
    // Concatenating them hands the decoder one byte stream, as a socket would.
    for (ChannelBuffer b = encoder.poll(); b != null; b = encoder.poll())
    {
      wire.writeBytes(b);
    }
    LinkedList<EspressoRequestExecutionTask> queue = new LinkedList<EspressoRequestExecutionTask>();
    // The Espresso decoder is given a queue of pending tasks; it holds one task, for the request
    // that is being answered here.
    queue.add(new EspressoRequestExecutionTask(response.getRequest(), null));
    // HttpChunkAggregator joins chunked content of up to 1 << 20 = 1,048,576 bytes into one
    // message before the Espresso decoder sees it. A larger body fails to aggregate.
    DecoderEmbedder<EspressoResponse> decoder =
        new DecoderEmbedder<EspressoResponse>(new HttpResponseDecoder(), new HttpChunkAggregator(1 << 20),
                                              new EspressoResponseDecoder(queue));
    decoder.offer(wire);
    decoder.finish();
    // Returns the first decoded object, or null if decoding produced none.
    return decoder.poll();
  }

  /**
   * Builds a request of the given type for the key MyDB/Table/1; every other argument is null or
   * 0.
   */
  private static EspressoRequest request(EspressoRequest.Type type) throws Exception
  {
    return new DefaultEspressoRequest(type, new PartitionUnawareResourceKey("MyDB", "Table", new String[] { "1" }),
                                      null, 0, 0, null, null, null, null);
  }

  /**
   * Reads from readerIndex with getBytes, which copies the readable bytes without moving the
   * reader index, so the same buffer can be read again.
   */
  private static byte[] content(EspressoResponse response)
  {
    ChannelBuffer buffer = response.getResponseContent();
    byte[] bytes = new byte[buffer.readableBytes()];
    buffer.getBytes(buffer.readerIndex(), bytes);
    return bytes;
  }

  @Test
  public void testSingleDocumentAndError() throws Exception
  {
    EspressoRequest get = request(EspressoRequest.Type.GET);
    EspressoResponseImpl single = new EspressoResponseImpl(OperationResult.SUCCESS, null, DOC,
        ContentType.APPLICATION_JSON, "/schemata/document/MyDB/Doc/1", "/MyDB/Table/1", get);
    single.setEtag("etag-1");
    EspressoResponse decoded = roundTrip(single);
    Assert.assertEquals(decoded.getType(), EspressoResponse.Type.SINGLE_RESOURCE);
    Assert.assertEquals(decoded.getResponseStatus(), HttpResponseStatus.OK);
    Assert.assertEquals(content(decoded), DOC);
    Assert.assertEquals(decoded.getResponseEncodingType(), ContentType.APPLICATION_JSON);
    Assert.assertEquals(decoded.getSchemaURI(), "/schemata/document/MyDB/Doc/1");
    Assert.assertEquals(decoded.getResourceLocation(), "/MyDB/Table/1");

    EspressoResponse error = roundTrip(new EspressoResponseImpl(get,
        new InvalidEspressoRequestException("no such schema version", 406)));
    Assert.assertEquals(error.getOperationResult(), OperationResult.UNKNOWN);
    Assert.assertEquals(error.getResponseStatus(), HttpResponseStatus.NOT_ACCEPTABLE);
    Assert.assertEquals(new String(content(error)), "/* no such schema version */");
  }

  @Test
  public void testMultipartAnswer() throws Exception
  {
    EspressoRequest multiGet = request(EspressoRequest.Type.MULTI_GET);
    List<EspressoResponse> parts = new ArrayList<EspressoResponse>();
    parts.add(new EspressoResponseImpl(OperationResult.SUCCESS, null, DOC, ContentType.APPLICATION_JSON,
                                       "/schemata/document/MyDB/Doc/1", "/MyDB/Table/1", multiGet));
    parts.add(new EspressoResponseImpl(OperationResult.FAIL_NO_SUCH_ROW, null, null, ContentType.APPLICATION_JSON,
                                       null, "/MyDB/Table/2", multiGet));
    // The two parts are wrapped in a single response.
    EspressoResponse decoded = roundTrip(new EspressoResponseImpl(parts, multiGet, null));

    // A multipart answer travels as 207 MULTI_STATUS. Its parts come back in the order given, each
    // with its own status: SUCCESS becomes OK and FAIL_NO_SUCH_ROW becomes NOT_FOUND.
    Assert.assertEquals(decoded.getResponseStatus(), HttpResponseStatus.MULTI_STATUS);
    Iterator<EspressoResponse> decodedParts = decoded.getContainedResponses().iterator();
    EspressoResponse found = decodedParts.next();
    Assert.assertEquals(found.getResponseStatus(), HttpResponseStatus.OK);
    Assert.assertEquals(content(found), DOC);
    Assert.assertEquals(found.getResourceLocation(), "/MyDB/Table/1");
    Assert.assertEquals(found.getSchemaURI(), "/schemata/document/MyDB/Doc/1");
    EspressoResponse missing = decodedParts.next();
    Assert.assertEquals(missing.getResponseStatus(), HttpResponseStatus.NOT_FOUND);
    Assert.assertEquals(missing.getResourceLocation(), "/MyDB/Table/2");
    // Exactly the two parts that were sent come back.
    Assert.assertFalse(decodedParts.hasNext());
  }
}
