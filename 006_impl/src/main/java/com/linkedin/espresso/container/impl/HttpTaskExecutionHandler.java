/*
 * Final upstream handler of task pipelines: each HttpTask is handed to the processor registry, the
 * handler waits for the returned future, then writes the task's response to the channel, or a bare
 * 500 when there is none. Other messages go upstream unchanged. Pipeline exceptions close the
 * channel for I/O errors and produce a 500 reply otherwise.
 */
package com.linkedin.espresso.container.impl;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class HttpTaskExecutionHandler extends SimpleChannelUpstreamHandler {
	private static final String MODULE = HttpTaskExecutionHandler.class.getName();

	private static final Logger LOG = Logger.getLogger(MODULE);

	private final RequestProcessorRegistry<? extends ContainerTaskWithResponse>  _processorRegistry;

	public HttpTaskExecutionHandler(RequestProcessorRegistry<? extends ContainerTaskWithResponse> processorRegistry)
	{
		_processorRegistry = processorRegistry;
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		Throwable cause = e.getCause();
		cause.printStackTrace();
		// On an I/O failure the channel is closed, because a reply on a broken connection would
		// fail again.
		if (cause instanceof ClosedChannelException || cause instanceof IOException)
		{
			e.getChannel().close();
		}
		else
		{
			HttpResponse response = HttpResponseFactory.createNewErrorResponse(cause);
			e.getChannel().write(response);
			// isKeepAlive returns true for any argument, so the channel stays open after the error
			// reply.
			if (!isKeepAlive(null))
			{
				e.getChannel().close();
			}
		}
	}

	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e)
			throws Exception {

		final boolean isDebugLogEnabled = LOG.isDebugEnabled();

		if (e.getMessage() instanceof HttpTask) {
			// Wrapped HTTP request
			HttpTask httpTask = (HttpTask) e.getMessage();	
			try
			{
				try
				{
					if (isDebugLogEnabled)	LOG.debug("About to run command [" + httpTask + "]");
					//TODO do we care about the result back, or just that it completed?
					Future<ContainerTaskWithResponse> responseFuture = _processorRegistry.run(httpTask);
					// Waits in one-second slices: a timeout or an interrupt rechecks isDone and
					// loops again, so the thread stays here until the future completes; an
					// interrupt is logged and not re-raised.
					int timeoutMs = 1000;
					boolean done = responseFuture.isDone();
					while (!done)
					{
						try
						{
							responseFuture.get(timeoutMs, TimeUnit.MILLISECONDS);
							done = true;
						}
						catch (InterruptedException ie)
						{
							done = responseFuture.isDone();
							LOG.error(ie);
						}
						catch (TimeoutException te)
						{
							done = responseFuture.isDone();
						}
						catch (Exception ex)
						{
							// Any other failure from get, such as an ExecutionException from a
							// processor that threw, ends the wait and replaces the task's response
							// with a 500 built from that exception.
							LOG.error(ex);
							done = true;
							HttpResponse errorResponse = HttpResponseFactory.createNewErrorResponse(ex);
							httpTask.setResponse(errorResponse);							
						}
					}

				}
				finally
				{
					// Now write the response
					HttpResponse espressoResponse = httpTask.getResponse();
					// This runs in the finally block, so a response is written even when run
					// throws; a task left with no response gets a 500 with no error headers.
					if (espressoResponse == null)
					{
						espressoResponse = HttpResponseFactory.createNewErrorResponse(null);
					}
					LOG.debug("request execution handler writing a response to the channel");
					e.getChannel().write(espressoResponse);

					if (LOG.isDebugEnabled()) LOG.debug("Done runing command [" + httpTask.getId() + "] " + httpTask.getName());

					// For non keep-alive connections, close the channel when the
					// response has
					// been sent.
					if (!isKeepAlive(null)) {
						e.getChannel().close();
					}
				}
			}
			catch (Exception ex) {
				LOG.error("HttpRequestHandler.writeResponse error", ex);
			}
		} else { // pass through the original request.
			ctx.sendUpstream(e);
		}
	}

	
	private boolean isKeepAlive(HttpRequest httpRequest) {
		return true;
	}
}
