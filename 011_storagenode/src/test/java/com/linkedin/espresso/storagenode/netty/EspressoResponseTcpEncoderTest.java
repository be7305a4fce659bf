/*
 * Checks that binary answers written by EspressoResponseTcpEncoder are read back by the old
 * client's TCP handler: one answer carries a success id and the other an error string. Each
 * encoded buffer is fed straight into the client-side embedder, whose callbacks record what
 * arrived.
 */
package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.oldclient.impl.BinaryEspressoResponseHandler;
import com.linkedin.espresso.oldclient.impl.EspressoRequestTcpHandler;
import com.linkedin.espresso.storagenode.BinaryEspressoResponse;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.jboss.netty.handler.codec.embedder.EncoderEmbedder;
import org.testng.Assert;
import org.testng.annotations.Test;

public class EspressoResponseTcpEncoderTest
{
  /** batch answers written by the node are read by the old client's TCP handler */
  @Test
  public void testSuccessAndErrorAnswers()
  {
    // Both callbacks append here, so the final string also checks the order in which the answers
    // arrived.
    final List<String> received = new ArrayList<String>();
    DecoderEmbedder<Object> client = new DecoderEmbedder<Object>(new EspressoRequestTcpHandler(
        new BinaryEspressoResponseHandler()
        {
          public void onSuccess(long responseId)
          {
            received.add("ok " + responseId);
          }

          public void onError(String errorString)
          {
            received.add("error " + errorString);
          }
        }));
    EncoderEmbedder<ChannelBuffer> node = new EncoderEmbedder<ChannelBuffer>(new EspressoResponseTcpEncoder());
    // The long constructor makes a success answer carrying id 42, and the String constructor makes
    // an error answer.
    node.offer(new BinaryEspressoResponse(42L));
    node.offer(new BinaryEspressoResponse("duplicate key"));
    for (ChannelBuffer b = node.poll(); b != null; b = node.poll())
    {
      client.offer(b);
    }
    Assert.assertEquals(received.toString(), "[ok 42, error duplicate key]");
  }
}
