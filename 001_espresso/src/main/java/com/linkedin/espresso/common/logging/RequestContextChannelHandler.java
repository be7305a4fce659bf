/*
 * Tracks each HTTP request on a Netty channel from arrival to response. An incoming request gets
 * its ID reused or generated, and a context is built and bound to the channel; when a response is
 * written, that context is looked up, a slow request is logged, and the ID is copied into a
 * response header. A per-handler flag marks a request awaiting its response, so a disconnect
 * before the response can still report a slow request and an extra response can be noticed.
 */
package com.linkedin.espresso.common.logging;

import java.net.Inet4Address;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * This handler adds traffic instrumentation and logging for each message
 * processed by the pipeline, using the RequestContext class.
 * 
 */
public class RequestContextChannelHandler extends SimpleChannelHandler
{
  private static final Logger _log = Logger.getLogger(RequestContextChannelHandler.class);
  private static final long _slowRequestThresholdMillis = 500L; // 0.5 seconds
  private static final AtomicLong _requestIdCounter = new AtomicLong(Math.abs(new Random().nextInt()));
  private static final String _requestIdPrefix;
  /**
   * Volatile so a change made on one event thread is seen by the others.
   */
  private volatile boolean _requestInProgress = false;

  static
  {
    String requestIdPrefix = null;
    requestIdPrefix = System.getProperty("com.linkedin.app.machine");
    
    if(requestIdPrefix == null)
    {
      try
      {
        requestIdPrefix = Inet4Address.getLocalHost().getHostName();
      }
      catch(Exception ex)
      {
        requestIdPrefix = "[unknown-host]";
      }
    }
    
    // IDs take the form prefix:counter, so prefix web01 with counter 42 gives web01:42. The prefix
    // comes from the machine system property, then the local host name, then a fixed placeholder
    // if the lookup throws.
    _requestIdPrefix = requestIdPrefix + ":";
  }
  
  public static void main(String[] args)
  {

  }
  
  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    if(e.getMessage() instanceof HttpRequest)
    {
      HttpRequest request = (HttpRequest)e.getMessage();
      // Generate a request ID if the client did not send one
      String requestId = request.getHeader("X-ESPRESSO-Request-Id");

      // A client-supplied ID is used as-is; only requests without the header get a generated one.
      if(requestId == null)
      {
        requestId = _requestIdPrefix + _requestIdCounter.incrementAndGet();
      }

      RequestContext context = new RequestContext(request.getMethod().toString(),
                                          request.getUri(),
                                          requestId,
                                          HttpHeaders.getContentLength(request, 0));
      // Binding the context to the channel lets writeRequested and channelDisconnected find it
      // later; the next request on the same channel replaces it.
      RequestContextFinder.setCurrent(ctx.getChannel(), context);
      
      _requestInProgress = true;
    }
    else
    {
      _log.warn("messageReceived with non HttpRequest message. Message class is: " + e.getMessage().getClass());
    }

    super.messageReceived(ctx, e);
  }

  @Override
  public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    if(e.getMessage() instanceof HttpResponse)
    {
      RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
      
      if(context != null)
      {
        context.getTimer().touch(this.getClass(), "writeRequested");

        // Requests whose timer shows more than 500 ms elapsed are logged at info level together
        // with the timer's text.
        if(context.getTimer().getElapsedTimeMillis() > _slowRequestThresholdMillis)
        {
          _log.info("Slow request: " + context + " " + context.getTimer().toString());
        }

        // The flag is cleared after every response, so finding it already false likely means a
        // second response for the same request.
        if(!_requestInProgress)
        {
          _log.info("writeRequested with no request in progress. It is possible multiple responses were sent for this request. " + context);
        }

        ((HttpResponse)e.getMessage()).addHeader("X-ESPRESSO-Request-Id", context.getRequestId());
      }
      else
      {
        _log.warn("writeRequested with null request context. _requestInProgress="+_requestInProgress+" Response content location is: " + ((HttpResponse)e.getMessage()).getHeader("Content-Location"));
      }

      _requestInProgress = false;
    }
    else
    {
      _log.warn("writeRequested with non HttpResponse message. Message class is: " + e.getMessage().getClass());
    }

    super.writeRequested(ctx, e);
  }

  @Override
  public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
  {
    // Only a request still waiting for its response is checked here, because a written response
    // already had its slow-request check.
    if(_requestInProgress)
    {
      RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());

      if(context != null)
      {
        context.getTimer().touch(this.getClass(), "channelDisconnected");

        if(context.getTimer().getElapsedTimeMillis() > _slowRequestThresholdMillis)
        {
          _log.info("Slow request: " + context + " " + context.getTimer().toString());
        }
      }
    }

    super.channelClosed(ctx, e);
  }

}
