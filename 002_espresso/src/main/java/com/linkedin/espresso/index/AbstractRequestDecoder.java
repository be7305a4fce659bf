package com.linkedin.espresso.index;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Turns each aggregated {@link HttpRequest} coming up the pipeline into a request object (or the
 * exception describing why it could not be decoded); other messages pass through unchanged.
 */
public abstract class AbstractRequestDecoder extends OneToOneDecoder
{
  @Override
  protected Object decode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception
  {
    if (msg instanceof HttpRequest)
    {
      return decode((HttpRequest) msg);
    }
    return msg;
  }

  public abstract Object decode(HttpRequest httpRequest);
}
