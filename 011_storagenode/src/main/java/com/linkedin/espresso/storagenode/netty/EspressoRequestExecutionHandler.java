/*
 * Runs decoded Espresso requests from a Netty pipeline through a processor registry and writes
 * each response back on the channel. messageReceived tags raw HTTP requests with a trace header
 * and passes them upstream. It wraps each DefaultEspressoRequest in a task, submits the task to
 * the registry and polls the returned future until it completes. A finally block then stamps
 * server latency and writes the task's response, or a generated error response. Pipeline
 * exceptions and Throwable messages go through handleException. The current task is held in a
 * field between submission and the write.
 */
package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.container.impl.ContainerTaskWithResponse;
import com.linkedin.espresso.container.impl.RequestProcessorRegistry;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.storagenode.DefaultEspressoTask;
import com.linkedin.espresso.storagenode.impl.EspressoResponseObjectFactory;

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

public class EspressoRequestExecutionHandler extends SimpleChannelUpstreamHandler
{

    private final static String MODULE =
            EspressoRequestExecutionHandler.class.getName();

    private final static Logger LOG = Logger.getLogger(MODULE);

    private final RequestProcessorRegistry<DefaultEspressoTask> _processorRegistry;

    /**
     * Task for the request being handled; messageReceived sets it before submission, and the
     * finally block reads the response and the request's create timestamp from it.
     */
    private DefaultEspressoTask _espressoTask;

    public EspressoRequestExecutionHandler(
            RequestProcessorRegistry<DefaultEspressoTask> processorRegistry)
    {
        _processorRegistry = processorRegistry;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception
    {
        Throwable cause = e.getCause();
        handleException(ctx, cause);
    }

    /**
     * Splits failures into transport failures, where no reply can be sent, and all others, which
     * get an error response built with no originating request.
     */
    private void handleException(ChannelHandlerContext ctx, Throwable cause)
    {
        // Log the exception at ERROR level
        LOG.error("Handling Exception", cause);
        // ClosedChannelException is itself an IOException, so the second test alone would match
        // both.
        if ((cause instanceof ClosedChannelException)
                || (cause instanceof IOException))
        {
            // we can't do anything here
            // simply close the channel
            ctx.getChannel().close();
        }
        else
        {
            EspressoResponse response = EspressoResponseObjectFactory
                    .createNewEspressoErrorResponse(cause, null);
            ctx.getChannel().write(response);
            // isKeepAlive returns true, so the channel stays open after the error response.
            if (!isKeepAlive(null))
            {
                ctx.getChannel().close();
            }
        }
    }

    @Override
    public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception
    {
        boolean isDebugLogEnabled = LOG.isDebugEnabled();
        // A Throwable delivered as a message is handled like a pipeline exception; it then matches
        // neither type check below and reaches the final else, which sends it upstream.
        if (e.getMessage() instanceof Throwable)
        {
            handleException(ctx, (Throwable) e.getMessage());
        }

        if (e.getMessage() instanceof HttpRequest)
        {
            final HttpRequest httpRequest = (HttpRequest) e.getMessage();
            if (isDebugLogEnabled)
            {
                LOG.debug("Found an http Request for real in the handler, uri = "
                        + httpRequest.getUri()
                        + " seen = "
                        + httpRequest.containsHeader("foobar-trace"));
            }
            // Marks the request with the foobar-trace header, so a later pass over the same
            // request finds it present; the debug line above reports whether the mark was already
            // there.
            httpRequest.setHeader("foobar-trace", "seen");
            ctx.sendUpstream(e);
        }

        else if (e.getMessage() instanceof DefaultEspressoRequest)
        {
            DefaultEspressoRequest espressoRequest = (DefaultEspressoRequest) e.getMessage();
            _espressoTask = new DefaultEspressoTask(espressoRequest);
            try
            {
                try
                {
                    if (isDebugLogEnabled)
                    {
                        LOG.debug("About to run command [" + _espressoTask.getName() + "]");
                    }
                    // The future's value is not used; the response is read from the task itself in
                    // the finally block.
                    Future<ContainerTaskWithResponse> responseFuture =
                            _processorRegistry.run(_espressoTask);

                    // wait until the task is finished
                    int timeoutMs = 1000;
                    boolean done = responseFuture.isDone();
                    // Waits in 1000 ms slices: a timeout or interrupt re-checks isDone and keeps
                    // waiting, while any other failure from get, such as an ExecutionException,
                    // ends the wait and stores an error response on the task.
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
                            LOG.error(ex);
                            done = true;
                            EspressoResponse errorResponse =
                                    EspressoResponseObjectFactory.createNewEspressoErrorResponse(ex,
                                                                                                 _espressoTask.getRequest());
                            _espressoTask.setResponse(errorResponse);
                        }
                    }
                }
                finally
                {
                    // write out the response on the channel
                    TimeValue now = new TimeValue(System.nanoTime(), TimeUnit.NANOSECONDS);
                    EspressoResponse espressoResponse = _espressoTask.getResponse();
                    // If the task holds no response when the wait ends, an error response with a
                    // null cause is built and flagged as failed, so the client still gets a reply.
                    if (espressoResponse == null)
                    {
                        espressoResponse =
                                EspressoResponseObjectFactory.createNewEspressoErrorResponse(null,
                                                                                             _espressoTask.getRequest());
                        espressoResponse.getStats().setError(true);
                        espressoResponse.getStats().setSuccess(false);
                    }
                    // Latency is taken at write time, so it includes the polling loop and any
                    // error-response building.
                    espressoResponse.getStats().setServerLatency(now.difference(_espressoTask.getRequest().getCreateTimestamp()));
                    LOG.debug("request execution handler writing a response to the channel");
                    e.getChannel().write(espressoResponse);
                    if (LOG.isDebugEnabled())
                    {
                        LOG.debug("Done runing command ["
                                + _espressoTask.getRequest().getId()
                                + "] "
                                + _espressoTask.getName());
                    }
                    if (!isKeepAlive(null))
                    {
                        e.getChannel().close();
                    }
                }
            }
            catch (Exception ex)
            {
                // Failures while building or writing the response are only logged; no reply is
                // sent for them.
                LOG.error("HttpRequestHandler.writeResponse error", ex);
            }
        }
        else
        {
            // Messages of any other type pass to the next upstream handler unchanged.
            ctx.sendUpstream(e);
        }
    }

    /**
     * Ignores its argument and returns true, so none of the close-after-write branches run.
     */
    private boolean isKeepAlive(HttpRequest httpRequest)
    {
        // connections are always kept alive
        return true;
    }

}
