package com.linkedin.espresso.container.impl;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.ChannelGroup;

/**
 * Adds every channel opened to the server's channel group, so that the container can close
 * all its connections at shutdown.
 */
public class ConnectionChannelRegistrationHandler extends SimpleChannelUpstreamHandler
{
  private final ChannelGroup _channelGroup;

  public ConnectionChannelRegistrationHandler(ChannelGroup channelGroup)
  {
    _channelGroup = channelGroup;
  }

  @Override
  public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
  {
    _channelGroup.add(e.getChannel());
    super.channelOpen(ctx, e);
  }
}
