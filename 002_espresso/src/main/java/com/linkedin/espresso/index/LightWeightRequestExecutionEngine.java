/*
 * Starts a Netty HTTP server whose per-connection pipeline decodes requests, logs and traces them,
 * and hands them to LightWeightRequestHandler on a worker pool. The handler's String replies are
 * turned into HTTP responses by LightWeightResponseEncoder on the way out. start registers the
 * server channel, bootstrap, execution handler and timer with a registry, and the shutdown methods
 * delegate to that registry. The lock, registry and timer are static, so every instance in the
 * process shares them.
 */
package com.linkedin.espresso.index;

import com.linkedin.espresso.common.ShutdownableResourceRegistry;
import com.linkedin.espresso.common.li.OneWayICTransportHandler;
import com.linkedin.espresso.common.li.PublicAccessLogChannelHandler;
import com.linkedin.espresso.common.li.RpcTraceChannelHandler;
import com.linkedin.espresso.common.logging.RequestContextChannelHandler;
import com.linkedin.espresso.common.logging.RequestLogHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.util.ExternalResourceReleasable;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;
import org.xeril.util.Shutdownable;
import org.xeril.util.Startable;
import org.xeril.util.TimeOutException;

public class LightWeightRequestExecutionEngine implements Shutdownable, Startable
{

  ChannelFactory _channelFactory;
  /**
   * Port bound in start; with no setter shown, every engine listens on 19000.
   */
  int _listenerPort = 19000;

	
   private static final Logger _log = Logger.getLogger(LightWeightRequestExecutionEngine.class);
   /**
    * Fair lock held through all of start, so concurrent starts, even on different instances, set
    * up their servers one at a time.
    */
   private static final ReentrantLock _controlLock = new ReentrantLock(true);
   private static final ShutdownableResourceRegistry _registry = new ShutdownableResourceRegistry();
   /**
    * Stopped when the registry releases external resources, through the releasable added at the
    * end of start.
    */
   private static final Timer _timer = new HashedWheelTimer();
	
  @Override
  public void start() throws Exception
  {
    _controlLock.lock();
    try
    {
        _channelFactory = new NioServerSocketChannelFactory(
          Executors.newCachedThreadPool(),
          Executors.newCachedThreadPool());
      final ServerBootstrap serverBootstrap = new ServerBootstrap(_channelFactory);
      // Shared by every connection's pipeline: up to 100 threads, with at most 10 MB of pending
      // events per channel and 10 MB in total before the executor throttles, and events of one
      // channel kept in order.
      final ExecutionHandler executionHandler = new ExecutionHandler(
                         new OrderedMemoryAwareThreadPoolExecutor(100, 1024*1024*10, 1024*1024*10));
	
      // Set up the event pipeline factory.
      serverBootstrap.setPipelineFactory(new ChannelPipelineFactory() 
      {
        // Netty calls this once per accepted connection, so every handler except executionHandler
        // is a new instance per channel.
        @Override
        public ChannelPipeline getPipeline() throws Exception
        {
          // The HTTP decoder takes at most a 10 KB initial line, 20 KB of headers and 8 KB chunks.
          // Handlers added before executionHandler run on the I/O thread, and those after it run
          // on the pool.
          ChannelPipeline pipeline = Channels.pipeline();

          // Required decoders/encoders
          pipeline.addLast("http-decoder", new HttpRequestDecoder(10 * 1024, 20 * 1024, 8 * 1024));
          pipeline.addLast("http-encoder", new HttpResponseEncoder());
          // Joins chunked bodies into one request of at most 1 MB before the later handlers see
          // it.
          pipeline.addLast("chunkAggregator", new HttpChunkAggregator(1024*1024));

          // initialize the request context for this request. Make sure the context handlers are in the before the others
          pipeline.addLast("requestContextHandler", new RequestContextChannelHandler());

          // add an incoming request logger
          pipeline.addLast("VM requestLogHandler", new RequestLogHandler("VM-request-log", "VMREQUEST"));

          // Execution handler indicates that handlers after this are going to be
          // on a thread pool.
          pipeline.addLast("executionHandler", executionHandler);

          // add an incoming request logger for work done in another thread
          pipeline.addLast("VM Client requestLogHandler", new RequestLogHandler("VM-client-request-log", "VMCLIENT"));

          // IC handler
          pipeline.addLast("icHandler", new OneWayICTransportHandler(new OneWayICTransportHandler.Config()));
          /* Order Matters.. make sure the rpc handler comes after the IC Handler */
          // rpc trace handler
          pipeline.addLast("rpcTraceHandler", new RpcTraceChannelHandler());
          // public access log handler
          pipeline.addLast("publicAccessLogHandler", new PublicAccessLogChannelHandler());
          // Added before the decoder and executor, so Strings written by the handler pass through
          // it on the way down and reach http-encoder as HttpResponse objects.
          pipeline.addLast("LightWeightRequestEncoder", new LightWeightResponseEncoder());

          // The handler that follows checks messages for LightWeightRequest or Throwable, the two
          // kinds of object this decoder's decode returns.
          AbstractRequestDecoder abstractRequestDecoder = new LightWeightRequestDecoder();
          pipeline.addLast("LightWeightRequestDecoder", abstractRequestDecoder);
          LightWeightRequestHandler abstractRequestExecutionHandler =
            new LightWeightRequestHandler();

          // Add in the request execution engine
          pipeline.addLast("RequestExecutor", abstractRequestExecutionHandler);

          return pipeline;
         }

         });
	
         // Binding happens only after the pipeline factory is set; Netty's bind throws if the port
         // cannot be bound.
         Channel serverChannel = serverBootstrap.bind(new InetSocketAddress(_listenerPort));
          ChannelGroup serverChannels = new DefaultChannelGroup("Server channels.");
          serverChannels.add(serverChannel);
          // Registered so a registry shutdown closes the server channel and releases the
          // bootstrap, the worker pool and the timer.
          _registry.addChannelGroup(serverChannels);
          _registry.addExternalResourceReleasable(serverBootstrap);
          _registry.addExternalResourceReleasable(executionHandler);
          _registry.addExternalResourceReleasable(new ExternalResourceReleasable() {
                  @Override
                  public void releaseExternalResources() {
                      _timer.stop();
                  }

          });

         _log.info("Espresso View Maintainer Bound on port " + _listenerPort);
      }
      finally
      {
          // Unlocked in finally so a failed bind does not leave later start calls blocked.
          _controlLock.unlock();
      }
	
  }
    /**
     * Runs both phases in order and only prints their exceptions, so an interrupt during the first
     * phase still leads to the wait, and the caller never sees a failure.
     */
    @Override
    public void shutdown() {

        try
        {
            shutdownAsynchronously();
        }
        catch (InterruptedException e1)
        {
            e1.printStackTrace();
        }
        try
        {
            waitForShutdown();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void shutdownAsynchronously() throws InterruptedException {
        _registry.shutdown();
    }

    @Override
    public void waitForShutdown() throws InterruptedException, IllegalStateException {
        _registry.waitForShutdown();
    }

    @Override
    public void waitForShutdown(long timeout) throws InterruptedException, IllegalStateException, TimeOutException {
        _registry.waitForShutdown(timeout);
    }

	
}
