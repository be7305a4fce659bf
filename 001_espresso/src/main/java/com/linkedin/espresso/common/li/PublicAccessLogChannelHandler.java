/*
 * Writes one access-log line per request. messageReceived decides whether the request is sampled
 * into the partial log and may save its body; writeRequested then logs the HttpResponse, or
 * channelDisconnected logs a CHANNEL_DISCONNECTED line if no response was logged first. The three
 * callbacks share state through volatile instance fields, and _requestInProgress keeps one request
 * from being logged on both paths. Each log line copies the RPC trace and page key from the
 * RequestContext into the log4j MDC under the keys defined by RpcTraceChannelHandler.
 */
package com.linkedin.espresso.common.li;

import com.linkedin.espresso.common.logging.RequestContext;
import com.linkedin.espresso.common.logging.RequestContextFinder;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * A channel handler that logs details about the request at the end. This is the access log.
 */
public class PublicAccessLogChannelHandler extends SimpleChannelHandler
{
  private final Logger _publicAccessLog;
  private final Logger _partialPublicAccessLog;
  /**
   * Request body decoded as UTF-8, kept only while debug logging is on for a logger that would use
   * it, and printed inside the access-log line.
   */
  private volatile String _savedIncomingContent;
  private volatile boolean _requestInProgress = false;
  /**
   * True when the current request is also written to the partial log.
   */
  private volatile boolean _shouldLogToPartialLog = false;
  /**
   * Sampling modulus: a request id whose hashCode is 40 gives 40 % 10 = 0 and is sampled, while
   * -23 gives -3, abs 3, and is not; taking abs after the remainder avoids the Integer.MIN_VALUE
   * overflow.
   */
  private static final int LOG_MOD = 10;

  public PublicAccessLogChannelHandler()
  {
    // With app name "foo", the loggers are "PublicAccessLog.foo" and "PartialPublicAccessLog.foo";
    // RpcTraceChannelHandler sets this property when it is absent, so construction order can
    // change these names.
    String appName = System.getProperty("com.linkedin.app.name");
    String logName = (appName != null) ? "PublicAccessLog." + appName : "PublicAccessLog";
    _publicAccessLog = Logger.getLogger(logName);
    String partialLogName = (appName != null) ? "PartialPublicAccessLog." + appName : "PartialPublicAccessLog";
    _partialPublicAccessLog = Logger.getLogger(partialLogName);
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
    context.getTimer().touch(getClass(), "messageReceived");

    // Save the incoming request content when debug logging is enabled
    if (e.getMessage() instanceof HttpRequest)
    {
      HttpRequest request = (HttpRequest) e.getMessage();
      // The request is sampled when the caller asks for metrics via the header, or when its
      // request id falls in the one-in-LOG_MOD hash bucket.
      _shouldLogToPartialLog = "true".equalsIgnoreCase(request.getHeader("X-ESPRESSO-Return-Metrics")) ||
          (Math.abs(RequestContextFinder.getCurrent(ctx.getChannel()).getRequestId().hashCode() % LOG_MOD) == 0);

      // The body is only copied when it could reach a debug-enabled logger, which avoids decoding
      // every payload.
      if (_publicAccessLog.isDebugEnabled() ||
          (_partialPublicAccessLog.isDebugEnabled() && _shouldLogToPartialLog))
      {
        _savedIncomingContent = ((HttpRequest) e.getMessage()).getContent().toString(Charset.forName("UTF-8"));
      }
    }

    // Arms the disconnect path, so a channel closed before any response is still logged once.
    _requestInProgress = true;

    super.messageReceived(ctx, e);
  }

  @Override
  public void channelDisconnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception
  {
    // Only logs when a request was received and no response line has been written for it yet.
    if (_requestInProgress)
    {
      RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
      context.getTimer().touch(getClass(), "channelDisconnected");

      MDC.put(RpcTraceChannelHandler.RPC_TRACE_MDC_KEY, context.getRpcTrace());
      MDC.put(RpcTraceChannelHandler.PAGE_KEY_MDC_KEY, context.getPageKey());

      long ms = context.getTimer().getElapsedTimeMillis();

      String message = context.getMethod() + " " +
                       context.getUri() + "(Request-Id=" + context.getRequestId() +
                       "; Content-Length=" + context.getContentLength() +
                       (_savedIncomingContent != null ? "; Content=" + _savedIncomingContent : "") +
                       ")=CHANNEL_DISCONNECTED in " + ms + " ms";

      _publicAccessLog.info(message);
      if (_shouldLogToPartialLog)
      {
        _partialPublicAccessLog.info(message);
      }
      // Disarms the disconnect path.
      _requestInProgress = false;
    }

    super.channelDisconnected(ctx, e);
  }

  @Override
  public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
    context.getTimer().touch(getClass(), "writeRequested");

    // Perform logging
    if (e.getMessage() instanceof HttpResponse &&
        (_shouldLogToPartialLog || _publicAccessLog.isInfoEnabled()))
    {
      HttpResponse response = (HttpResponse) e.getMessage();

      MDC.put(RpcTraceChannelHandler.RPC_TRACE_MDC_KEY, context.getRpcTrace());
      MDC.put(RpcTraceChannelHandler.PAGE_KEY_MDC_KEY, context.getPageKey());

      long ms = context.getTimer().getElapsedTimeMillis();

      String message = context.getMethod() + " " +
                       context.getUri() + "(Request-Id=" + context.getRequestId()+
                       "; Content-Length=" + context.getContentLength() +
                       (_savedIncomingContent != null ? "; Content=" + _savedIncomingContent : "") +
                       ")" +
                       "=" + response.getStatus() +
                       " (Content-Length="+ HttpHeaders.getContentLength(response, 0) +
                       ") in " + ms + " ms";

      _publicAccessLog.info(message);
      if (_shouldLogToPartialLog)
      {
        _partialPublicAccessLog.info(message);
      }

      // Cleared so a later request handled by this instance does not print this request's body.
      _savedIncomingContent = null;
      _requestInProgress = false;
    }

    super.writeRequested(ctx, e);
  }
}
