/*
 * Intercepts outgoing BATCH_PUT EspressoRequests and replaces them with one length-prefixed binary
 * frame holding every contained sub-request's key and data. Every other request type, and any
 * other message, is passed down the pipeline unchanged. The frame size is computed in a first pass
 * over the sub-requests, and the frame is filled in a second pass into a buffer of exactly that
 * size.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

@ChannelHandler.Sharable
public class EspressoRequestTcpEncodingHandler extends SimpleChannelHandler
{
  private static final String MODULE = EspressoRequestTcpEncodingHandler.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);

  public EspressoRequestTcpEncodingHandler()
  {
  }

  @Override
  public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    if(e.getMessage() instanceof EspressoRequest){
      EspressoRequest espressoRequest = (EspressoRequest) e.getMessage();
      switch (espressoRequest.getType())
      {
        // Frame layout: total frame length (int, counting these first 8 bytes), sub-request count
        // (int), and then for each sub-request the key length (int), key bytes, data length (int)
        // and data bytes. Example: one sub-request with key "a/b" and 5 data bytes gives 8+4+3+4+5
        // = 24.
        case BATCH_PUT:
        {
          int totalLength = 0;
          int bytesNeeded = 8 ; // 8 bytes needed for length of message and number of messages
          int numMessages = 0;
          for(EspressoRequest subRequest : espressoRequest.getContainedRequests())
          {
            bytesNeeded += 4 ; // 4 bytes needed for length of key
            bytesNeeded += subRequest.getResourceKey().toURI().length() ;
            bytesNeeded += 4 ; // 4 bytes needed for length of message
            bytesNeeded += subRequest.getRequestData().length ;
            numMessages++;
          }

          // ChannelBuffers.buffer has a fixed capacity, so the bytes written below must add up to
          // exactly bytesNeeded.
          ChannelBuffer outputBuffer = ChannelBuffers.buffer(bytesNeeded);
          outputBuffer.writeInt(bytesNeeded);
          outputBuffer.writeInt(numMessages);
          for(EspressoRequest subRequest : espressoRequest.getContainedRequests())
          {
            String key = subRequest.getResourceKey().toURI();
            int keyLength = key.length();
            int messageLength = subRequest.getRequestData().length ;

            outputBuffer.writeInt(keyLength);
            outputBuffer.writeBytes(key.getBytes());
            outputBuffer.writeInt(messageLength);
            outputBuffer.writeBytes(subRequest.getRequestData());
          }
          // Sends the frame downstream with the original write future, so the caller's future
          // completes when the frame is written.
          Channels.write(ctx, e.getFuture(), outputBuffer);
          outputBuffer = null;
        }
        break;
        // Other request types go on unchanged to the next downstream handler.
        default:
        {
          super.writeRequested(ctx, e);
        }
      }
    }
    else
    {
      super.writeRequested(ctx, e);
    }
  }
}
