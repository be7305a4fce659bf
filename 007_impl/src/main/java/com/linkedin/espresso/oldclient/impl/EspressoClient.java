/*
 * Keeps a bounded pool of connections to one server address and sends requests over them in four
 * ways: batched writes with no reply handling, asynchronous writes with a callback, and blocking
 * or timed calls built on the asynchronous path with a latch. Connections move between an idle
 * deque and a checked-out map: getOrCreateConnection lends one out, growing the pool up to the
 * maximum when its wait runs out. The per-request callback hands the connection back on a
 * response; on an error it either re-queues it or, for a closed channel or read timeout, adds a
 * freshly created connection in its place. A read-write lock orders this against shutdown: pool
 * growth and shutdown take the write lock and error callbacks take the read lock, so once shutdown
 * has set its flag no replacement connection is added. Settings come from Config, which parses a
 * host:port string into a StaticConfig for the constructor.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.espresso.common.config.ConfigApplier;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.common.impl.EspressoRequestExecutionTask;
import com.linkedin.espresso.common.impl.EspressoResponseHandler;
import com.linkedin.espresso.schema.api.SchemaRetriever;

import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.timeout.ReadTimeoutException;
import org.jboss.netty.handler.timeout.TimeoutException;
import org.jboss.netty.logging.InternalLoggerFactory;
import org.jboss.netty.logging.Log4JLoggerFactory;

/**
 * <code>EspressoClient</code> sends Espresso requests to a server over a pool of connections,
 * either blocking, with a timeout, asynchronously or batched.
 */
