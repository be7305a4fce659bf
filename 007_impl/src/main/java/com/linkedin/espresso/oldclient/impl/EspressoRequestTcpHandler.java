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

/**
 * Handler for tcp request object. Encodes the request object into tcp encoding
 *
 */
@ChannelHandler.Sharable
public class EspressoRequestTcpHandler extends SimpleChannelHandler
{
  private static final String MODULE =
      EspressoRequestTcpHandler.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);
  private final BinaryEspressoResponseHandler _responseHandler;

  /**
   * Only constructor
   * @param responseHandler The response handler
   */
  public EspressoRequestTcpHandler(BinaryEspressoResponseHandler responseHandler)
  {
    _responseHandler = responseHandler;
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    Object message = e.getMessage();

    if (message instanceof ChannelBuffer)
    {
      ChannelBuffer buffer = (ChannelBuffer)message;
      // The two-byte length counts the opcode byte but not itself, so the bytes after the opcode
      // number length - 1.
      short length = buffer.readShort(); // includes opcode but not length
      byte opcode = buffer.readByte();

      // Opcode 0 is followed by an 8-byte sequence number for onSuccess. Any other opcode is
      // followed by error text that fills the rest of the frame.
      if(opcode == 0){
        long sequence = buffer.readLong();
        _responseHandler.onSuccess(sequence);
      }else{
        byte[] errorMsg = new byte[length - 1];
        buffer.readBytes(errorMsg); // read the remaining bytes.
        _responseHandler.onError(new String(errorMsg));
      }
    }
    else
    {
      // Messages that are not buffers continue upstream unchanged, so later handlers still see
      // them.
      ctx.sendUpstream(e);
    }
  }

  @Override
  public void writeRequested(ChannelHandlerContext ctx, MessageEvent e)
    throws Exception
  {

    if (e.getMessage() instanceof EspressoRequest)
    {
      EspressoRequest espressoRequest = (EspressoRequest)e.getMessage();
      switch (espressoRequest.getType())
      {
        case BATCH_PUT:
          // now should put all BATCH_PUT messages (which are themselves multi-part messages) into one
          // vectored put message
          // TODO - TEST!
          int totalLength = 0;
          int numMessages=0;
          // Frame layout: a 4-byte total size that counts both header ints, a 4-byte sub-request
          // count, then per sub-request a 4-byte key length, the key, a 4-byte payload length and
          // the payload. Example: one sub-request with a 10-character key and a 100-byte payload
          // gives 8 + 4 + 10 + 4 + 100 = 126.
          int bytesNeeded = 8;; // first 4 bytes are total length of request, then 4 bytes for the count of
                // messages (each with key and payload)
          for(EspressoRequest subRequest : espressoRequest.getContainedRequests())
          {
            bytesNeeded += 4; // 4 bytes for key length
            bytesNeeded += subRequest.getResourceKey().toURI().length();
            bytesNeeded += 4; // 4 bytes for total payload length
            bytesNeeded += subRequest.getRequestData().length;
            numMessages++;
          }

          // now, send the total number of bytes, then number of messages being sent, then the message payload
          ChannelBuffer outputBuffer = ChannelBuffers.buffer(bytesNeeded);
          outputBuffer.writeInt(bytesNeeded);
          outputBuffer.writeInt(numMessages);

          for(EspressoRequest subRequest : espressoRequest.getContainedRequests())
          {
            String key = subRequest.getResourceKey().toURI();
            int len = key.length();
            int payloadLength = subRequest.getRequestData().length;

            outputBuffer.writeInt(len);
            outputBuffer.writeBytes(key.getBytes());
            outputBuffer.writeInt(payloadLength);
            outputBuffer.writeBytes(subRequest.getRequestData());
          }
          // The encoded buffer replaces the request object on the caller's future, so that future
          // completes or fails with this write.
          Channels.write(ctx, e.getFuture(), outputBuffer);
          outputBuffer = null;
          break;
        default:
          // Other request types pass downstream unchanged for another encoder.
          super.writeRequested(ctx, e);
          break;
      }
    }
    else
    {
      super.writeRequested(ctx, e);
    }
  }
}
