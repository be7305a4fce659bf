/*
 * Hosts an espresso server process on netty. Construction builds the ordered execution handler
 * from the runtime config and installs the container's own management pipeline with its admin
 * commands. The application then sets pipeline factories and registers startables and
 * shutdownables before calling startSynchronously or startAsynchronously. Start runs the
 * startables in registration order, then binds the data HTTP port, the optional TCP port and the
 * management port, and optionally exports JMX. Shutdown closes channels, releases netty and JMX
 * resources, shuts the shutdownables down and finally releases waitForShutdown through a latch.
 * RuntimeConfig resizes the execution handler's pool of a running container by reaching into its
 * executor.
 */
package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.common.api.Startable;
import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.espresso.common.config.ConfigApplier;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.container.request.ProcessorRegistrationConflictException;
import com.linkedin.security.access.AccessControlGenerator;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;

/**
 * The netty server container of the espresso servers. It serves the data HTTP port, the TCP data port
 * and the management (admin) HTTP port with the pipelines set by the application, optionally exports the
 * platform MBean server over JMX/RMI, and starts and shuts down the components registered with it.
 *
 * Admin commands are served by the {@link HttpTaskPipelineFactory} of the management port: the container
 * sets up its own one with the pid and shutdown commands; an application that sets another management
 * pipeline factory calls {@link #setupAdminCommandHandlers()} on it.
 */
