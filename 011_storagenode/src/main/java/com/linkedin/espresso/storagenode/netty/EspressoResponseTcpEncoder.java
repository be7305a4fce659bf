/*
 * Turns an EspressoResponse into a length-prefixed binary frame for the TCP batch port and passes
 * any other message through unchanged. A successful result produces a fixed 11-byte frame.
 * Anything else becomes an error frame whose text is the error message, otherwise the response's
 * throwable, otherwise the result itself.
 */
package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.impl.EspressoResponseImpl;

import java.nio.charset.Charset;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

/**
 * Writes the answers of the TCP batch port: a short length (of what follows it), an opcode byte, then
 * for success (opcode 0) the long mutation sequence, for failure (opcode 1) the error message.
 */
public class EspressoResponseTcpEncoder extends OneToOneEncoder
{
  private static final Charset UTF8 = Charset.forName("UTF-8");

  @Override
  protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception
  {
    if (!(msg instanceof EspressoResponse))
    {
      // Objects that are not responses are handed on as they are, so other handlers' output still
      // reaches the channel.
      return msg;
    }
    EspressoResponse response = (EspressoResponse) msg;
    OperationResult result = response.getOperationResult();
    if (result != null && OperationResult.isSuccess(result))
    {
      ChannelBuffer buffer = ChannelBuffers.buffer(2 + 1 + 8);
      // The length field covers the opcode and the payload but not itself. A success frame is 2 +
      // 1 + 8 = 11 bytes with a length of 9.
      buffer.writeShort(1 + 8);
      buffer.writeByte(0);
      buffer.writeLong(response.getMutationSequence());
      return buffer;
    }
    String message = response.getErrorMessage();
    if (message == null && response instanceof EspressoResponseImpl
        && ((EspressoResponseImpl) response).getResponseThrowable() != null)
    {
      message = ((EspressoResponseImpl) response).getResponseThrowable().toString();
    }
    // With no message and no throwable, the result's string is sent. If the result is also null,
    // String.valueOf yields "null".
    byte[] error = String.valueOf(message != null ? message : result).getBytes(UTF8);
    ChannelBuffer buffer = ChannelBuffers.buffer(2 + 1 + error.length);
    // For example, the message "bad" gives a length of 4 and a 6-byte frame: 2 length bytes,
    // opcode 1, then 3 UTF-8 bytes.
    buffer.writeShort(1 + error.length);
    buffer.writeByte(1);
    buffer.writeBytes(error);
    return buffer;
  }
}
