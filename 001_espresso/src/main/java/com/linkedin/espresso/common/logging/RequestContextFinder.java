package com.linkedin.espresso.common.logging;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelLocal;

/**
 * Gets the request context for the current request (a request is correctly
 * matched to a context by using the Netty Channel reference).
 * 
 */
public class RequestContextFinder
{
  /**
   * Holds one RequestContext per Netty Channel, so concurrent requests on different connections do
   * not see each other's context.
   */
  private static final ChannelLocal<RequestContext> _context = new ChannelLocal<RequestContext>();
  
  public static RequestContext getCurrent(Channel channel)
  {
    return _context.get(channel);
  }
  
  public static void setCurrent(Channel channel, RequestContext context)
  {
    _context.set(channel, context);
  }

  public static void removeCurrent(Channel channel)
  {
    // Stores null rather than removing the entry. getCurrent then returns null, which callers
    // already treat as "no context".
    _context.set(channel, null);
  }

}