public class EspressoClient implements EspressoClientInterface, SyncShutdownable
{
  public static final String VERSION = "$$Id: EspressoClient.java 494462 2012-09-09 08:47:21Z devuser $$";
  /**
   * The class name doubles as the logger name and, joined with VERSION, as the identifier handed
   * to the connection factory.
   */
  private static final String MODULE = EspressoClient.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);

  /**
   * Idle connections ready to be lent out; a blocking deque so callers can wait on take or a timed
   * poll until a connection is returned.
   */
  private final BlockingDeque<EspressoClientConnection> _availableConnectionsPool;
  /**
   * Connections currently lent to a request, used as a set whose value is always true; together
   * with the idle deque its size counts toward _maxConnections.
   */
  private final ConcurrentHashMap<EspressoClientConnection, Boolean> _checkedOutConnectionsPool;
  private final ThreadPoolExecutor _defaultExecutor;
  /**
   * Null when stats collection is disabled; each send path checks for null before asking the
   * server for stats or adding them.
   */
  private final EspressoClientStatsCollector _statsCollector;
  private final EspressoClientConnectionFactory _clientConnFactory;
  private final InetSocketAddress _address;
  /**
   * Used both as the read timeout of each new connection and as how long getOrCreateConnection
   * waits for an idle one; zero or below means waiting without limit.
   */
  private final long _readTimeoutMs;
  /**
   * Set once by shutdown under the write lock and never cleared; pool growth and the error
   * callback read it under the lock.
   */
  private final AtomicBoolean _shuttingDown;
  private final ReadWriteLock _connectionPoolLock;
  private final int _maxConnections;
  /**
   * Milliseconds an idle executor thread is kept alive.
   */
  private static final int KEEP_ALIVE_TIME = 1000;

  public class RuntimeConfig implements ConfigApplier<RuntimeConfig>
  {

    @Override
    public void applyNewConfig(RuntimeConfig arg0)
    {
      
    }

    @Override
    public boolean equalsConfig(RuntimeConfig arg0)
    {
      return false;
    }
    
  }

  /**
   * Client settings built by {@link Config}.
   */
  public static class StaticConfig implements ConfigApplier<StaticConfig>
  {
    private final InetSocketAddress _serverAddress;
    private final Integer _maxConnections;
    private final long _readTimeoutMs;
    private final int _numExecutorThreads;
    private final boolean _statsCollectionEnabled;

    /**
     * Holds the values as given; only the address is checked, and that happens in Config.build.
     */
    public StaticConfig(InetSocketAddress serverAddress, int maxConnections, long readTimeoutMs, int numExecutorThreads, 
        boolean statsCollectionEnabled)
    {
      _serverAddress = serverAddress;
      _maxConnections = maxConnections;
      _readTimeoutMs = readTimeoutMs;
      _numExecutorThreads = numExecutorThreads;
      _statsCollectionEnabled = statsCollectionEnabled;
    }

    @Override
    public void applyNewConfig(StaticConfig staticConfig)
    {  
    }

    @Override
    public boolean equalsConfig(StaticConfig arg0)
    {
      return false;
    }

    public InetSocketAddress getServerAddress()
    {
      return _serverAddress;
    }

    public int getMaxConnections()
    {
      return _maxConnections;
    }

    public long getReadTimeoutMs()
    {
      return _readTimeoutMs;
    }

    public int getNumExecutorThreads()
    {
      return _numExecutorThreads;
    }
    
    public boolean isStatsCollectionEnabled()
    {
      return _statsCollectionEnabled;
    }
  }
 
  /**
   * Unpacks the static config into the main constructor, so the pool is filled as soon as the
   * client is built.
   */
  public EspressoClient(StaticConfig config) throws Exception
  {
    this(config.getMaxConnections(), config.getServerAddress(), config.getReadTimeoutMs(), 
        config.getNumExecutorThreads(), config.isStatsCollectionEnabled());
  }
  /**
   * Constructs an espresso client instance with the given set of configurations
   */
  public EspressoClient(int maxConnections, InetSocketAddress address, long readTimeoutMs, int numExecutorThreads, boolean statsCollectionEnabled) throws Exception
  {
    // Routes Netty's internal logging through log4j; this sets a process-wide default, not one for
    // this client alone.
    InternalLoggerFactory.setDefaultFactory(new Log4JLoggerFactory());
    _address = address;
    _readTimeoutMs = readTimeoutMs;
    EspressoSimpleRequestExecutor requestHandler = new EspressoSimpleRequestExecutor();
    // The two zero arguments are the per-channel and total memory limits, which Netty treats as
    // unlimited when zero; the ordered executor keeps the events of one channel in sequence.
    _defaultExecutor = new OrderedMemoryAwareThreadPoolExecutor(numExecutorThreads, 0, 0, KEEP_ALIVE_TIME,
                                                                TimeUnit.MILLISECONDS);
    // TODO: Need a way to disable stats collection in a per message level since
    //       it might be too expensive to disable/enable it due to multi-thread
    //       synchronization isssues
    _statsCollector = statsCollectionEnabled ? 
       new EspressoClientStatsCollector(true) : null;
    _clientConnFactory = new EspressoClientConnectionFactory(_defaultExecutor,
              requestHandler, MODULE + "/" + VERSION);
    _availableConnectionsPool = new LinkedBlockingDeque<EspressoClientConnection>();
    _checkedOutConnectionsPool = new ConcurrentHashMap<EspressoClientConnection, Boolean>();
    _shuttingDown = new AtomicBoolean(false);
    _connectionPoolLock = new ReentrantReadWriteLock();
    _maxConnections = maxConnections;
    // Opens connections eagerly; if the factory returns null partway, the client still starts with
    // fewer, and the pool grows later when a timed wait for a connection runs out.
    createSomeConnections();
  }

  /**
   * Tops the pool up to _maxConnections and returns how many connections were added, stopping at
   * the first null from the factory; factory exceptions reach the caller. Example: max 4 with 1
   * idle and 2 lent adds one connection and returns 1; after shutdown it adds none and returns 0.
   * The write lock keeps shutdown from closing the pool while connections are being added, so none
   * is added after the close.
   */
  private int createSomeConnections() throws Exception
  {
    int numConnections = 0;
    _connectionPoolLock.writeLock().lock();
    try
    {
      if(!_shuttingDown.get())
      {
        // Counting lent connections as well keeps the total, not just the idle ones, under the
        // maximum.
        int numTotalConnections = _availableConnectionsPool.size() + _checkedOutConnectionsPool.size();
        LOG.debug("numTotalConnections = " + numTotalConnections);
        for(int i = numTotalConnections; i < _maxConnections; ++i)
        {
          // Fill the pool up to the maximum number of connections
          LOG.debug("creating new connection, i=" + i + " maxConnections = " + _maxConnections);
          EspressoClientConnection connection =
            _clientConnFactory.createClientConnection(_address, _readTimeoutMs);
          if(null != connection)
          {
            _availableConnectionsPool.add(connection);
            numConnections++;
          }
          else
          {
            // Failed to get a connection, break out and do not keep waiting to get connections
            break;
          }
          LOG.debug("On creation, availableConnectionPool = " + _availableConnectionsPool.size() +
                   " checkedOut " +  _checkedOutConnectionsPool.size());
        }
      }
    }
    finally
    {
      _connectionPoolLock.writeLock().unlock();
    }
    return numConnections;
  }

  @Override
  public int getAvailableConnections()
  {
    // Counts idle connections only; those lent to in-flight requests are not included.
    return _availableConnectionsPool.size();
  }

  public void shutdownSynchronously()
  {
    // Same as shutdown; the executor is asked to stop but its termination is not awaited.
    shutdown();
  }
  /**
   * Shutdown client
   */
  @Override
  public void shutdown()
  {
    // Holding the write lock while setting the flag and closing means no error callback, which
    // takes the read lock, can be midway through adding a replacement, and createSomeConnections
    // cannot add one afterwards.
    _connectionPoolLock.writeLock().lock();
    try
    {
      _shuttingDown.set(true);
      LOG.debug("Shutdown called, availableConnectionPool = " + _availableConnectionsPool.size() +
                " checkedOut " +  _checkedOutConnectionsPool.size());
      // Close connections
      for(EspressoClientConnection connection : _availableConnectionsPool)
      {
        LOG.debug("closing: " + connection.getChannel().toString());
        // Each close waits until the channel has finished closing, so the pool is closed by the
        // time the lock is released.
        connection.shutdown();
      }
      for(EspressoClientConnection connection : _checkedOutConnectionsPool.keySet())
      {
        LOG.debug("closing: " + connection.getChannel().toString());
        connection.shutdown();
      }
    }
    finally
    {
      _connectionPoolLock.writeLock().unlock();
    }
    // Close executors and connection factory
    _defaultExecutor.shutdown();   // TODO: Make this use syncShutdown()
    _clientConnFactory.shutdown();
    LOG.debug("Shutdown done");
  }


  /**
   * Bridges the asynchronous callback to a waiting thread: the outcome is stored before the latch
   * is counted down, so a thread returning from await sees it.
   */
  private class BlockingEspressoResponseHandler implements EspressoResponseHandler
  {

    /**
     * One-shot latch shared with the thread in sendRequestWithTimeout.
     */
    private final CountDownLatch _latch;
    private EspressoResponse _response = null;
    private Throwable _exception = null;

    private BlockingEspressoResponseHandler(CountDownLatch latch)
    {
      _latch = latch;
    }

    @Override
    public void handleException(EspressoRequest request, Throwable e)
    {
      setException(e);
      _latch.countDown();
    }

    @Override
    public void handleResponse(EspressoRequest request, EspressoResponse response)
    {
      setResponse(response);
      _latch.countDown();
    }

    public EspressoResponse getResponse()
    {
      return _response;
    }

    public void setResponse(EspressoResponse response)
    {
      _response = response;
    }

    public Throwable getException()
    {
      return _exception;
    }

    public void setException(Throwable exception)
    {
      _exception = exception;
    }
  }

  /**
   * Fire a batched espresso request
   * @param request The request to be sent
   */
  @Override
  public void sendBatchedRequest(EspressoRequest request) throws EspressoException
  {
    // No response handler is set, so we do not wait for a response
    // and return the connection to the pool right after writing
    EspressoClientConnection connection = getOrCreateConnection();
    if(_statsCollector != null)
    {
      request.setStatsRequested(true);
    }
    // The task binds the request to the channel of the connection just taken.
    EspressoRequestExecutionTask requestTask = new EspressoRequestExecutionTask(request, connection.getChannel());
    requestTask.setResponseHandler(null);

    // fire it off
    connection.getChannel().write(requestTask);
    // The connection goes back to the idle pool as soon as the write is issued, not when it
    // completes, so another request may be written on the same channel straight away.
    _checkedOutConnectionsPool.remove(connection);
    _availableConnectionsPool.add(connection);
  }

  @Override
  /**
   * Request and block until espresso response is received.
   */
  public EspressoResponse sendBlockingRequest(EspressoRequest request) throws EspressoException
  {
    try
    {
      // A timeout of -1 selects the untimed await; the latch then fails to count down only if the
      // waiting thread is interrupted, which surfaces as the TimeoutException wrapped below.
      return sendRequestWithTimeout(request, -1, null);
    }
    catch (TimeoutException e)
    {
      throw new EspressoException("Unexpected timeout on blocking call", e);
    }
  }

  /**
   * Builds a blocking call on the asynchronous one: a latch handler receives the outcome while
   * this thread waits. A positive timeout bounds the wait; zero or below waits without limit, in
   * which case unit is not read. Example: timeout 500 with MILLISECONDS and no reply within 500 ms
   * throws TimeoutException; an error callback gives an EspressoException wrapping its cause;
   * otherwise the response is returned. The wait for an idle connection inside sendRequestAsync
   * comes first and is not counted in this timeout.
   */
  @Override
  public EspressoResponse sendRequestWithTimeout(EspressoRequest request, long timeout, TimeUnit unit) throws EspressoException, TimeoutException
  {
    // generate latch
    CountDownLatch latch = new CountDownLatch(1);
    BlockingEspressoResponseHandler handler = new BlockingEspressoResponseHandler(latch);

    // fire off request asynchronously
    sendRequestAsync(request, handler);

    // do a per-request blocking on a handler local latch
    boolean countedDown = false;
    try
    {
      if(timeout > 0)
      {
        countedDown = latch.await(timeout, unit);
      }
      else
      {
        latch.await();
        countedDown = true;
      }
    }
    catch (InterruptedException e)
    {
      // ignore
    }
    // A timed await that ran out, or an interrupt, leaves countedDown false.
    if(!countedDown)
    {
      throw new TimeoutException();
    }
    // The exception is checked first, so a response is returned only when no exception was
    // recorded.
    if(handler.getException() != null)
    {
      throw new EspressoException("Failed to execute " +request.getType()  + ":" + request.getResourceLocation() , handler.getException());
    }
    return handler.getResponse();
  }

  /**
   * Request asynchronously, will notify handler when espresso request is complete
   */
  @Override
  public void sendRequestAsync(final EspressoRequest request, final EspressoResponseHandler responseHandler)
  {
    // Waits for an idle connection as getOrCreateConnection allows; it stays in the checked-out
    // map until one of the callbacks below gives it back.
    final EspressoClientConnection connection = getOrCreateConnection();
    // A second final name so the callback can refer to this connection inside handleException,
    // where a local named connection is declared.
    final EspressoClientConnection chosenConnection = connection;
    if(_statsCollector != null)
    {
      request.setStatsRequested(true);
    }
    EspressoRequestExecutionTask requestTask = new EspressoRequestExecutionTask(request, connection.getChannel());
    // The wrapper hands the connection back and records stats before passing the outcome to the
    // caller's handler, which may be null.
    requestTask.setResponseHandler(new EspressoResponseHandler()
    {
      @Override
      public void handleResponse(EspressoRequest request, EspressoResponse response)
      {
        // On success the connection is simply returned to the idle pool; stats are added only when
        // the client collects them, since only then did the request ask for them.
        _checkedOutConnectionsPool.remove(chosenConnection);
        _availableConnectionsPool.add(chosenConnection);
        if(_statsCollector != null)
        {
          _statsCollector.addStats(response.getStats());
        }
        if(responseHandler != null)
        {
          responseHandler.handleResponse(request, response);
        }
      }

      @Override
      public void handleException(EspressoRequest request, Throwable e)
      {
        // The read lock lets many error callbacks run at once while keeping shutdown, which needs
        // the write lock, out until the connection has been replaced or returned.
        _connectionPoolLock.readLock().lock();
        try
        {
          // After shutdown the connection is left where it is, because shutdown closes every
          // channel anyway.
          if(_shuttingDown.get())
          {
            // Only notify the caller if client has been shutdown
            if(responseHandler != null)
            {
              responseHandler.handleException(request, e);
            }
            return;
          }
          // Taken out of the checked-out set before deciding its fate, so a dead connection no
          // longer counts toward the maximum.
          _checkedOutConnectionsPool.remove(chosenConnection);
          // Closed channels and read timeouts both mark the connection as dead; any other error
          // keeps it for reuse.
          boolean channelClosed = false;
          if(e instanceof ClosedChannelException)
          {
            LOG.debug("Caught closed channel exception in espresso client");
            channelClosed = true;
          }
          if(e instanceof ReadTimeoutException)
          {
            LOG.debug("Caught read timeout channel exception in espresso client");
            LOG.debug("client seeing timeout exception");
            channelClosed = true;
          }
          // The caller's handler runs first, and the finally block still restores pool capacity if
          // that handler throws.
          try
          {
            if(responseHandler != null)
            {
              responseHandler.handleException(request, e);
            }
          }
          finally
          {
            if(channelClosed)
            {
              // Replace the closed connection with a new one
              try
              {
                // A new connection replaces the dead one, keeping the pool size unchanged; if
                // creation fails the pool shrinks by one until a later timed wait in
                // getOrCreateConnection grows it again.
                EspressoClientConnection connection =
                    _clientConnFactory.createClientConnection(_address, _readTimeoutMs);
                if(null != connection)
                {
                  _availableConnectionsPool.add(connection);
                  LOG.debug("Added new connection");
                }
                else
                {
                  LOG.debug("Failed to add a new connection");
                }
              }
              catch(Exception e1)
              {
                LOG.error("Unexpected exception on adding new connection");
                e1.printStackTrace();
              }
            }
            else
            {
              // Re-add back the connection that we just removed from checked out pool
              _availableConnectionsPool.add(chosenConnection);
            }
          }
        }
        finally
        {
          _connectionPoolLock.readLock().unlock();
        }
      }
    });

    // Added to the connection's pending-task queue before the write, so the task is already queued
    // when a reply can come back on the channel.
    connection.getRequestTaskQueue().add(requestTask);
    connection.getChannel().write(requestTask);
  }


  /**
   * Takes an idle connection and marks it checked out. With a positive read timeout it waits that
   * long, then grows the pool and takes one new connection, failing if none could be had;
   * otherwise it waits on take until a connection is returned. Example: timeout 1000, no idle
   * connection and the maximum all lent: poll waits 1000 ms, createSomeConnections adds 0, and the
   * call fails. Failures other than an interrupt, including the ReadTimeoutException thrown here,
   * leave as RuntimeException.
   */
  private EspressoClientConnection getOrCreateConnection()
  {
    EspressoClientConnection connection = null;
    try
    {
      if(_readTimeoutMs > 0)
      {
        connection = _availableConnectionsPool.poll(_readTimeoutMs, TimeUnit.MILLISECONDS);
        if(connection == null)
        {
          LOG.debug("Connection == null after timeout");
          // Try and generate another one
          int numConnections = createSomeConnections();
          if(numConnections > 0)
          {
            // A non-blocking poll: new connections go into the shared deque, so another waiting
            // thread may take them first and leave null here.
            connection = _availableConnectionsPool.poll();
          }
          if(connection == null)
          {
            throw new ReadTimeoutException("Could not get a valid connection in " + _readTimeoutMs + "milliseconds.");
          }
        }
      }
      else
      {
        // No timeout effectively implies that it would block "indefinitely"
        connection = _availableConnectionsPool.take();
      }
    }
    catch(InterruptedException e)
    {
      e.printStackTrace();
    }
    catch(Exception e)
    {
      throw new RuntimeException("Unable to connect to the server", e);
    }
    if(connection != null)
    {
      // Recorded as checked out so createSomeConnections counts it and shutdown can close it while
      // it is in use.
      _checkedOutConnectionsPool.put(connection, true);
    }
    return connection;
  }

  /**
   * @return the number of available connections in the pool
   */
  public int getConnectionPoolSize()
  {
    return _availableConnectionsPool.size();
  }
  
  public EspressoClientStatsCollector getStats()
  {
    // Null when stats collection was disabled at construction.
    return _statsCollector;
  }

  /**
   * Builder for {@link StaticConfig}; the server address has the form host:port.
   */
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    private static final String DEFAULT_SERVER_HOST = "localhost";
    private static final int DEFAULT_STORAGE_NODE_PORT = 12918;
    private static final String DEFAULT_SERVER_ADDR = DEFAULT_SERVER_HOST + ":" + DEFAULT_STORAGE_NODE_PORT;
    private static final int DEFAULT_MAX_CONNECTIONS = 1;
    private static final int DEFAULT_READ_TIMEOUT_MS = 1000;
    private static final int DEFAULT_NUM_EXECUTOR_THREADS = 20;
    private static final boolean DEFAULT_STATS_COLLECTION_ENABLED = true;
    /**
     * Fields start at the defaults: one connection to port 12918 on localhost and a 1000 ms read
     * timeout; the executor thread count of 20 and stats-on flag are set through setters in the
     * constructor.
     */
    private String _serverAddr = DEFAULT_SERVER_ADDR;
    private int _maxConnections = DEFAULT_MAX_CONNECTIONS;
    private SchemaRetriever _schemaManager = null;
    private long _readTimeoutMs = DEFAULT_READ_TIMEOUT_MS;
    private int _numExecutorThreads;
    private boolean _statsCollectionEnabled;

    public Config()
    {
      setNumExecutorThreads(DEFAULT_NUM_EXECUTOR_THREADS);
      setStatsCollectionEnabled(DEFAULT_STATS_COLLECTION_ENABLED);
    }

    public String getServerAddr()
    {
      return _serverAddr;
    }

    public void setServerAddr(String serverAddr)
    {
      _serverAddr = serverAddr;
    }

    public int getMaxConnections()
    {
      return _maxConnections;
    }

    public void setMaxConnections(int maxConnections)
    {
      _maxConnections = maxConnections;
    }

    public SchemaRetriever getExistingSchemaManager()
    {
      return _schemaManager;
    }

    public void setExistingSchemaManager(SchemaRetriever schemaManager)
    {
      _schemaManager = schemaManager;
    }

    public long getReadTimeoutMs()
    {
      return _readTimeoutMs;
    }

    public void setReadTimeoutMs(long readTimeoutMs)
    {
      _readTimeoutMs = readTimeoutMs;
    }

    public void setNumExecutorThreads(int numExecutorThreads)
    {
      _numExecutorThreads = numExecutorThreads;
    }

    public int getNumExecutorThreads()
    {
      return _numExecutorThreads;
    }

    public void setStatsCollectionEnabled(boolean statsCollectionEnabled)
    {
      _statsCollectionEnabled = statsCollectionEnabled;
    }
    
    public boolean isStatsCollectionEnabled()
    {
      return _statsCollectionEnabled;
    }

    /**
     * Parses the address string and copies the other settings into a StaticConfig; none of the
     * other settings is checked.
     */
    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      // Splits on every colon, so exactly one colon is accepted: host:1234 passes, while a bare
      // host or an address with extra colons, such as an unbracketed IPv6 literal, is rejected.
      String[] serverAddrParts = _serverAddr.split(":");
      if(serverAddrParts.length != 2)
      {
        throw new InvalidConfigException("Server Address is not of the form host:port " + _serverAddr);
      }
      String hostName = serverAddrParts[0];
      int port = 0;
      try
      {
        // A non-numeric port such as host:abc fails here; the numeric range is checked by
        // InetSocketAddress, which throws IllegalArgumentException outside 0 to 65535 rather than
        // InvalidConfigException.
        port = Integer.parseInt(serverAddrParts[1]);
      }
      catch(Exception e)
      {
        throw new InvalidConfigException("Server Address does not appear to have a valid port number " +
                                         "(expecting host:port), got " + _serverAddr, e);
      }

      // Built from a host name, InetSocketAddress tries to resolve it now; an unresolvable name
      // gives an unresolved address rather than an error.
      InetSocketAddress serverAddress = new InetSocketAddress(hostName, port);
      return new StaticConfig(serverAddress, _maxConnections, _readTimeoutMs, _numExecutorThreads, _statsCollectionEnabled);
    }

  }

  /**
   * Runs one sample request against the default address: builds a client from default Config,
   * picks the request by topLevelRequestType, sends it asynchronously and checks once a second
   * until the callback has fired, then shuts the client down.
   */
  public static void main(String[] args) throws Exception
  {
    EspressoClientInterface espressoClient = new EspressoClient((new EspressoClient.Config()).build());

    /*--------------------------------------------
     *              set up db and request info
     * --------------------------------------------
     */
    String dbName = "EspressoDB";

    String tableName1 = "IdNamePair";
    String tableName2 = "IdAddressPair";
    final AtomicInteger numResponses = new AtomicInteger(0);
    Integer numRequests = 0;
    // Request type that comprises the requests in sendRequestAsync
    EspressoRequest.Type topLevelRequestType = EspressoRequest.Type.MULTI_PUT;
    boolean testError = false;

    // A collector apart from the client's own; the sample callback adds each response's stats here
    // as well.
    final EspressoClientStatsCollector statsCollector = new EspressoClientStatsCollector(true);

    String[] url = new String[1];
    url[0]="12345";

    String idNamePair    = "{\"id\":12345, \"name\":\"John Doe\"}"; // this is a post body
    String idNamePairUpdate    = "{\"name\":\"Jane Doe\"}"; // this is a post body
    String idAddressPair = "{\"id\":12345, \"address\":\"22B Baker St\"}"; // this is a post body
    DefaultEspressoRequest topLevelRequest = null;
    // Only the MULTI_PUT case runs with the type set above; changing topLevelRequestType selects
    // another case.
    switch (topLevelRequestType)
    {
      case GET:
      {
        topLevelRequest =
          new DefaultEspressoRequest(EspressoRequest.Type.GET, new PartitionUnawareResourceKey(dbName, tableName1, url), null, null, null);
        break;
      }
      case MULTI_PUT:
      {
        DefaultEspressoRequest updateIdNameRequest =
            new DefaultEspressoRequest(EspressoRequest.Type.PUT, new PartitionUnawareResourceKey(dbName, tableName1, url), null, idNamePair.getBytes(), null);
        DefaultEspressoRequest updateIdAddressRequest =
            new DefaultEspressoRequest(EspressoRequest.Type.PUT, new PartitionUnawareResourceKey(dbName, tableName2, url), null, idAddressPair.getBytes(), null);
        EspressoRequest [] subRequestList = new EspressoRequest[] {updateIdAddressRequest, updateIdNameRequest};
        // The batch key uses * as its table name, while each sub-request carries its own table and
        // body.
        topLevelRequest = new DefaultEspressoRequest(EspressoRequest.Type.MULTI_PUT, new PartitionUnawareResourceKey(dbName, "*", url), null, null, subRequestList);
        break;
      }
      case MULTI_POST:
      {
        DefaultEspressoRequest updateIdNameRequest =
            new DefaultEspressoRequest(EspressoRequest.Type.UPDATE, new PartitionUnawareResourceKey(dbName, tableName1, url), null, idNamePairUpdate.getBytes(), null);
        DefaultEspressoRequest updateIdAddressRequest =
            new DefaultEspressoRequest(EspressoRequest.Type.UPDATE, new PartitionUnawareResourceKey(dbName, tableName2, url), null, idAddressPair.getBytes(), null);
        EspressoRequest [] subRequestList = new EspressoRequest[] {updateIdAddressRequest, updateIdNameRequest};
        topLevelRequest = new DefaultEspressoRequest(EspressoRequest.Type.MULTI_POST, new PartitionUnawareResourceKey(dbName, "*", url), null, null, subRequestList);
        break;
      }
      case MULTI_GET:
      {
        DefaultEspressoRequest get1 =
          new DefaultEspressoRequest(EspressoRequest.Type.GET, new PartitionUnawareResourceKey(dbName, tableName1, url), null, null, null);
        EspressoRequest [] subRequestList = new EspressoRequest[] {get1};
        topLevelRequest = new DefaultEspressoRequest(EspressoRequest.Type.MULTI_GET, new PartitionUnawareResourceKey(dbName, "*", url), null, null, subRequestList);
        break;
      }
      default:
      {
        throw new RuntimeException("Not setup to handle request type: " + topLevelRequestType);
      }
    }

    // fire off request to the engine
    espressoClient.sendRequestAsync(topLevelRequest,
      new EspressoResponseHandler()
        {
          @Override
          public void handleResponse(EspressoRequest request, EspressoResponse response)
          {
            statsCollector.addStats(response.getStats());
            numResponses.incrementAndGet();

            LOG.info("Got response " + response);
            LOG.info("Got response location: " + response.getResourceLocation());
          }

          @Override
          public void handleException(EspressoRequest request, Throwable e)
          {
            // Errors count as responses too, so the wait loop below also ends when the request
            // fails.
            numResponses.incrementAndGet();
          }
        }
    );

    // As the request is asynchronous, we will get a response at some unknown time in the future.
    // Spin in a loop until we get the response
    numRequests++;
    // numRequests is unboxed, so this is a numeric comparison; with one request the loop ends once
    // either callback has run.
    while(numResponses.get() != numRequests)
    {
      Thread.sleep(1000);
    }
    espressoClient.shutdown();

  }


  public String getLastError()
  {
    // Passes through the last error recorded by the connection factory.
    return _clientConnFactory.getLastError();
  }
}