public class EspressoServerContainer
{
  /**
   * Used as the logger name and in the command-line help text.
   */
  public static final String MODULE = EspressoServerContainer.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);

  public static final String HELP_OPT_LONG_NAME = "help";
  public static final char HELP_OPT_CHAR = 'h';
  public static final String LOG4J_PROPS_OPT_LONG_NAME = "log_props";
  public static final char LOG4J_PROPS_OPT_CHAR = 'l';
  public static final String CMD_LINE_PROPS_OPT_LONG_NAME = "cmdline_props";
  public static final char CMD_LINE_PROPS_OPT_CHAR = 'c';

  /**
   * One instance for the whole process, handed out by getAccessControl.
   */
  private static final AccessControlGenerator ACCESS_CONTROL = new AccessControlGenerator();

  private final StaticConfig _containerStaticConfig;
  /**
   * bind adds each server channel here, and others can add theirs through getChannelGroup. Closing
   * the group is the first step of shutdown.
   */
  private final ChannelGroup _channelGroup;
  /**
   * Kept as a field so RuntimeConfig.applyNewConfig can change its pool size while the container
   * runs.
   */
  private final OrderedMemoryAwareThreadPoolExecutor _nettyExecutor;
  private final ExecutionHandler _nettyExecHandler;
  /**
   * Both lists are iterated in registration order, at start and at shutdown. They have no locking
   * of their own, and adding while one is being iterated makes the iterator throw
   * ConcurrentModificationException.
   */
  private final List<Startable> _startables = new ArrayList<Startable>();
  private final List<SyncShutdownable> _syncShutdownables = new ArrayList<SyncShutdownable>();
  /**
   * Each bound bootstrap, kept so shutdown can release its thread pools.
   */
  private final List<ServerBootstrap> _bootstraps = new ArrayList<ServerBootstrap>();
  /**
   * Count 1: counted down once, at the very end of shutdownSynchronously. waitForShutdown and
   * isShutdown read it.
   */
  private final CountDownLatch _shutdownLatch = new CountDownLatch(1);

  private ChannelPipelineFactory _httpDataPipelineFactory;
  private ChannelPipelineFactory _tcpDataPipelineFactory;
  private ChannelPipelineFactory _mgmtPipelineFactory;
  /**
   * Null when the management factory is not an HttpTaskPipelineFactory; registerAdminTaskProcessor
   * then throws.
   */
  private RequestProcessorRegistry<HttpTask> _adminProcessorRegistry;
  private Registry _jmxRmiRegistry;
  private JMXConnectorServer _jmxConnectorServer;
  /**
   * volatile so a thread calling isStarted sees the write made by the startup thread of
   * startAsynchronously.
   */
  private volatile boolean _started = false;
  private volatile boolean _shutdownRequested = false;

  public EspressoServerContainer(StaticConfig config) throws Exception
  {
    _containerStaticConfig = config;
    _channelGroup = new DefaultChannelGroup("espresso-server-container");

    // Must precede build on the next line, so the built RuntimeConfig points at this container and
    // can later resize its executor.
    config.getRuntime().setManagedInstance(this);
    int threads = config.getRuntime().build().getExecHandlerThreadPoolSize();
    // Ordered: events of one channel run in order. The two 0 arguments disable the per-channel and
    // total memory limits.
    _nettyExecutor = new OrderedMemoryAwareThreadPoolExecutor(threads, 0, 0);
    _nettyExecHandler = new ExecutionHandler(_nettyExecutor);

    // Setting the factory first fills _adminProcessorRegistry; without it
    // setupAdminCommandHandlers would throw IllegalStateException.
    setMgmtPipelineFactory(new HttpTaskPipelineFactory(this, null, _nettyExecHandler));
    setupAdminCommandHandlers();
  }

  /**
   * Reads the command line: <code>-c/--cmdline_props "k=v;k=v"</code> gives the startup properties,
   * <code>-l/--log_props file</code> the log4j configuration (else log4j's basic one), <code>-h</code> help.
   * @return the startup properties
   */
  @SuppressWarnings("static-access")
  public static Properties processCommandLineArgs(String[] cliArgs)
  {
    Options options = new Options();
    options.addOption(OptionBuilder.withLongOpt(HELP_OPT_LONG_NAME)
                                   .withDescription("Prints command-line options info")
                                   .create(HELP_OPT_CHAR));
    options.addOption(OptionBuilder.withLongOpt(LOG4J_PROPS_OPT_LONG_NAME)
                                   .withDescription("Log4j properties to use")
                                   .hasArg()
                                   .withArgName("property_file")
                                   .create(LOG4J_PROPS_OPT_CHAR));
    options.addOption(OptionBuilder.withLongOpt(CMD_LINE_PROPS_OPT_LONG_NAME)
                                   .withDescription("Cmd line override of config properties. Semicolon separated.")
                                   .hasArg()
                                   .withArgName("Semicolon_separated_properties")
                                   .create(CMD_LINE_PROPS_OPT_CHAR));

    CommandLine cmd = null;
    try
    {
      // A parse failure prints help and exits with status 1, and help exits with 0. Past these
      // checks cmd is therefore set.
      cmd = new GnuParser().parse(options, cliArgs);
    }
    catch (ParseException pe)
    {
      System.err.println("EspressoServerContainer: failed to parse command-line options: " + pe.toString());
      new HelpFormatter().printHelp("java " + MODULE, options);
      System.exit(1);
    }

    if (cmd.hasOption(HELP_OPT_CHAR))
    {
      new HelpFormatter().printHelp("java " + MODULE, options);
      System.exit(0);
    }

    // log4j is configured here, before any property is read, so the property logging below goes
    // through the chosen setup.
    if (cmd.hasOption(LOG4J_PROPS_OPT_CHAR))
    {
      String log4jPropFile = cmd.getOptionValue(LOG4J_PROPS_OPT_CHAR);
      PropertyConfigurator.configure(log4jPropFile);
      LOG.info("Using custom logging settings from file " + log4jPropFile);
    }
    else
    {
      BasicConfigurator.configure();
    }

    Properties props = new Properties();
    if (cmd.hasOption(CMD_LINE_PROPS_OPT_CHAR))
    {
      // Entries split on ";" and each at its first "=" only, with key and value trimmed. For
      // example "a = b=c;x" gives a -> "b=c" and logs "x" as invalid. An empty option value yields
      // one empty entry, which is logged as invalid.
      for (String s : cmd.getOptionValue(CMD_LINE_PROPS_OPT_CHAR).split(";"))
      {
        String[] onePropSplit = s.split("=", 2);
        if (onePropSplit.length != 2)
        {
          LOG.error("CMD line property setting " + s + " is not valid!");
        }
        else
        {
          LOG.info("CMD line Property override: " + s);
          props.setProperty(onePropSplit[0].trim(), onePropSplit[1].trim());
        }
      }
    }
    return props;
  }

  public static AccessControlGenerator getAccessControl()
  {
    return ACCESS_CONTROL;
  }

  public StaticConfig getContainerStaticConfig()
  {
    return _containerStaticConfig;
  }

  public ChannelGroup getChannelGroup()
  {
    return _channelGroup;
  }

  public ExecutionHandler getNettyExecHandler()
  {
    return _nettyExecHandler;
  }

  public void setHttpDataPipelineFactory(ChannelPipelineFactory httpDataPipelineFactory)
  {
    _httpDataPipelineFactory = httpDataPipelineFactory;
  }

  public void setTcpDataPipelineFactory(ChannelPipelineFactory tcpDataPipelineFactory)
  {
    _tcpDataPipelineFactory = tcpDataPipelineFactory;
  }

  /**
   * Sets the pipeline factory of the management port. If it is an {@link HttpTaskPipelineFactory},
   * admin task processors are registered with it from now on.
   */
  public void setMgmtPipelineFactory(ChannelPipelineFactory mgmtPipelineFactory)
  {
    _mgmtPipelineFactory = mgmtPipelineFactory;
    // Only an HttpTaskPipelineFactory has a registry; any other factory leaves none, so later
    // admin registrations fail.
    _adminProcessorRegistry = (mgmtPipelineFactory instanceof HttpTaskPipelineFactory)
        ? ((HttpTaskPipelineFactory) mgmtPipelineFactory).getHttpTaskProcessorRegistry()
        : null;
  }

  /** Registers the container's own admin commands: pid and shutdown. */
  public void setupAdminCommandHandlers() throws ProcessorRegistrationConflictException
  {
    registerAdminTaskProcessor(PidRequestProcessor.COMMAND_NAME, new PidRequestProcessor(null));
    // The shutdown processor gets this container so the admin shutdown command can reach
    // shutdownSynchronously.
    registerAdminTaskProcessor(ShutdownRequestProcessor.COMMAND_NAME, new ShutdownRequestProcessor(null, this));
  }

  public void registerAdminTaskProcessor(String commandName, RequestProcessor<HttpTask> taskProcessor)
      throws ProcessorRegistrationConflictException
  {
    // Reached when the management factory is not an HttpTaskPipelineFactory.
    if (null == _adminProcessorRegistry)
    {
      throw new IllegalStateException("the management pipeline takes no admin task processors: " + commandName);
    }
    _adminProcessorRegistry.register(commandName, taskProcessor);
  }

  /** Registers a component to start, in registration order, when the container starts. */
  public void registerStartable(Startable startable)
  {
    _startables.add(startable);
  }

  /** Registers a component to shut down, in registration order, when the container shuts down. */
  public void registerSyncShutdownable(SyncShutdownable shutdownable)
  {
    _syncShutdownables.add(shutdownable);
  }

  /**
   * Starts the registered components, then opens the ports and JMX. Returns when all are up.
   */
  public synchronized void startSynchronously() throws Exception
  {
    // A container starts at most once and never after shutdown. The monitor makes a second
    // concurrent call wait for the first to finish.
    if (_started || _shutdownRequested)
    {
      throw new IllegalStateException("container already started or shut down");
    }
    // A startable that throws aborts the start before any port is bound, so ports open only once
    // every startable has returned.
    for (Startable startable : _startables)
    {
      startable.start();
    }
    StaticConfig config = _containerStaticConfig;
    // bind skips a null factory, so an unset data or TCP factory just leaves that port closed.
    bind("data HTTP", _httpDataPipelineFactory, config.getHttpPort());
    if (config.isTcpEnabled())
    {
      bind("TCP data", _tcpDataPipelineFactory, config.getTcpPort());
    }
    bind("management HTTP", _mgmtPipelineFactory, config.getMgmtHttpPort());
    if (config.isJmxRmiEnabled())
    {
      startJmx(config.getJmxRmiPort());
    }
    // Set only after every step succeeded; a failed start leaves it false.
    _started = true;
    LOG.info("container started");
  }

  /**
   * Starts the container in another thread; if the start fails, the container is shut down.
   */
  public void startAsynchronously()
  {
    Thread startThread = new Thread("Container Startup Thread")
    {
      @Override
      public void run()
      {
        try
        {
          // Runs under the container's monitor, so a shutdown requested meanwhile waits until the
          // start ends.
          startSynchronously();
        }
        catch (Exception e)
        {
          LOG.error("container start failed", e);
          // The failed start is shut down, which also counts down the latch and releases
          // waitForShutdown.
          shutdownSynchronously();
        }
      }
    };
    startThread.start();
  }

  private void bind(String name, ChannelPipelineFactory pipelineFactory, int port)
  {
    if (null == pipelineFactory)
    {
      LOG.info("no pipeline for the " + name + " port; not serving it");
      return;
    }
    // Each port gets its own boss and worker cached thread pools, freed by
    // releaseExternalResources at shutdown.
    ServerBootstrap bootstrap =
        new ServerBootstrap(new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
                                                              Executors.newCachedThreadPool()));
    _bootstraps.add(bootstrap);
    bootstrap.setPipelineFactory(pipelineFactory);
    // reuseAddress allows rebinding a port whose old connections linger in TIME_WAIT. The child
    // options apply to each accepted connection.
    bootstrap.setOption("reuseAddress", true);
    bootstrap.setOption("child.tcpNoDelay", true);
    bootstrap.setOption("child.keepAlive", true);
    // netty throws ChannelException when the port cannot be bound. Ports bound earlier stay open
    // in the group until shutdown.
    Channel serverChannel = bootstrap.bind(new InetSocketAddress(port));
    _channelGroup.add(serverChannel);
    LOG.info("serving " + name + " on port " + port);
  }

  private void startJmx(int rmiPort) throws Exception
  {
    // JMX has no authentication here, so the registry and the connector listen on the loopback address only
    RMIServerSocketFactory loopback = new RMIServerSocketFactory()
    {
      @Override
      public ServerSocket createServerSocket(int port) throws IOException
      {
        // Backlog 0 lets ServerSocket use its default queue length.
        return new ServerSocket(port, 0, InetAddress.getLoopbackAddress());
      }
    };
    // The registry uses the default client socket factory and binds only on loopback.
    _jmxRmiRegistry = LocateRegistry.createRegistry(rmiPort, null, loopback);
    // The connector registers itself in that registry under jmxrmi; localhost reaches it because
    // the registry listens on loopback.
    JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + rmiPort + "/jmxrmi");
    // The environment entry makes the connector's own RMI server socket use the loopback factory
    // too.
    _jmxConnectorServer =
        JMXConnectorServerFactory.newJMXConnectorServer(url,
            Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback),
            ManagementFactory.getPlatformMBeanServer());
    _jmxConnectorServer.start();
    LOG.info("JMX served at " + url);
  }

  /**
   * Closes the ports and all connections, stops JMX, then shuts the registered components down.
   * Further calls do nothing.
   */
  public void shutdownSynchronously()
  {
    synchronized (this)
    {
      // The check and set under the monitor let only the first caller run the shutdown. Later or
      // concurrent callers return at once, possibly before it has finished, and can use
      // waitForShutdown to block.
      if (_shutdownRequested)
      {
        return;
      }
      _shutdownRequested = true;
    }
    LOG.info("container shutting down");
    // Closing the channels first stops new requests before components shut down. The call blocks
    // until every channel in the group has closed.
    _channelGroup.close().awaitUninterruptibly();
    for (ServerBootstrap bootstrap : _bootstraps)
    {
      // Frees the boss and worker pools created in bind.
      bootstrap.releaseExternalResources();
    }
    // Stops the execution handler's executor threads.
    _nettyExecHandler.releaseExternalResources();
    try
    {
      if (null != _jmxConnectorServer)
      {
        _jmxConnectorServer.stop();
      }
      if (null != _jmxRmiRegistry)
      {
        // force true unexports the registry even while calls to it are in progress.
        UnicastRemoteObject.unexportObject(_jmxRmiRegistry, true);
      }
    }
    catch (Exception e)
    {
      LOG.error("JMX shutdown failed", e);
    }
    // A RuntimeException from one component is logged, so the rest still shut down.
    for (SyncShutdownable shutdownable : _syncShutdownables)
    {
      try
      {
        shutdownable.shutdownSynchronously();
      }
      catch (RuntimeException e)
      {
        LOG.error("shutdown failed: " + shutdownable, e);
      }
    }
    _started = false;
    // Counted down after the components have shut down, so waiters see a complete shutdown.
    _shutdownLatch.countDown();
    LOG.info("container shut down");
  }

  public void shutdownAsynchronously()
  {
    // Returns without waiting; pair it with waitForShutdown to block until done.
    new ContainerShutdownThread(this).start();
  }

  /** Blocks until the container has shut down. */
  public void waitForShutdown() throws InterruptedException, IllegalStateException
  {
    _shutdownLatch.await();
  }

  /** Blocks until the container has shut down, at most timeout ms. */
  public void waitForShutdown(long timeout) throws InterruptedException, IllegalStateException, TimeoutException
  {
    // await returns false when the time runs out. For example, waitForShutdown(5000) on a running
    // container throws after 5 s.
    if (!_shutdownLatch.await(timeout, TimeUnit.MILLISECONDS))
    {
      throw new TimeoutException("container not shut down after " + timeout + " ms");
    }
  }

  public boolean isStarted()
  {
    return _started;
  }

  public boolean isShutdown()
  {
    // True only after the whole shutdown sequence has run, not merely once it was requested.
    return _shutdownLatch.getCount() == 0;
  }

  /**
   * Immutable values built by Config.build. It holds the runtime builder rather than a built
   * RuntimeConfig, so the container constructor can set itself as the managed instance before
   * building.
   */
  public static class StaticConfig
  {
    private final int _httpPort;
    private final int _mgmtHttpPort;
    private final boolean _tcpEnabled;
    private final int _tcpPort;
    private final boolean _jmxRmiEnabled;
    private final int _jmxRmiPort;
    private final int _httpRequestDecoderMaxInitialLineLength;
    private final int _httpRequestDecoderMaxHeaderSize;
    private final int _httpRequestDecoderMaxChunkSize;
    private final int _httpChunkAggregatorMaxContentLength;
    private final String _runtimeConfigPropertyPrefix;
    private final RuntimeConfigBuilder _runtime;

    public StaticConfig(int httpPort, int mgmtHttpPort, boolean tcpEnabled, int tcpPort,
                        boolean jmxRmiEnabled, int jmxRmiPort,
                        int httpRequestDecoderMaxInitialLineLength, int httpRequestDecoderMaxHeaderSize,
                        int httpRequestDecoderMaxChunkSize, int httpChunkAggregatorMaxContentLength,
                        String runtimeConfigPropertyPrefix, RuntimeConfigBuilder runtime)
    {
      _httpPort = httpPort;
      _mgmtHttpPort = mgmtHttpPort;
      _tcpEnabled = tcpEnabled;
      _tcpPort = tcpPort;
      _jmxRmiEnabled = jmxRmiEnabled;
      _jmxRmiPort = jmxRmiPort;
      _httpRequestDecoderMaxInitialLineLength = httpRequestDecoderMaxInitialLineLength;
      _httpRequestDecoderMaxHeaderSize = httpRequestDecoderMaxHeaderSize;
      _httpRequestDecoderMaxChunkSize = httpRequestDecoderMaxChunkSize;
      _httpChunkAggregatorMaxContentLength = httpChunkAggregatorMaxContentLength;
      _runtimeConfigPropertyPrefix = runtimeConfigPropertyPrefix;
      _runtime = runtime;
    }

    /** The data HTTP port */
    public int getHttpPort()
    {
      return _httpPort;
    }

    /** The management (admin) HTTP port */
    public int getMgmtHttpPort()
    {
      return _mgmtHttpPort;
    }

    public boolean isTcpEnabled()
    {
      return _tcpEnabled;
    }

    /** The TCP data port */
    public int getTcpPort()
    {
      return _tcpPort;
    }

    public boolean isJmxRmiEnabled()
    {
      return _jmxRmiEnabled;
    }

    /** The port of the RMI registry through which JMX is served */
    public int getJmxRmiPort()
    {
      return _jmxRmiPort;
    }

    public int getHttpRequestDecoderMaxInitialLineLength()
    {
      return _httpRequestDecoderMaxInitialLineLength;
    }

    public int getHttpRequestDecoderMaxHeaderSize()
    {
      return _httpRequestDecoderMaxHeaderSize;
    }

    public int getHttpRequestDecoderMaxChunkSize()
    {
      return _httpRequestDecoderMaxChunkSize;
    }

    public int getHttpChunkAggregatorMaxContentLength()
    {
      return _httpChunkAggregatorMaxContentLength;
    }

    /** The prefix of the properties the runtime config is read from */
    public String getRuntimeConfigPropertyPrefix()
    {
      return _runtimeConfigPropertyPrefix;
    }

    public RuntimeConfigBuilder getRuntime()
    {
      return _runtime;
    }
  }

  /**
   * Mutable builder with defaults. The management and TCP ports follow the data HTTP port unless
   * set.
   */
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    public static final int DEFAULT_HTTP_PORT = 12918;
    public static final int DEFAULT_JMX_RMI_PORT = 1099;

    private int _httpPort = DEFAULT_HTTP_PORT;
    /** unless set, the data HTTP port + 1 (as the admin tools expect) */
    private Integer _mgmtHttpPort = null;
    private boolean _tcpEnabled = true;
    /** unless set, the data HTTP port + 2 */
    private Integer _tcpPort = null;
    private boolean _jmxRmiEnabled = false;
    private int _jmxRmiPort = DEFAULT_JMX_RMI_PORT;
    private int _httpRequestDecoderMaxInitialLineLength = 4096;
    private int _httpRequestDecoderMaxHeaderSize = 8192;
    private int _httpRequestDecoderMaxChunkSize = 8192;
    /**
     * 10 MiB.
     */
    private int _httpChunkAggregatorMaxContentLength = 10 * 1024 * 1024;
    private String _runtimeConfigPropertyPrefix = "espresso.container.runtime.";
    private RuntimeConfigBuilder _runtime = new RuntimeConfigBuilder();

    public Config()
    {
    }

    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      // Derived ports are resolved now, not when set. The runtime builder goes by reference, so
      // the container's setManagedInstance also changes the one this Config holds.
      return new StaticConfig(_httpPort, getMgmtHttpPort(), _tcpEnabled, getTcpPort(), _jmxRmiEnabled, _jmxRmiPort,
                              _httpRequestDecoderMaxInitialLineLength, _httpRequestDecoderMaxHeaderSize,
                              _httpRequestDecoderMaxChunkSize, _httpChunkAggregatorMaxContentLength,
                              _runtimeConfigPropertyPrefix, _runtime);
    }

    public int getHttpPort()
    {
      return _httpPort;
    }

    public void setHttpPort(int httpPort)
    {
      _httpPort = httpPort;
    }

    public int getMgmtHttpPort()
    {
      // For example, with only the HTTP port set to 12918 this is 12919. An explicit value stays
      // fixed even if the HTTP port changes later.
      return (null != _mgmtHttpPort) ? _mgmtHttpPort : _httpPort + 1;
    }

    public void setMgmtHttpPort(int mgmtHttpPort)
    {
      _mgmtHttpPort = mgmtHttpPort;
    }

    public boolean isTcpEnabled()
    {
      return _tcpEnabled;
    }

    public void setTcpEnabled(boolean tcpEnabled)
    {
      _tcpEnabled = tcpEnabled;
    }

    public int getTcpPort()
    {
      // For example, with the HTTP port 12918 and nothing else set, the TCP port is 12920.
      return (null != _tcpPort) ? _tcpPort : _httpPort + 2;
    }

    public void setTcpPort(int tcpPort)
    {
      _tcpPort = tcpPort;
    }

    public boolean isJmxRmiEnabled()
    {
      return _jmxRmiEnabled;
    }

    public void setJmxRmiEnabled(boolean jmxRmiEnabled)
    {
      _jmxRmiEnabled = jmxRmiEnabled;
    }

    public int getJmxRmiPort()
    {
      return _jmxRmiPort;
    }

    public void setJmxRmiPort(int jmxRmiPort)
    {
      _jmxRmiPort = jmxRmiPort;
    }

    public int getHttpRequestDecoderMaxInitialLineLength()
    {
      return _httpRequestDecoderMaxInitialLineLength;
    }

    public void setHttpRequestDecoderMaxInitialLineLength(int httpRequestDecoderMaxInitialLineLength)
    {
      _httpRequestDecoderMaxInitialLineLength = httpRequestDecoderMaxInitialLineLength;
    }

    public int getHttpRequestDecoderMaxHeaderSize()
    {
      return _httpRequestDecoderMaxHeaderSize;
    }

    public void setHttpRequestDecoderMaxHeaderSize(int httpRequestDecoderMaxHeaderSize)
    {
      _httpRequestDecoderMaxHeaderSize = httpRequestDecoderMaxHeaderSize;
    }

    public int getHttpRequestDecoderMaxChunkSize()
    {
      return _httpRequestDecoderMaxChunkSize;
    }

    public void setHttpRequestDecoderMaxChunkSize(int httpRequestDecoderMaxChunkSize)
    {
      _httpRequestDecoderMaxChunkSize = httpRequestDecoderMaxChunkSize;
    }

    public int getHttpChunkAggregatorMaxContentLength()
    {
      return _httpChunkAggregatorMaxContentLength;
    }

    public void setHttpChunkAggregatorMaxContentLength(int httpChunkAggregatorMaxContentLength)
    {
      _httpChunkAggregatorMaxContentLength = httpChunkAggregatorMaxContentLength;
    }

    public String getRuntimeConfigPropertyPrefix()
    {
      return _runtimeConfigPropertyPrefix;
    }

    public void setRuntimeConfigPropertyPrefix(String runtimeConfigPropertyPrefix)
    {
      _runtimeConfigPropertyPrefix = runtimeConfigPropertyPrefix;
    }

    public RuntimeConfigBuilder getRuntime()
    {
      return _runtime;
    }

    public void setRuntime(RuntimeConfigBuilder runtime)
    {
      _runtime = runtime;
    }
  }

  /**
   * The settings of a container that can change while it runs: the size of the netty execution
   * handler's thread pool.
   */
  public static class RuntimeConfig implements ConfigApplier<RuntimeConfig>
  {
    private final int _execHandlerThreadPoolSize;
    private final EspressoServerContainer _managedContainer;

    public RuntimeConfig(int execHandlerThreadPoolSize, EspressoServerContainer managedContainer)
    {
      _execHandlerThreadPoolSize = execHandlerThreadPoolSize;
      _managedContainer = managedContainer;
    }

    public int getExecHandlerThreadPoolSize()
    {
      return _execHandlerThreadPoolSize;
    }

    /** Resizes the execution handler's thread pool of the managed container to this config's size. */
    @Override
    public void applyNewConfig(RuntimeConfig oldConfig)
    {
      // No managed container, or an unchanged size, means nothing to do. A null oldConfig never
      // counts as equal, so the size is applied.
      if (null == _managedContainer || equalsConfig(oldConfig))
      {
        return;
      }
      ThreadPoolExecutor executor = _managedContainer._nettyExecutor;
      // The order keeps core no greater than max at every step, which ThreadPoolExecutor may
      // otherwise reject with IllegalArgumentException. For example, 16 to 32 raises max first; 32
      // to 8 lowers core first.
      if (_execHandlerThreadPoolSize > executor.getMaximumPoolSize())
      {
        executor.setMaximumPoolSize(_execHandlerThreadPoolSize);
        executor.setCorePoolSize(_execHandlerThreadPoolSize);
      }
      else
      {
        executor.setCorePoolSize(_execHandlerThreadPoolSize);
        executor.setMaximumPoolSize(_execHandlerThreadPoolSize);
      }
      LOG.info("execution handler thread pool size set to " + _execHandlerThreadPoolSize);
    }

    @Override
    public boolean equalsConfig(RuntimeConfig other)
    {
      // Compares only the pool size; the managed container plays no part.
      return null != other && _execHandlerThreadPoolSize == other._execHandlerThreadPoolSize;
    }

    @Override
    public boolean equals(Object other)
    {
      // Consistent with hashCode: two configs of size 16 are equal even when they manage different
      // containers.
      return other instanceof RuntimeConfig && equalsConfig((RuntimeConfig) other);
    }

    @Override
    public int hashCode()
    {
      return _execHandlerThreadPoolSize;
    }
  }

  public static class RuntimeConfigBuilder implements ConfigBuilder<RuntimeConfig>
  {
    public static final int DEFAULT_EXEC_HANDLER_THREAD_POOL_SIZE = 16;

    private int _execHandlerThreadPoolSize = DEFAULT_EXEC_HANDLER_THREAD_POOL_SIZE;
    /**
     * Null until setManagedInstance; a config built without it ignores applyNewConfig.
     */
    private EspressoServerContainer _managedInstance;

    public RuntimeConfigBuilder()
    {
    }

    @Override
    public RuntimeConfig build() throws InvalidConfigException
    {
      // Each build snapshots the current size and managed container into a new immutable config.
      return new RuntimeConfig(_execHandlerThreadPoolSize, _managedInstance);
    }

    public int getExecHandlerThreadPoolSize()
    {
      return _execHandlerThreadPoolSize;
    }

    public void setExecHandlerThreadPoolSize(int execHandlerThreadPoolSize)
    {
      _execHandlerThreadPoolSize = execHandlerThreadPoolSize;
    }

    /** The container the built runtime configs apply to */
    public void setManagedInstance(EspressoServerContainer managedInstance)
    {
      _managedInstance = managedInstance;
    }
  }
}
