/*
 * Executes decoded Espresso requests synchronously through a local request processor and writes
 * the resulting response to the channel. messageReceived wraps each DefaultEspressoRequest in a
 * task and calls process on the thread that delivered the event. If processing throws, it records
 * an error response on the task. A finally block then stamps server latency and writes whatever
 * response the task holds. Other messages pass upstream, and pipeline exceptions go to
 * handleException.
 */
package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.storagenode.DefaultEspressoTask;
import com.linkedin.espresso.storagenode.EspressoLocalRequestProcessor;
import com.linkedin.espresso.storagenode.impl.EspressoResponseObjectFactory;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class EspressoRequestRunner extends SimpleChannelUpstreamHandler
{

    private final static String MODULE = EspressoRequestRunner.class.getName();
    private final static Logger LOG = Logger.getLogger(MODULE);

    private final EspressoLocalRequestProcessor _requestProcessor;

    /**
     * Task for the request being processed; set before process is called and read in the finally
     * block.
     */
    private DefaultEspressoTask _espressoTask;

    public EspressoRequestRunner(EspressoLocalRequestProcessor requestProcessor)
    {
        _requestProcessor = requestProcessor;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception
    {
        Throwable cause = e.getCause();
        handleException(ctx, cause);
    }

    private void handleException(ChannelHandlerContext ctx, Throwable cause)
    {
        // Log the exception at ERROR level
        LOG.error("Handling Exception", cause);
        // Transport failures only close the channel; any other cause gets an error response with
        // no originating request.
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
        if (e.getMessage() instanceof Throwable)
        {
            handleException(ctx, (Throwable) e.getMessage());
        }

        if (e.getMessage() instanceof DefaultEspressoRequest)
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

                    // Runs inline, so this handler holds the pipeline until the request finishes;
                    // the outcome is expected as a response set on the task.
                    _requestProcessor.process(_espressoTask);
                }
                catch (Exception ex)
                {
                    LOG.error(ex);
                    // The error response replaces anything process may have set on the task before
                    // it threw.
                    EspressoResponse errorResponse =
                            EspressoResponseObjectFactory.createNewEspressoErrorResponse(ex,
                                                                                         _espressoTask.getRequest());
                    _espressoTask.setResponse(errorResponse);

                }
                finally
                {
                    // write out the response on the channel
                    TimeValue now = new TimeValue(System.nanoTime(), TimeUnit.NANOSECONDS);
                    EspressoResponse espressoResponse = _espressoTask.getResponse();

                    // When the task holds no response, nothing is written and the client gets no
                    // reply for this request.
                    if (espressoResponse != null)
                    {
                        // Latency is recorded only when stats exist; a response without stats is
                        // still written.
                        if (espressoResponse.getStats() != null)
                        {
                            espressoResponse.getStats().setServerLatency(now.difference(_espressoTask.getRequest().getCreateTimestamp()));
                            LOG.debug("request execution handler writing a response to the channel");
                        }
                        e.getChannel().write(espressoResponse);
                        if (LOG.isDebugEnabled())
                        {
                            LOG.debug("Done runing command ["
                                    + _espressoTask.getRequest().getId()
                                    + "] "
                                    + _espressoTask.getName());
                        }
                        // isKeepAlive returns true, so the channel is left open.
                        if (!isKeepAlive(null))
                        {
                            e.getChannel().close();
                        }
                    }
                }

            }
            catch (Exception ex)
            {
                // Only failures while writing or stamping the response reach here, and they are
                // logged without a reply.
                LOG.error("HttpRequestHandler.writeResponse error", ex);
                
            }
        }
        else
        {
            // Non-request messages go on to the next upstream handler unchanged.
            ctx.sendUpstream(e);
        }
    }

    /**
     * Ignores its argument and returns true, so the channel is never closed after a write.
     */
    private boolean isKeepAlive(HttpRequest httpRequest)
    {
        // connections are always kept alive
        return true;
    }
}
