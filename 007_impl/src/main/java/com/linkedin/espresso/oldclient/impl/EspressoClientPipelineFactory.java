/*
 * Builds a new Netty pipeline for one client channel. Inbound HTTP is decoded, logged and
 * aggregated, then turned into responses matched against this connection's request queue. After
 * that it is handed to the shared thread pool, so the later handlers run off the I/O thread. The
 * encoder, execution handler, timer and request executor are reused, while the response decoder is
 * new for each pipeline.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.impl.EspressoLoggingHandler;
import com.linkedin.espresso.common.impl.EspressoRequestExecutionTask;

import java.util.Deque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.util.Timer;

/**
 * Creates a request pipeline
 */
class EspressoClientPipelineFactory implements ChannelPipelineFactory
{
  /**
   * 1048576 bytes (1 MiB) is the most the chunk aggregator will merge into one response; anything
   * larger is rejected rather than aggregated.
   */
  private final static int MAX_MESSAGE_SIZE = 1048576;
  private final Deque<EspressoRequestExecutionTask> _requestQueue;
  private final EspressoSimpleRequestExecutor _requestHandler;
  private final ThreadPoolExecutor _defaultExecutorService;
  /**
   * Wraps the given pool, so that every handler added after it runs in that pool.
   */
  private final ExecutionHandler _nettyExecHandler;
  private final Timer _timer;
  private final EspressoRequestEncoder _requestEncoder;
  private final long _readTimeoutMs;

  public
  EspressoClientPipelineFactory(Deque<EspressoRequestExecutionTask> requestTaskQueue,
                                ThreadPoolExecutor defaultExecutorService,
                                EspressoSimpleRequestExecutor reqHandler,
                                Timer timer,
                                EspressoRequestEncoder requestEncoder,
                                long readTimeoutMs)
  {
    _requestQueue = requestTaskQueue;
    _requestHandler = reqHandler;
    _defaultExecutorService = defaultExecutorService;
    _nettyExecHandler = new ExecutionHandler(_defaultExecutorService);
    _timer = timer;
    _requestEncoder = requestEncoder;
    _readTimeoutMs = readTimeoutMs;
  }

  /**
   * Builds the channel pipeline. Resources that can be reused among channels
   * (thread pool, timer, request encoder, request handler) are shared by the pipelines.
   */
  @Override
  public ChannelPipeline getPipeline() throws Exception
  {
    ChannelPipeline pipeline = Channels.pipeline();

    // http handlers
    pipeline.addLast("http codec", new HttpClientCodec());
    // Placed after the codec, so it sees HTTP messages rather than raw bytes.
    pipeline.addLast("http logger", new EspressoLoggingHandler());
    pipeline.addLast("chunk aggregator", new HttpChunkAggregator(MAX_MESSAGE_SIZE));

    // espresso request encoder and response decoder
    pipeline.addLast("espresso request encoder", _requestEncoder);
    // This handler is given the connection's request queue, so it cannot be shared and a new one
    // is made for each pipeline.
    pipeline.addLast("espresso response decoder", new EspressoResponseDecoder(_requestQueue));

    pipeline.addLast("netty executor", _nettyExecHandler);

    // A zero or negative timeout leaves out the read-timeout handler.
    if (_readTimeoutMs > 0)
    {
      pipeline.addLast("read timeout handler", new ClientReadTimeoutHandler(_timer, _readTimeoutMs, TimeUnit.MILLISECONDS));
    }

    // The request handler is in the client request pipeline

    pipeline.addLast("Espresso request executor", _requestHandler);

    return pipeline;
  }
}
