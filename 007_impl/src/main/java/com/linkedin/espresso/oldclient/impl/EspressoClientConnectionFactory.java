/*
 * Opens Netty client connections over NIO and tracks them so that they can all be closed together.
 * Each call to createClientConnection builds a fresh request queue and pipeline, connects, blocks
 * until the connect finishes, and wraps the connected channel in an EspressoClientConnection. It
 * also adds that channel to a shared group. A read/write lock orders creation against shutdown:
 * creators share the read lock, while shutdown takes the write lock, sets the flag and tears down
 * the channels, timer and NIO resources. The outcome of the latest connect attempt is kept as a
 * last-error string.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.impl.EspressoRequestExecutionTask;

import java.net.SocketAddress;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.ClientSocketChannelFactory;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * This primary purpose of this class is to setup the netty client pipeline
 * and connect to the server
 */
public class EspressoClientConnectionFactory
{
  public static final String MODULE = EspressoClientConnectionFactory.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);

  private static final long CONNECT_TIMEOUT_MS = 2000;

  // make the thread pools static? todo
  private final ExecutorService _bossExecutor;
  /**
   * The boss and worker pools back the NIO channel factory, and releaseExternalResources in
   * shutdown releases them.
   */
  private final ExecutorService _workerExecutor;
  private final ThreadPoolExecutor _defaultExecutor;
  /**
   * A single request executor instance is handed to every connection's pipeline.
   */
  private final EspressoSimpleRequestExecutor _reqHandler;
  /**
   * One timer drives the read-timeout handlers of all connections and is stopped in shutdown.
   */
  private final Timer _timer;
  private final EspressoRequestEncoder _requestEncoder;
  private final EspressoResponseDecoder _responseDecoder;
  /**
   * Holds each channel that connected successfully, so shutdown can close them all with one call.
   */
  private final ChannelGroup _allChannels;
  private final AtomicBoolean _shuttingDown;
  /**
   * Connection creation holds the read lock, so many connections can be created at once, and
   * shutdown holds the write lock.
   */
  private final ReadWriteLock _connectionCreationLock;
  private final ClientSocketChannelFactory _factory;
  /**
   * Null after a successful connect and a message after a failed one; the shutdown and
   * not-connected early returns leave it unchanged.
   */
  private String _lastError;

  public EspressoClientConnectionFactory(ThreadPoolExecutor defaultExecutor,
                                         EspressoSimpleRequestExecutor reqHandler,
                                         String httpUserAgent)
  {
    _bossExecutor = Executors.newCachedThreadPool();
    _workerExecutor = Executors.newCachedThreadPool();
    _defaultExecutor = defaultExecutor;
    _reqHandler = reqHandler;
    _timer = new HashedWheelTimer();
    // Encoder is shared by all connection pipelines
    _requestEncoder = new EspressoRequestEncoder(httpUserAgent);
    // decoder is not sharable
    _responseDecoder = new EspressoResponseDecoder(null);
    _allChannels = new DefaultChannelGroup();
    _shuttingDown = new AtomicBoolean(false);
    _connectionCreationLock = new ReentrantReadWriteLock();
    _factory = new NioClientSocketChannelFactory(_bossExecutor, _workerExecutor);
  }

  /**
   * Creates an unpooled client connection
   *
   * @param serverAddress
   */
  public EspressoClientConnection createClientConnection(SocketAddress serverAddress,
                                                         long readTimeoutMs) throws Exception
  {
    EspressoClientConnection clientConn = null;
    Deque<EspressoRequestExecutionTask> espressoRequestTaskQueue = null;
    EspressoClientPipelineFactory pipelineFactory = null;
    Channel channel = null;

    // While any creation holds this read lock, shutdown cannot start, so no channel can be added
    // to the group after it has been closed.
    _connectionCreationLock.readLock().lock();

    try
    {
      // Once shutdown has run, every later call returns null without opening a socket.
      if (_shuttingDown.get())
      {
        return clientConn;
      }

      // The same queue goes to the pipeline's response decoder and to the connection object,
      // linking requests to the responses they get.
      espressoRequestTaskQueue = new LinkedBlockingDeque<EspressoRequestExecutionTask>();

      // A new pipeline factory is created for every connection
      // expensive on the client side
      pipelineFactory = new EspressoClientPipelineFactory(espressoRequestTaskQueue, _defaultExecutor, _reqHandler, _timer,
        _requestEncoder, readTimeoutMs);

      channel = _factory.newChannel(pipelineFactory.getPipeline());
      ChannelFuture connectFuture = channel.connect(serverAddress);

      // Waits with no time limit of its own and ignores interrupts, so a slow connect blocks the
      // caller while holding the read lock, which also holds up shutdown.
      if (!connectFuture.awaitUninterruptibly().isSuccess())
      {
        String error = "Failed to connect to " + serverAddress;
        LOG.error(error);
        LOG.error(connectFuture.getCause());
        setLastError(error);
        return clientConn;
      }

      // A connect can report success while the channel is not connected, and in that case null is
      // returned.
      if (!connectFuture.getChannel().isConnected())
      {
        return clientConn;
      }

      LOG.debug("Connected:" + connectFuture.getChannel().toString());

      // create the client connection state
      clientConn = new EspressoClientConnection(espressoRequestTaskQueue, serverAddress, channel);

      //TODO: decide if we are closing this on failure.
      _allChannels.add(clientConn.getChannel());
      // Clears the error left by an earlier failed attempt.
      setLastError(null);
    }
    finally
    {
      _connectionCreationLock.readLock().unlock();
    }

    return clientConn;
  }

  public void shutdown()
  {
    // Blocks until every in-progress creation has released its read lock.
    _connectionCreationLock.writeLock().lock();
    try
    {
      _shuttingDown.set(true);
      // Waits until every tracked channel has closed before stopping the timer that their handlers
      // use.
      _allChannels.close().awaitUninterruptibly();
      _timer.stop();
      _factory.releaseExternalResources();
    }
    finally
    {
      _connectionCreationLock.writeLock().unlock();
    }
  }

  public void setLastError(String lastError)
  {
    this._lastError = lastError;
  }

  public String getLastError()
  {
    return _lastError;
  }

}
