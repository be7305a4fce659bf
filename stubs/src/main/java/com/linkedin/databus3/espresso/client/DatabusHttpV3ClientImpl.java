/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus3.espresso.client;

import com.linkedin.databus.client.DatabusSourcesConnection;
import com.linkedin.databus.client.SingleSourceSCN;
import com.linkedin.databus.client.pub.CheckpointPersistenceProvider;
import com.linkedin.databus.client.pub.DatabusClientException;
import com.linkedin.databus.client.pub.DatabusV3Consumer;
import com.linkedin.databus.client.pub.DatabusV3Registration;
import com.linkedin.databus.client.pub.DeregisterResult;
import com.linkedin.databus.client.pub.FetchMaxSCNRequest;
import com.linkedin.databus.client.pub.FlushRequest;
import com.linkedin.databus.client.pub.RegistrationId;
import com.linkedin.databus.client.pub.RelayFindMaxSCNResult;
import com.linkedin.databus.client.pub.RelayFlushMaxSCNResult;
import com.linkedin.databus.client.pub.SCN;
import com.linkedin.databus.core.Checkpoint;
import com.linkedin.databus.core.data_model.DatabusSubscription;
import com.linkedin.databus.core.util.InvalidConfigException;
import com.linkedin.databus3.espresso.cmclient.RelayClusterManagerStaticConfigBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * The client: consumers register for subscriptions (partitions), keep their checkpoints here and ask how far the relays
 * are. Without a relay, the relays' SCNs are the consumer's own checkpoint, so a flush is reached at once.
 */
public class DatabusHttpV3ClientImpl
{
  private static final Logger LOG = Logger.getLogger(DatabusHttpV3ClientImpl.class);

  private final StaticConfig _config;
  private final Map<RegistrationId, Registration> _registrations = new ConcurrentHashMap<RegistrationId, Registration>();
  private final AtomicInteger _nextId = new AtomicInteger();

  public DatabusHttpV3ClientImpl(StaticConfig config)
  {
    _config = config;
  }

  public DatabusV3Registration registerDatabusListener(DatabusV3Consumer consumer, Object filterConfig,
                                                       Object registrationConfig, DatabusSubscription[] subscriptions)
      throws DatabusClientException
  {
    if (consumer == null || subscriptions == null || subscriptions.length == 0)
    {
      throw new DatabusClientException("a registration needs a consumer and at least one subscription");
    }
    Registration reg = new Registration(new RegistrationId("reg_" + _nextId.incrementAndGet() + "_"
        + subscriptions[0].getPhysicalPartition()), consumer, Arrays.asList(subscriptions));
    _registrations.put(reg.getId(), reg);
    LOG.info("registered " + reg.getId() + " for " + reg._subscriptions);
    return reg;
  }

  public DatabusV3Registration getRegistration(RegistrationId regId)
  {
    return regId == null ? null : _registrations.get(regId);
  }

  public void shutdown()
  {
    for (Registration reg : _registrations.values())
    {
      reg.deregister();
    }
  }

  private class Registration implements DatabusV3Registration, CheckpointPersistenceProvider
  {
    private final RegistrationId _id;
    private final DatabusV3Consumer _consumer;
    private final List<DatabusSubscription> _subscriptions;
    private volatile Checkpoint _checkpoint;

    Registration(RegistrationId id, DatabusV3Consumer consumer, List<DatabusSubscription> subscriptions)
    {
      _id = id;
      _consumer = consumer;
      _subscriptions = subscriptions;
    }

    @Override
    public void start() throws DatabusClientException
    {
      if (!_registrations.containsKey(_id))
      {
        throw new DatabusClientException("registration " + _id + " is deregistered");
      }
      RelayClusterManagerStaticConfigBuilder relays = _config.getClusterManager();
      LOG.warn("no relay can be reached (relay cluster " + relays.getRelayClusterName() + " at "
          + relays.getRelayZkConnectString() + "): registration " + _id + " for " + _subscriptions
          + " delivers no events; it stands at checkpoint " + _checkpoint);
    }

    @Override
    public CheckpointPersistenceProvider getCheckpoint()
    {
      return this;
    }

    @Override
    public RegistrationId getId()
    {
      return _id;
    }

    /** The SCN the consumer stands at: its checkpoint's window, or 0 before any. */
    private SCN position()
    {
      Checkpoint cp = _checkpoint;
      return new SingleSourceSCN(0, cp == null || cp.getWindowScn() < 0 ? 0 : cp.getWindowScn());
    }

    @Override
    public RelayFindMaxSCNResult fetchMaxSCN(FetchMaxSCNRequest request)
    {
      if (!_registrations.containsKey(_id))
      {
        return new RelayFindMaxSCNResult(RelayFindMaxSCNResult.SummaryCode.FAIL, null, null);
      }
      SCN scn = position();
      return new RelayFindMaxSCNResult(RelayFindMaxSCNResult.SummaryCode.SUCCESS, scn, scn);
    }

