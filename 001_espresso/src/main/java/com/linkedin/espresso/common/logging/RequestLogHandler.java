package com.linkedin.espresso.common.logging;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * A channel handler that writes one request-log line for each incoming HTTP request and one for
 * each HTTP response written back, to the given logger. Each line starts with the prefix (which
 * names the place in the pipeline) and carries the request id of the {@link RequestContext} when
 * there is one.
 */
public class RequestLogHandler extends SimpleChannelHandler
{
  private final Logger _log;
  private final String _prefix;

  /**
   * @param loggerName the name of the log4j logger to write to
   * @param prefix     the first word of every line
   */
  public RequestLogHandler(String loggerName, String prefix)
  {
    _log = Logger.getLogger(loggerName);
    _prefix = prefix;
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    if (e.getMessage() instanceof HttpRequest && _log.isInfoEnabled())
    {
      HttpRequest request = (HttpRequest) e.getMessage();
      _log.info(_prefix + " REQUEST " + request.getMethod() + " " + request.getUri() + requestId(ctx)
          + " Content-Length=" + HttpHeaders.getContentLength(request, 0) + " from " + ctx.getChannel().getRemoteAddress());
    }
    super.messageReceived(ctx, e);
  }

  @Override
  public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    if (e.getMessage() instanceof HttpResponse && _log.isInfoEnabled())
    {
      HttpResponse response = (HttpResponse) e.getMessage();
      RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
      _log.info(_prefix + " RESPONSE " + response.getStatus() + requestId(ctx)
          + " Content-Length=" + HttpHeaders.getContentLength(response, 0)
          + (context != null ? " for " + context.getMethod() + " " + context.getUri() + " in "
              + context.getTimer().getElapsedTimeMillis() + " ms" : ""));
    }
    super.writeRequested(ctx, e);
  }

  private static String requestId(ChannelHandlerContext ctx)
  {
    RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
    return context != null ? " (Request-Id=" + context.getRequestId() + ")" : "";
  }
}
