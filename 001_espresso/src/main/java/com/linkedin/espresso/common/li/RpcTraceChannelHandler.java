/*
 * Gives each inbound HttpRequest an RPC trace: it continues the trace when a token is already
 * found through the IC, or starts a new one otherwise. The resulting call-details string and a
 * shortened page key go into both the log4j MDC and the channel's RequestContext, where
 * PublicAccessLogChannelHandler reads them. Every writeRequested removes both MDC keys and stops
 * the trace, whatever the message type.
 */
package com.linkedin.espresso.common.li;

import com.linkedin.container.ic.impl.StaticICFinder;
import com.linkedin.container.rpc.trace.ICRpcTraceTokenFinder;
import com.linkedin.container.rpc.trace.RpcTraceHandler;
import com.linkedin.container.rpc.trace.RpcTraceHandlerImpl;
import com.linkedin.container.rpc.trace.RpcTraceTokenFinder;
import com.linkedin.container.rpc.trace.RpcTraceTokenGeneratorImpl;
import com.linkedin.espresso.common.logging.RequestContext;
import com.linkedin.espresso.common.logging.RequestContextFinder;

import java.net.UnknownHostException;

import org.apache.log4j.MDC;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;

/**
 * Creates an RPC stack trace for logging using a fixed configuration and the
 * RpcTraceHandlerImpl implementation. See
 * {@link com.linkedin.container.rpc.trace.RpcTraceHandlerImpl}.
 */
public class RpcTraceChannelHandler extends SimpleChannelHandler
{
  /**
   * MDC keys shared with PublicAccessLogChannelHandler, which re-puts them from the RequestContext
   * when it logs.
   */
  public static final String RPC_TRACE_MDC_KEY = "rpcTrace";
  public static final String PAGE_KEY_MDC_KEY = "pageKey";
  private final RpcTraceHandler _rpcTraceHandler;
  private final RpcTraceTokenFinder _tokenFinder;

  public RpcTraceChannelHandler()
  {
    // Sets a process-wide system property when it is absent, with the value "unknown-application:"
    // followed by this class name.
    if (System.getProperty("com.linkedin.app.name") == null)
    {
      System.setProperty("com.linkedin.app.name", "unknown-application:" + this.getClass().getName());
    }

    try
    {
      // The same finder goes into the handler config, so hasTraceToken checks the same IC source
      // the trace handler uses.
      _tokenFinder = new ICRpcTraceTokenFinder(new StaticICFinder());

      RpcTraceHandlerImpl.Config config = new RpcTraceHandlerImpl.Config();
      config.setRestartNotification(RpcTraceHandler.RestartNotification.NONE.toString());
      config.setTokenFinder(_tokenFinder);
      config.setTokenGenerator(new RpcTraceTokenGeneratorImpl(new RpcTraceTokenGeneratorImpl.Config()));
      config.setTraceHeaderName("X-LinkedIn-RpcTrace");

      _rpcTraceHandler = new RpcTraceHandlerImpl(config);

    }
    catch (UnknownHostException ex)
    {
      // The constructor declares no checked exceptions, so the host lookup failure is wrapped
      // unchecked.
      throw new RuntimeException("Unable to create RpcTraceChannelHandler due to an exception.", ex);
    }
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
    context.getTimer().touch(getClass(), "messageReceived");

    if (e.getMessage() instanceof HttpRequest)
    {
      // A continued trace records only URI and method; a new trace also records the remote
      // address.
      if (_tokenFinder.hasTraceToken())
      {
        String callDetails = _rpcTraceHandler.addCallDetails(
            toCallDetails((HttpRequest) e.getMessage()));
        MDC.put(RPC_TRACE_MDC_KEY, callDetails);
        context.setRpcTrace(callDetails);
      }
      else
      {
        String callDetails = _rpcTraceHandler.startNewTrace(
            toCallDetails(ctx, (HttpRequest) e.getMessage()));
        MDC.put(RPC_TRACE_MDC_KEY, callDetails);
        context.setRpcTrace(callDetails);
      }

      // For "/espresso/db/table/1?x=y" the page key is "/espresso/db", and for "/db?x" it is
      // "/db".
      String pageKey = getPageKeyPart((HttpRequest) e.getMessage());
      MDC.put(PAGE_KEY_MDC_KEY, pageKey);
      context.setPageKey(pageKey);
    }

    super.messageReceived(ctx, e);
  }

  @Override
  public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    RequestContext context = RequestContextFinder.getCurrent(ctx.getChannel());
    context.getTimer().touch(getClass(), "writeRequested");

    // Runs on every outbound write, so MDC data does not outlive the request on this thread.
    clearTrace();

    super.writeRequested(ctx, e);
  }

  private String[] toCallDetails(ChannelHandlerContext ctx, HttpRequest req)
  {
    return new String [] {
        ctx.getChannel().getRemoteAddress().toString(),
        req.getUri(),
        req.getMethod().toString()
    };
  }

  private String[] toCallDetails(HttpRequest req)
  {
    return new String [] {
        req.getUri(),
        req.getMethod().toString()
    };
  }

  // Keeps the URI up to the query string or the third slash, whichever comes first
  private String getPageKeyPart(HttpRequest req)
  {
    String uri = req.getUri();
    StringBuilder ret = new StringBuilder(uri.length());
    int slashCount = 0;
    for (int i = 0; i < uri.length(); i++)
    {
      char ch = uri.charAt(i);
      if (ch == '/') {slashCount++;}
      // The slash count is updated before the test, so the third slash itself is not copied, and
      // neither is the '?'.
      if (ch == '?' || slashCount == 3) { break; }
      ret.append(ch);
    }
    return ret.toString();
  }

  private void clearTrace()
  {
    MDC.remove(RPC_TRACE_MDC_KEY);
    MDC.remove(PAGE_KEY_MDC_KEY);
    // Ends the trace started or continued in messageReceived.
    _rpcTraceHandler.stopTrace();
  }
}