    @Override
    public RelayFlushMaxSCNResult flush(RelayFindMaxSCNResult fetchSCNResult, FlushRequest flushRequest)
    {
      if (fetchSCNResult.getResultSummary() == RelayFindMaxSCNResult.SummaryCode.FAIL)
      {
        return new RelayFlushMaxSCNResult(RelayFlushMaxSCNResult.SummaryCode.FAIL, null);
      }
      // The flushRequest is ignored and nothing waits here: the result is only the consumer's
      // position at this moment, compared with the max SCN fetched before. Databus's own flush
      // waits, up to the request's timeout, for the consumer to reach the relays' max SCN.
      SCN current = position();
      return new RelayFlushMaxSCNResult(current.compareTo(fetchSCNResult.getMaxSCN()) >= 0
          ? RelayFlushMaxSCNResult.SummaryCode.MAXSCN_REACHED : RelayFlushMaxSCNResult.SummaryCode.TIMED_OUT, current);
    }

    @Override
    public DeregisterResult deregister()
    {
      if (_registrations.remove(_id) == null)
      {
        return new DeregisterResult(new DatabusClientException("registration " + _id + " is not registered"));
      }
      _consumer.onStopConsumption();
      LOG.info("deregistered " + _id);
      return new DeregisterResult(null);
    }

    @Override
    public void storeCheckpointV3(List<DatabusSubscription> subscriptions, Checkpoint checkpoint,
                                  RegistrationId regId)
    {
      _checkpoint = checkpoint;
      LOG.info("checkpoint of " + regId + " for " + subscriptions + ": " + checkpoint);
    }

    @Override
    public Checkpoint loadCheckpointV3(List<DatabusSubscription> subscriptions, RegistrationId regId)
    {
      return _checkpoint;
    }
  }

  /** The client's settings, as built. */
  public static class StaticConfig
  {
    private final StaticConfigBuilder _builder;

    private StaticConfig(StaticConfigBuilder builder)
    {
      _builder = builder;
    }

    public RelayClusterManagerStaticConfigBuilder getClusterManager()
    {
      return _builder._clusterManager;
    }

    public String getDbNames()
    {
      return _builder._dbNames;
    }
  }

  /** The client's settings: the relay cluster, the client's own container, the connections and checkpoints. */
  public static class StaticConfigBuilder
  {
    private final RelayClusterManagerStaticConfigBuilder _clusterManager = new RelayClusterManagerStaticConfigBuilder();
    private final ContainerConfig _container = new ContainerConfig();
    private final RuntimeConfig _runtime = new RuntimeConfig();
    private final CheckpointPersistenceConfig _checkpointPersistence = new CheckpointPersistenceConfig();
    private DatabusSourcesConnection.Config _connectionDefaults = new DatabusSourcesConnection.Config();
    private String _dbNames;

    public RelayClusterManagerStaticConfigBuilder getClusterManager()
    {
      return _clusterManager;
    }

    public ContainerConfig getContainer()
    {
      return _container;
    }

    public RuntimeConfig getRuntime()
    {
      return _runtime;
    }

    public CheckpointPersistenceConfig getCheckpointPersistence()
    {
      return _checkpointPersistence;
    }

    public DatabusSourcesConnection.Config getConnectionDefaults()
    {
      return _connectionDefaults;
    }

    public void setConnectionDefaults(DatabusSourcesConnection.Config connectionDefaults)
    {
      _connectionDefaults = connectionDefaults;
    }

    public void setDbNames(String dbNames)
    {
      _dbNames = dbNames;
    }

    public StaticConfig build() throws InvalidConfigException
    {
      if (_container._httpPort <= 0)
      {
        throw new InvalidConfigException("invalid container http port: " + _container._httpPort);
      }
      return new StaticConfig(this);
    }
  }

  public static class ContainerConfig
  {
    private int _httpPort = 8080;
    private final Switch _tcp = new Switch();
    private final Switch _jmx = new Switch();

    public int getHttpPort()
    {
      return _httpPort;
    }

    public void setHttpPort(int httpPort)
    {
      _httpPort = httpPort;
    }

    public Switch getTcp()
    {
      return _tcp;
    }

    public Switch getJmx()
    {
      return _jmx;
    }
  }

  public static class RuntimeConfig
  {
    private final Switch _bootstrap = new Switch();

    public Switch getBootstrap()
    {
      return _bootstrap;
    }
  }

  public static class CheckpointPersistenceConfig
  {
    private final FileSystemConfig _fileSystem = new FileSystemConfig();

    public FileSystemConfig getFileSystem()
    {
      return _fileSystem;
    }
  }

  public static class FileSystemConfig
  {
    private final Switch _runtime = new Switch();

    public Switch getRuntime()
    {
      return _runtime;
    }
  }

  /** A part of the settings that is turned on or off. */
  public static class Switch
  {
    private boolean _enabled = true;
    private boolean _historyEnabled = true;

    public void setEnabled(boolean enabled)
    {
      _enabled = enabled;
    }

    public void setRmiEnabled(boolean enabled)
    {
      _enabled = enabled;
    }

    public void setHistoryEnabled(boolean historyEnabled)
    {
      _historyEnabled = historyEnabled;
    }
  }
}
