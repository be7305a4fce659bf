/*
 * Netty pipeline handler that turns a missing reply into a read timeout: each outbound message
 * schedules a task on the shared timer, and the next inbound message cancels it. If the task runs
 * uncancelled, it fires a ReadTimeoutException upstream from this handler's context, so later
 * handlers see it as an ordinary exception. The pending timeout is held in a single field that
 * each outbound message overwrites, and an exception reaching this handler also cancels it.
 */
package com.linkedin.espresso.oldclient.impl;

import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutException;
import org.jboss.netty.util.Timeout;
import org.jboss.netty.util.Timer;
import org.jboss.netty.util.TimerTask;

public class ClientReadTimeoutHandler extends SimpleChannelHandler
{
  private static String MODULE = ClientReadTimeoutHandler.class.getName();
  private static Logger LOG = Logger.getLogger(MODULE);

  /**
   * A single preallocated exception instance is shared by every handler and every firing.
   */
  static final ReadTimeoutException EXCEPTION = new ReadTimeoutException();
  private Timer _timer;
  /**
   * Passed to the timer together with _timeUnit, so its actual unit is whatever _timeUnit says.
   */
  private long _readTimeoutMs;
  private TimeUnit _timeUnit;
  private Timeout _timeout;

  public ClientReadTimeoutHandler(Timer timer,
                            long readTimeoutMs,
                            TimeUnit timeUnit)
  {
    _timer = timer;
    _readTimeoutMs = readTimeoutMs;
    _timeUnit = timeUnit;
  }


  @Override
  public void handleDownstream(final ChannelHandlerContext ctx,
                               ChannelEvent event)
          throws Exception
  {
    if (event instanceof MessageEvent)
    {
      // start out with a timer task
      final ChannelHandlerContext context = ctx;
      _timeout =
              _timer.newTimeout(new TimerTask()
              {
                @Override
                public void run(Timeout timeout)
                        throws Exception
                {
                  // A timeout cancelled by an inbound message or an exception fires nothing.
                  if (timeout.isCancelled())
                    return;
                  Channels.fireExceptionCaught(context, EXCEPTION);
                }
              },
              _readTimeoutMs, _timeUnit);
    }
    // The timer is scheduled before the write is passed on, so the countdown covers sending as
    // well as waiting for the reply.
    super.handleDownstream(ctx, event);
  }

  @Override
  public void handleUpstream(ChannelHandlerContext ctx,
                             ChannelEvent event)
          throws Exception
  {
    if (event instanceof MessageEvent)
    {
      // cancel the timer from downstream, if any
      if (_timeout != null)
        _timeout.cancel();
    }
    super.handleUpstream(ctx, event);
  }


  @Override
  public void messageReceived(ChannelHandlerContext ctx,
                              MessageEvent e)
          throws Exception
  {
    super.messageReceived(ctx, e);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx,
                              ExceptionEvent e)
          throws Exception
  {
    // An exception from upstream stops the pending countdown, so no timeout exception follows it.
    if (_timeout != null)
      _timeout.cancel();
    super.exceptionCaught(ctx, e);
  }

}
