package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.impl.EspressoRequestExecutionTask;
import com.linkedin.espresso.common.impl.EspressoResponseHandler;
import com.linkedin.espresso.common.impl.EspressoResponseImpl;

import java.nio.channels.ClosedChannelException;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandler;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutException;

/**
 * Simple handler that takes care of client and server requests.
 */
@ChannelHandler.Sharable
public class EspressoSimpleRequestExecutor extends SimpleChannelHandler
{
  public static final String MODULE = EspressoSimpleRequestExecutor.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);

  @Override
  public void writeRequested(ChannelHandlerContext ctx, MessageEvent e)
    throws Exception
  {
    if (e.getMessage() instanceof EspressoRequestExecutionTask)
    {
      EspressoRequestExecutionTask reqTask = (EspressoRequestExecutionTask) e.getMessage();
      // The context attachment holds one pending task, so each channel carries at most one request
      // at a time. A second write before the reply would replace the first task.
      ctx.setAttachment(reqTask); // save request so we know in the response who asked for it
      // Only the inner request travels downstream; the task stays here to route the response.
      Channels.write(ctx.getChannel(), reqTask.getRequest());
    }
    else
    {
      // this should never be the case
      super.writeRequested(ctx, e);
    }
  }

  @Override
  public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
  {
    if (e.getMessage() instanceof EspressoResponseImpl)
    {
      // this could be a single request or a vectored request
      handleServerResponse(ctx, (EspressoResponseImpl) e.getMessage());
    }
    else
    {
      super.messageReceived(ctx, e);
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception
  {
    if(e.getCause() instanceof ClosedChannelException)
    {
      LOG.debug("Channel closed: " + ctx.getChannel().isOpen() +
                 " exceptionCaught in EspressoSimpleRequestExecutor: " +
                 Arrays.toString(e.getCause().getStackTrace()));
      // we leave the channel and channel context intact - but nothing bad happens here to our connection
      // because a closed channel will never be used again for any subsequent request
    }
    // The attachment is cleared on every exception, so the pending request is failed once and a
    // late response finds no task.
    EspressoRequestExecutionTask reqTask = (EspressoRequestExecutionTask) ctx.getAttachment();
    ctx.setAttachment(null); // remove this completed request from the channel state

    // On a read timeout the channel is closed, and the handler waits for the close so the channel
    // is not handed out again.
    if(e.getCause() instanceof ReadTimeoutException && ctx.getChannel().isOpen())
    {
      // close the channel - looks like we are not hearing from the server
      // TODO: Does the channel have to be closed here or should the reaction be at the EspressoClient level?
      ctx.getChannel().close().awaitUninterruptibly();
    }
    // With no pending task there is nobody to notify.
    if (null != reqTask)
    {
      // TODO: Get the right error message based on ctx. For example, a channel closed exception is not the
      // request execution failed one
      EspressoResponseHandler responseHandler = reqTask.getResponseHandler();
      responseHandler.handleException(reqTask.getRequest(), e.getCause());
    }
  }

  private void handleServerResponse(final ChannelHandlerContext ctx, final EspressoResponseImpl resp) throws Exception
  {

    EspressoRequestExecutionTask reqExecTask = (EspressoRequestExecutionTask) ctx.getAttachment();
    ctx.setAttachment(null); // remove this completed request from the channel state
    // A response with no pending task means the channel state is out of step. Closing the channel
    // keeps it from being reused.
    if (null == reqExecTask)
    {
      LOG.error("Unknown response, channel open = " + ctx.getChannel().isOpen());
      // TODO: Handle this more intelligently
      if(ctx.getChannel().isOpen())
      {
        // something is wrong. We got a response without getting a request first
        // close the channel because it should not be used and return to the channel pool
        ctx.getChannel().close().awaitUninterruptibly();
      }
    }
    else
    {
    // pass the response on to the request's response handler, if there is one
      EspressoResponseHandler responseHandler = reqExecTask.getResponseHandler();
      // A task may have no handler; its response is then dropped.
      if (responseHandler != null)
      {
        responseHandler.handleResponse(resp.getRequest(), resp);
      }
    }
  }
}
