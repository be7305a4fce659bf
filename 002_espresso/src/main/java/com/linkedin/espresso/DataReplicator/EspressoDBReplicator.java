/*
 * Runs Espresso replication for one resource. It reads the resource's Helix config, builds a
 * Databus V3 client that finds relays through the relay cluster, a schema retriever and an HTTP
 * client for the remote router, then starts or stops one Databus listener per partition on
 * request. Each started partition gets a forwarder wrapped in a PartitionDataEventConsumer,
 * registered with a checkpoint taken from the progress record in the Helix property store. A timer
 * task writes each running consumer's latest replicated sequence back into that record every 30
 * seconds, so a restarted partition can resume from it. It also exposes the monitor's getters as a
 * Helix health report.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.databus.client.DatabusSourcesConnection;
import com.linkedin.databus.client.pub.DatabusClientException;
import com.linkedin.databus.client.pub.DatabusV3Registration;
import com.linkedin.databus.core.Checkpoint;
import com.linkedin.databus.core.DbusClientMode;
import com.linkedin.databus.core.DbusEventBuffer;
import com.linkedin.databus.core.data_model.DatabusSubscription;
import com.linkedin.databus.core.data_model.LogicalSourceId;
import com.linkedin.databus.core.data_model.PhysicalPartition;
import com.linkedin.databus.core.data_model.PhysicalSource;
import com.linkedin.databus.core.util.Utils;
import com.linkedin.databus3.espresso.client.DatabusHttpV3ClientImpl;
import com.linkedin.databus3.espresso.cmclient.RelayClusterManagerStaticConfigBuilder;
import com.linkedin.espresso.DataReplicator.monitoring.DataReplicatorMonitor;
import com.linkedin.espresso.client.r2d2impl.R2D2EspressoClient;
import com.linkedin.espresso.schema.SchemaManagerFactory;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.helix.AccessOption;
import com.linkedin.helix.ConfigAccessor;
import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.ConfigScopeBuilder;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.ZNRecordUpdater;
import com.linkedin.helix.healthcheck.HealthReportProvider;
import com.linkedin.helix.store.HelixPropertyStore;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class EspressoDBReplicator extends HealthReportProvider
{
  private static Logger LOG = Logger.getLogger(EspressoDBReplicator.class);
  /**
   * These start as constructor arguments; init replaces the router URL, db name, relay cluster,
   * schema root and fabric name with values from the resource's Helix config when those are set.
   */
  String _relayClusterName;
  String _sourceZkAddress;
  String _remoteRouterUrl;
  String _schemaRoot;
  String _dbName;
  String _resourceName; 
  String _fabricName; 
  HelixManager _helixManager;

  /**
   * Set by shutdown and never cleared, so every later startPartitionDataForwarder call returns
   * without starting anything.
   */
  AtomicBoolean _shutdownFlag = new AtomicBoolean(false);

  DREspressoClient _espressoClient;
  DatabusHttpV3ClientImpl _dbusV3Client;
  /**
   * Both maps are keyed by partition name and filled together on start; they are concurrent maps
   * because the timer thread iterates _partitionConsumers while synchronized start and stop calls
   * change it.
   */
  Map<String, DatabusV3Registration> _partitionConsumerRegistrations = new ConcurrentHashMap<String, DatabusV3Registration>();
  Map<String, PartitionDataEventConsumer> _partitionConsumers = new ConcurrentHashMap<String, PartitionDataEventConsumer>();
  SchemaRetriever _schemaRetriever;
  Timer _timer;
  /**
   * Id of the progress record, set to the resource name in init; the record is stored at path "/"
   * plus this id.
   */
  String _progressZNRecordId;
  DataReplicatorMonitor _monitor;
  
  public EspressoDBReplicator(String sourceZkAddress, String relayCluster, String schemaRoot, String resourceName, String dbName,
      String routerUrl, String fabricName, HelixManager helixManager) throws Exception
  {
    _relayClusterName = relayCluster;
    _sourceZkAddress = sourceZkAddress;
    _schemaRoot = schemaRoot;
    _dbName = dbName;
    _resourceName = resourceName;
    _remoteRouterUrl = routerUrl;
    _helixManager = helixManager;
    _fabricName = fabricName;
    _monitor = new DataReplicatorMonitor(10*1000, _resourceName);
    // init finishes by scheduling the checkpoint timer, so a constructed replicator is already
    // writing progress.
    init();
  }

  void init() throws Exception
  {
    ConfigAccessor configAccessor = _helixManager.getConfigAccessor();
    ConfigScope scope =
        new ConfigScopeBuilder()
          .forCluster(_helixManager.getClusterName())
          .forResource(_resourceName)
          .build();
    // Each config key overrides the constructor value only when it is present; a null from config
    // keeps the argument.
    String remoteRouterUrl = configAccessor.get(scope, "routerUrl");
    if (remoteRouterUrl != null)
      _remoteRouterUrl = remoteRouterUrl;

    String dbName = configAccessor.get(scope, "dbName");
    if (dbName != null)
      _dbName = dbName;

    String relayClusterName = configAccessor.get(scope, "relayCluster");
    if (relayClusterName != null)
      _relayClusterName = relayClusterName;

    // The config key coloId sets _fabricName, which is later handed to every forwarder.
    String coloId = configAccessor.get(scope, "coloId");
    if (coloId != null)
      _fabricName = coloId;

    com.linkedin.databus3.espresso.client.DatabusHttpV3ClientImpl.StaticConfigBuilder configBuilder =
        new com.linkedin.databus3.espresso.client.DatabusHttpV3ClientImpl.StaticConfigBuilder();
  
    // The container's HTTP port comes from Utils.getAvailablePort with 9000 as its argument; the
    // container's TCP endpoint and JMX RMI are then disabled.
    int dbusClientContainerPort = Utils.getAvailablePort(9000);
    LOG.info("Databus container port : " + dbusClientContainerPort);
    configBuilder.getContainer().setHttpPort(dbusClientContainerPort);
    configBuilder.getContainer().getTcp().setEnabled(false);
    configBuilder.getContainer().getJmx().setRmiEnabled(false);
    // Relays are located through the relay cluster name on the same ZooKeeper address that the
    // schema registry uses below.
    RelayClusterManagerStaticConfigBuilder relayClmBuilder = configBuilder.getClusterManager();
    relayClmBuilder.setEnabled(true);
    relayClmBuilder.setRelayClusterName(_relayClusterName);
    relayClmBuilder.setRelayZkConnectString(_sourceZkAddress);
    relayClmBuilder.setVersion("5.3");

    DatabusSourcesConnection.Config connectionDefaults   = new DatabusSourcesConnection.Config();
    // Both dispatcher and puller get -1 as their max retry number, and the dispatcher's initial
    // and maximum sleep are both 10,000 ms.
    connectionDefaults.getDispatcherRetries().setMaxRetryNum(-1);
    connectionDefaults.getPullerRetries().setMaxRetryNum(-1);
    connectionDefaults.getDispatcherRetries().setMaxSleep(10*1000);
    connectionDefaults.getDispatcherRetries().setInitSleep(10*1000);
    // Event buffer settings: max size 500*2048 = 1,024,000, read buffer 25*2048 = 51,200, an SCN
    // index size of 64, and direct-memory allocation.
    connectionDefaults.getEventBuffer().setMaxSize(500*2048);
    connectionDefaults.getEventBuffer().setReadBufferSize(25*2048);
    connectionDefaults.getEventBuffer().setScnIndexSize(64);
    connectionDefaults.getEventBuffer().setAllocationPolicy(DbusEventBuffer.AllocationPolicy.DIRECT_MEMORY.toString());
    configBuilder.setConnectionDefaults(connectionDefaults);
    
    configBuilder.setDbNames(_dbName);
    configBuilder.getCheckpointPersistence().getFileSystem().getRuntime().setHistoryEnabled(false);
    
    _dbusV3Client = new DatabusHttpV3ClientImpl(configBuilder.build());

    // The schema root is overridden from config the same way, then combined with the source
    // ZooKeeper address to build the schema retriever.
    String schemaRoot = configAccessor.get(scope, "schemaRoot");
    if (schemaRoot != null)
      _schemaRoot = schemaRoot;

    SchemaRegistry.Config schemaConfig = new SchemaRegistry.Config();
    schemaConfig.setRootSchemaNamespace(_schemaRoot);
    schemaConfig.setZkAddress(_sourceZkAddress);
    _schemaRetriever = SchemaManagerFactory.getSchemaManager(schemaConfig.build());

    R2D2EspressoClient.Config espressoClientConfig = new R2D2EspressoClient.Config();
    espressoClientConfig.setUriPrefix(_remoteRouterUrl.startsWith("http://") ? _remoteRouterUrl : "http://" + _remoteRouterUrl);
    espressoClientConfig.setConnectTimeoutMillis(35*1000);
    _espressoClient = new DREspressoClient(espressoClientConfig);

    _progressZNRecordId = _resourceName;

    _timer = new Timer();
    // First checkpoint runs at once and then every 30,000 ms on the Timer's single background
    // thread; the same Timer is also passed to each forwarder.
    _timer.schedule(new ReplicationProgressCheckpointTask(), 0, 30*1000);
  }

  public synchronized void startPartitionDataForwarder(String dbName, String partitionName)
                                                       throws DatabusClientException, IOException
  {
    // Synchronized with shutdown, so once the flag is seen set here no new partition can be
    // started.
    if (_shutdownFlag.get())
    {
      LOG.info("Already shutdown. Not starting data forwarder for " + partitionName);
      return;
    }
    LOG.info("Starting data forwarder for " + partitionName);

    HelixPropertyStore<ZNRecord> store = _helixManager.getHelixPropertyStore();
    PartitionReplicationProgressRecord record = null;
    try {
      // If the read or building the record throws, record stays null and the checkpoint below
      // falls back to flexible.
      record = new PartitionReplicationProgressRecord(store.get("/" + _progressZNRecordId, null, 0));
    } catch (Exception e) {
      LOG.error(e.getMessage());
    }
    
    // Every forwarder shares the one Espresso client, schema retriever, monitor and timer of this
    // replicator.
    EspressoPartitionDataForwarder forwarder = new EspressoPartitionDataForwarder(
        _espressoClient, _schemaRetriever, partitionName, _fabricName,_monitor, _timer);
    PartitionDataEventConsumer consumer = new PartitionDataEventConsumer(partitionName, forwarder);
    _monitor.addCounterReporter(partitionName, forwarder);
    // The partition id is the number after the last underscore, e.g. "mydb_7" gives 7; with no
    // underscore the whole name is parsed, and a name not ending in digits makes parseInt throw
    // NumberFormatException.
    int partitionId = Integer.parseInt(partitionName.substring(partitionName.lastIndexOf('_') + 1));
    DatabusSubscription ds = createDatabusSubscription(partitionId, dbName);

    // At most one registration per partition name; a repeated start leaves the existing listener
    // running.
    if (!_partitionConsumerRegistrations.containsKey(partitionName))
    {
      DatabusV3Registration registration =
          _dbusV3Client.registerDatabusListener(consumer,
                                                null,
                                                null,
                                                new DatabusSubscription[] { ds });
      
      List<DatabusSubscription> sourcesList = new ArrayList<DatabusSubscription>();
      sourcesList.add(ds);
      Checkpoint checkpoint = new Checkpoint();
      checkpoint.setConsumptionMode(DbusClientMode.ONLINE_CONSUMPTION);
      // Online consumption resumes from the saved window SCN when a progress record was read,
      // otherwise the checkpoint is flexible.
      if (record != null) {
        long windowSCN = record.getPartitionProgress(partitionName);
        checkpoint.setWindowScn(windowSCN);
      } else {
        checkpoint.setFlexible();
      }

      // The checkpoint is stored in the registration before start, so the listener begins from it.
      registration.getCheckpoint().storeCheckpointV3(sourcesList, checkpoint, registration.getId());

      // Both maps are filled before start, so the timer task can include this partition once its
      // listener is running.
      _partitionConsumerRegistrations.put(partitionName,registration);
      _partitionConsumers.put(partitionName, consumer);
      registration.start();
    }
  }

  /**
   * Handles a partition that was never started or is already stopped: each missing map entry only
   * logs a warning, and the monitor reporter is removed in every case.
   */
  public synchronized void shutdownPartitionDataForwarder(String partitionName)
  {
    LOG.info("Shutting down data forwarder for " + partitionName);

    if (_partitionConsumerRegistrations.containsKey(partitionName))
    {
      // The Databus listener is deregistered before its consumer is shut down.
      _partitionConsumerRegistrations.get(partitionName).deregister();
      _partitionConsumerRegistrations.remove(partitionName);
    }
    else
    {
      LOG.warn("partition "+partitionName+" not found in _partitionConsumerRegistrations");

    }

    if (_partitionConsumers.containsKey(partitionName))
    {
      _partitionConsumers.get(partitionName).shutdown();
      _partitionConsumers.remove(partitionName);
    }
    else
    {
      LOG.warn("partition "+partitionName+" not found in _partitionConsumers");
    }
    _monitor.removeCounterReporter(partitionName);
    LOG.info("Shut down data forwarder for " + partitionName);
  }

  public DatabusV3Registration getPartitionConsumerRegistration(String partitionName)
  {
    return _partitionConsumerRegistrations.get(partitionName);
  }

  public PartitionDataEventConsumer getPartitionDataEventConsumer(String partitionName)
  {
    return _partitionConsumers.get(partitionName);
  }

  public synchronized void shutdown()
  {
    LOG.info("Shutting down..." + _dbName + " "  + _resourceName);

    // The flag is set before any partition is stopped, so later start calls return early.
    _shutdownFlag.set(true);

    // The names are copied first because shutdownPartitionDataForwarder removes entries from the
    // map being walked; only partitions with a registration are stopped here.
    Set<String> partitions = new HashSet<String>();
    for (String partitionName : _partitionConsumerRegistrations.keySet())
    {
      partitions.add(partitionName);
    }

    for (String partition : partitions)
      shutdownPartitionDataForwarder(partition);
    // Cancelling stops future progress writes; Timer.cancel does not interrupt a write that is
    // already running.
    _timer.cancel();
  }

  /**
   * Builds a subscription for any physical source, using the partition id both as the physical
   * partition number and as the logical source id. The cast to short wraps ids above 32767, e.g.
   * 32768 becomes -32768.
   */
  public static DatabusSubscription createDatabusSubscription(int partId, String dbName)
  {
    PhysicalSource ps = PhysicalSource.ANY_PHISYCAL_SOURCE;
    LogicalSourceId.Builder lidB = new LogicalSourceId.Builder();
    lidB.setId((short)partId);
    LogicalSourceId lid = lidB.build();
    PhysicalPartition pp = new PhysicalPartition(partId, dbName);
    DatabusSubscription ds = new DatabusSubscription(ps, pp, lid);
    return ds;
  }

  /**
   * Merges current progress into the stored record: it starts from the stored record when one
   * exists, so partitions not running here keep their saved values, then overwrites the sequence
   * of each running partition and writes the result as a persistent node.
   */
  class ReplicationProgressCheckpointTask extends TimerTask
  {
    @Override
    public void run()
    {
      PartitionReplicationProgressRecord record = new PartitionReplicationProgressRecord(_progressZNRecordId);
      HelixPropertyStore<ZNRecord> store = _helixManager.getHelixPropertyStore();
      ZNRecord progressRecord = store.get("/" + _progressZNRecordId, null, 0);
      if (progressRecord != null) {
        record = new PartitionReplicationProgressRecord(progressRecord);
      }
      for (String partition : _partitionConsumers.keySet()) {
        long lastProcessedSequence = _partitionConsumers.get(partition).getLatestReplicatedSCNSequence();
        record.setPartitionProgress(partition, lastProcessedSequence);
      }
      try {
          // A false return is only logged; the next run re-reads the record and writes it again.
          boolean ret = store.update("/"+record.getId(), new ZNRecordUpdater(record), AccessOption.PERSISTENT);
          if (!ret) {
              LOG.error("Fail to persist forwarding progress record");
          }
      } catch (Exception e) {
          LOG.error("", e);
      }
    }
  }
  
  /**
   * Reports, through reflection, every public no-argument getter of the monitor whose name starts
   * with "get", keyed by the rest of the name, e.g. getRate gives Rate. Only Long, Double,
   * Integer, Float and String values are kept, so getClass and other types are skipped; the
   * TreeMap sorts the keys.
   */
  @Override
  public Map<String, String> getRecentHealthReport()
  {
    Map<String, String> metrics = new TreeMap<String, String>();

    for (Method method : _monitor.getClass().getMethods()) {
      String strValue = null;
      if (method.getParameterTypes().length == 0 && method.getName().startsWith("get"))
      {
        String metricName = method.getName().substring(3);
        Object metricValue = null;
        try {
          metricValue = method.invoke(_monitor);
        } catch (Exception e) {
          LOG.warn("Cannot invoke the method " + metricName + " with no arguments", e);
          continue;
        }
        
        if (metricValue instanceof Long) {
          strValue = Long.toString((Long) metricValue); 
        } else if (metricValue instanceof Double) {
          strValue = Double.toString((Double) metricValue); 
        } else if (metricValue instanceof Integer) {
          strValue = Integer.toString((Integer) metricValue); 
        } else if (metricValue instanceof Float) {
          strValue = Float.toString((Float) metricValue); 
        } else if (metricValue instanceof String) {
          strValue = (String) metricValue; 
        }
        
        if (strValue != null) {
          metrics.put(metricName, strValue);
        }
      }
    }
    // Current epoch milliseconds are added last, so they replace any getter value that was also
    // keyed TimeStamp.
    metrics.put("TimeStamp", "" + new Date().getTime());
    
    return metrics;
  }
  
  @Override
  public void resetStats()
  {
    // no-op for replication progress checkpoint monitor
    
  }
  
  /**
   * The report name is the progress record id, which is the resource name.
   */
  @Override
  public String getReportName()
  {
    return _progressZNRecordId;
  }
}
