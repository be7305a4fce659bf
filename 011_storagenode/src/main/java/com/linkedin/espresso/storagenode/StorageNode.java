/*
 * Builds and runs one storage node. The constructor does all the wiring: it creates the stats
 * monitors, the storage engine and search index pair, the cluster manager admin (started right
 * away), the replication engine, backup and restore, and the checksum and cluster-state
 * schedulers. It then registers data and admin handlers and lifecycle hooks on an
 * EspressoServerContainer, but it does not start that container. start() starts the container,
 * tells the cluster the node is up, and adds health reporters. shutdown() hands off mastered
 * partitions and then stops the container asynchronously. bulkImport loads manifest-described
 * files per table and records each outcome in the cluster property store. Config is the mutable
 * builder, and its build() validates and freezes settings into StaticConfig.
 */
package com.linkedin.espresso.storagenode;

import com.linkedin.databus3.espresso.client.DatabusHttpV3ClientImpl;
import com.linkedin.espresso.bulkloader.FileFetcher;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.Shutdownable;
import com.linkedin.espresso.common.api.Startable;
import com.linkedin.espresso.common.backuprestore.BackupPathResolver;
import com.linkedin.espresso.common.config.ConfigApplier;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.ConfigLoader;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.monitoring.CollectorRegistry;
import com.linkedin.espresso.common.monitoring.CollectorTagFilter;
import com.linkedin.espresso.common.monitoring.JmxReporter;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.common.sensor.HelixHealthcheckInfoReporter;
import com.linkedin.espresso.container.impl.EspressoServerContainer;
import com.linkedin.espresso.container.impl.HttpTaskPipelineFactory;
import com.linkedin.espresso.container.impl.RequestProcessorRegistry;
import com.linkedin.espresso.schema.SchemaManager;
import com.linkedin.espresso.schema.SchemaManagerFactory;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.storagenode.admin.AddDatabaseProcessor;
import com.linkedin.espresso.storagenode.admin.BackupFileURIAccessor;
import com.linkedin.espresso.storagenode.admin.BackupRestoreTriggerProcessor;
import com.linkedin.espresso.storagenode.admin.DatabusConsumerControllerProcessor;
import com.linkedin.espresso.storagenode.admin.DropDatabaseProcessor;
import com.linkedin.espresso.storagenode.admin.HighWatermarkProcessor;
import com.linkedin.espresso.storagenode.admin.HttpFileServerHandler;
import com.linkedin.espresso.storagenode.admin.IndexedStoreAdministrator;
import com.linkedin.espresso.storagenode.admin.PartitionStateProcessor;
import com.linkedin.espresso.storagenode.admin.UtilitySchedulerInspector;
import com.linkedin.espresso.storagenode.archiver.ArchiveHandler;
import com.linkedin.espresso.storagenode.backuprestore.ArchiveStatsCollector;
import com.linkedin.espresso.storagenode.backuprestore.BackupFileURIHandlerImpl;
import com.linkedin.espresso.storagenode.backuprestore.BackupStatsCollector;
import com.linkedin.espresso.storagenode.backuprestore.BackupTask;
import com.linkedin.espresso.storagenode.backuprestore.NFSStreamer;
import com.linkedin.espresso.storagenode.backuprestore.RestoreTask;
import com.linkedin.espresso.storagenode.cluster.BulkLoadMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.ClusterManagerAdmin;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.cluster.FaultInjectionMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.MySqlChecksumMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.PartitionSCNReportProvider;
import com.linkedin.espresso.storagenode.cluster.SchedulerQueueManager;
import com.linkedin.espresso.storagenode.cluster.SchemaOperationMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.ZKConfigAccessor;
import com.linkedin.espresso.storagenode.config.ConfigHelper;
import com.linkedin.espresso.storagenode.dbchecker.ChecksumStatsCollector;
import com.linkedin.espresso.storagenode.dbchecker.MySqlChecksumGenerator;
import com.linkedin.espresso.storagenode.mbeans.ClusterStateMonitor;
import com.linkedin.espresso.storagenode.mbeans.DRReplicationMonitor;
import com.linkedin.espresso.storagenode.mbeans.RestoreStatsCollector;
import com.linkedin.espresso.storagenode.mbeans.StorageNodeConsistencyMonitor;
import com.linkedin.espresso.storagenode.mbeans.StorageNodeMonitor;
import com.linkedin.espresso.storagenode.mbeans.StorageNodeReplicationMonitor;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatMonitor;
import com.linkedin.espresso.storagenode.monitoring.RestQueryStatsMonitor;
import com.linkedin.espresso.storagenode.netty.StorageNodePipelineFactory;
import com.linkedin.espresso.storagenode.netty.StorageNodeTcpPipelineFactory;
import com.linkedin.espresso.storagenode.replication.AsyncReplicationEngineProxy;
import com.linkedin.espresso.storagenode.replication.AsynchronousReplicationEngine;
import com.linkedin.espresso.storagenode.replication.AsynchronousReplicationEngineDbus;
import com.linkedin.espresso.storagenode.replication.AsynchronousReplicationEngineException;
import com.linkedin.espresso.storagenode.replication.AsynchronousReplicationEngineMySQL;
import com.linkedin.espresso.storagenode.replication.EspressoDatabusStreamConsumer;
import com.linkedin.espresso.storagenode.replication.MySQLReplicationValidationHandler;
import com.linkedin.espresso.storagenode.scheduler.EspressoSchedulingEngine;
import com.linkedin.espresso.storagenode.scheduler.QuartzTimer;
import com.linkedin.espresso.storagenode.scheduler.QuartzTimerException;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerType;
import com.linkedin.espresso.storagenode.scheduler.TaskConfigPolicy;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerException;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;
import com.linkedin.espresso.storagenode.schema.StorageNodeSchemaManager;
import com.linkedin.espresso.store.LocalIndexedReadWriteStore;
import com.linkedin.espresso.store.LocalIndexedStoreImpl;
import com.linkedin.espresso.store.MySqlStorageEngine;
import com.linkedin.espresso.store.StorageEngine;
import com.linkedin.espresso.store.backuprestore.MySqlBackupRestorable;
import com.linkedin.espresso.store.index.SearchIndex;
import com.linkedin.espresso.store.index.SearchIndexManager;
import com.linkedin.espresso.store.mbeans.IndexStats;
import com.linkedin.helix.AccessOption;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.healthcheck.ParticipantHealthReportCollector;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Shares one set of long-lived components across request handling, replication, backup and admin
 * commands; most fields are fixed in the constructor and only read afterwards.
 */
public class StorageNode implements Startable, Shutdownable {
  private static final Logger LOG = Logger.getLogger(StorageNode.class.getName());

  /**
   * Kept so that getStorageNodeStaticConfig can expose it, and so the constructor can read the
   * Databus client and consumer settings from it when it builds the Databus replication engine.
   */
  private final StaticConfig _storageNodeStaticConfig;
  /* instantiation inits */
  private final LocalIndexedReadWriteStore _localIndexedStore;
  /**
   * Comes from the StorageNodeContext rather than being built here; the MySQL-specific paths
   * (transactional index checks, port publishing, checksum generation) cast it to
   * MySqlStorageEngine.
   */
  private final StorageEngine _storageEngine;
  /**
   * A single instance is shared by the local store, the administrator, the request processor and
   * bulkImportSecondary (through getSearchIndex), so index writes from every path reach the same
   * object.
   */
  private final SearchIndex _searchIndex;
  /**
   * Built from the schema registry config, registered as a container startable and shutdownable,
   * and exposed to callers through getSchemaRetriever.
   */
  private final SchemaManager _localSchemaManager;
  /**
   * Registered as a schema listener and passed into the admin processors, the MySQL replication
   * engine and bulkImportPrimary, so table-level storage changes all go through it.
   */
  private final IndexedStoreAdministrator _indexedStoreAdministrator;

  /* data members */
  private final EspressoServerContainer _container;
  /**
   * Assigned once in the constructor and started there, before start() runs, so its mode and
   * instance name are already usable while the rest of the node is wired. It is registered as the
   * last sync shutdownable.
   */
  private ClusterManagerAdmin _clusterManagerAdmin;
  /**
   * Holds the Databus engine, the MySQL engine, or the proxy instance, depending on the
   * replication flag and the channel string. It gets the request processor only after that
   * processor is built.
   */
  private AsynchronousReplicationEngine _asyncReplicationEngine;
  /**
   * True only when replication is on and the channel is exactly "MYSQL". It controls both the
   * start of the validation handler and whether a cluster-state health reporter is added.
   */
  private final boolean _registerMySQLHandler;

  /**
   * Copied from config and reported by getLocalNodeId; nothing else in the constructor uses it.
   */
  private final int _clusterNodeId;

  /* stats/monitoring */
  private final RestQueryStatsMonitor _restStatsMonitor;
  /**
   * Filtered per database name, and passed into the request processor as its DR replication stats
   * sink.
   */
  private final StatsNotifier<DRReplicationMonitor> _dRReplicationMonitor;
  /**
   * Passed into the cluster manager admin; addHelixStatsCollector later attaches Helix and JMX
   * reporters to it.
   */
  private final StatsNotifier<StorageNodeConsistencyMonitor> _consistencyMonitor;
  /**
   * Must exist before the search index is created, because SearchIndexManager.getSearchIndex
   * receives it.
   */
  private final StatsNotifier<IndexStats> _indexStatsMonitor;

  /**
   * One instance serves HTTP through the "espresso" processor registration and TCP through its
   * pipeline factory. The replication engine also holds it, and it is a partition shutdown handler
   * on shutdown.
   */
  private final EspressoLocalRequestProcessor _requestProcessor;

  /**
   * Holds either a real BackupRestoreEngine or a NullBackupRestoreEngine, so the field is set in
   * both cases. Several getters below still null-check what its methods return.
   */
  private final BackupRestoreEngine _backupRestoreEngine;

  /**
   * Returns the admin that was created and started in the constructor.
   */
  public ClusterManagerAdmin getClusterManagerAdmin()
  {
    return _clusterManagerAdmin;
  }
  
  /**
   * Returns whichever engine the constructor chose from the replication settings.
   */
  public AsynchronousReplicationEngine getAsyncReplicationEngine()
  {
    return _asyncReplicationEngine;
  }
  
  /**
   * Stays null unless startMySQLReplicationValidationHandler runs, so getClusterStateNotifier can
   * return null.
   */
  private StatsNotifier<ClusterStateMonitor> _clusterStateMonitor = null;
  /**
   * Runs the MySQL replication validation job; set only when _registerMySQLHandler is true.
   */
  private EspressoSchedulingEngine<ClusterStateMonitor> _clusterStateCheckingEngine;
  /**
   * Started as soon as it is created, inside the constructor, rather than through the container.
   */
  private QuartzTimer _clusterStateCheckingTimer;

  /**
   * Wraps the local schema manager for request processing; it receives the queue manager only when
   * backups do not go over NFS.
   */
  private final StorageNodeSchemaManager _snSchemaManager;

  // Checksum generator
  private StatsNotifier<ChecksumStatsCollector> _checksumMonitor = null;
  /**
   * Set only by startMySqlChecksumGenerator, which runs only when checksum tables are
   * auto-created.
   */
  private EspressoSchedulingEngine<ChecksumStatsCollector> _checksumEngine = null;
  /**
   * Its null or non-null state decides, when lifecycle hooks are registered, whether the checksum
   * timer and monitor join the container lifecycle.
   */
  private QuartzTimer _checksumTimer = null;

  /**
   * Calls config.build() first, so the builder's validation errors (ZooKeeper address mismatch,
   * conflicting index write modes) surface before anything is created.
   */
  public StorageNode(StorageNodeContext ctx, Config config) throws Exception {
    this(ctx, config.build());
  }

  /**
   * Reports the container's state; shutdown() only begins an asynchronous stop, so this can be
   * false for a while afterwards.
   */
  public boolean isShutdown() {
    return _container.isShutdown();
  }

  /**
   * Wires the whole node in a fixed order: monitors, container, schema manager, search index,
   * engine checks, cluster admin, administrator, local store, replication, backup and restore,
   * schedulers, message handlers, request processor, pipelines, admin commands, lifecycle hooks.
   * Later steps take objects built by earlier ones, so reordering breaks construction. Any failure
   * throws, wrapped as EspressoException, AsynchronousReplicationEngineException or
   * InvalidConfigException.
   */
  public StorageNode(StorageNodeContext context, StaticConfig config)
      throws Exception {
    // The REST monitor is sized by the monitoring window; the HTTP pipeline feeds it, and Helix
    // reporters are attached only in start().
    _restStatsMonitor =
        new RestQueryStatsMonitor("RestQueryNew",
                                  config.getMonitoringWindowSize());

    // Collectors of this registry are created with the monitoring window size as their argument
    // array, matching the window of the other monitors.
    CollectorRegistry<StorageNodeConsistencyMonitor> collRegistry =
        new CollectorRegistry<StorageNodeConsistencyMonitor>(StorageNodeConsistencyMonitor.class,
                                                             new Object[] { new Integer(config.getMonitoringWindowSize()) });
    // collector registry collects data for unique dbName and dbName-partitionName pair
    collRegistry.addFilter(CollectorTagFilter.fromString("DBName=*"));
    // Two filters keep the consistency stats at two levels of detail at once, for example one
    // entry for a database and one for each of its partitions.
    collRegistry.addFilter(CollectorTagFilter.fromString("DBName=*,PartitionName=*"));
    _consistencyMonitor =
        new StatsNotifier<StorageNodeConsistencyMonitor>("StorageNodeConsistencyMonitor",
                                                         collRegistry);

    // create IndexStatsMonitor
    CollectorRegistry<IndexStats> indexStatsRegistry =
        new CollectorRegistry<IndexStats>(IndexStats.class, new Object[0]);
    // This one filter object is reused by the index stats registry, its JMX reporter and the DR
    // replication registry, so all three group by database name.
    String dbTagPairStr = "DBName=*";
    CollectorTagFilter dbFilter = CollectorTagFilter.fromString(dbTagPairStr);
    indexStatsRegistry.addFilter(dbFilter);

    // Publishes index stats over JMX under "EspressoIndexStats", limited to the per-database tag.
    JmxReporter<IndexStats> indexStatsJmxReporter =
        new JmxReporter<IndexStats>("EspressoIndexStats");
    indexStatsJmxReporter.addTagFilter(dbFilter);
    indexStatsRegistry.addListener(indexStatsJmxReporter);

    // Built before the search index, which takes this notifier as its stats sink.
    _indexStatsMonitor =
        new StatsNotifier<IndexStats>("IndexStatsMonitor",
                                      indexStatsRegistry);
    // DR replication stats
    CollectorRegistry<DRReplicationMonitor> dRReplicationStatsRegistry =
        new CollectorRegistry<DRReplicationMonitor>(DRReplicationMonitor.class,
                                                    new Object[] { new Integer(config.getMonitoringWindowSize()) });
    // DR replication stats reuse the per-database filter, so they are kept per database only, with
    // no per-partition entries.
    dRReplicationStatsRegistry.addFilter(dbFilter);
    _dRReplicationMonitor =
        new StatsNotifier<DRReplicationMonitor>("DRReplicationMonitor",
                                                dRReplicationStatsRegistry);

    // The container exists before any pipeline or processor is set on it; everything later
    // registers into it.
    _container = new EspressoServerContainer(config.getContainer());

    _storageNodeStaticConfig = config;
    // Read once and passed to the search index, the administrator and the request processor so
    // that all three agree on the write mode.
    boolean txnIndexWrites = config.isTxnIndexWrites();

    // The schema manager is obtained before the search index because the index factory needs it.
    _localSchemaManager =  SchemaManagerFactory.getSchemaManager(config.getSchemaRegistry());

    // The implementation is chosen by class name (by default SearchIndexManager) and gets the
    // index config, schema manager, transactional flag and index stats notifier.
    _searchIndex = SearchIndexManager.getSearchIndex(
        config.getSearchIndexClass(),
        _storageNodeStaticConfig.getLocalIndexedStore().getSearchIndex(),
        _localSchemaManager, txnIndexWrites, _indexStatsMonitor);
    
    // The engine comes from the context, so the checks below examine an object this class did not
    // create.
    _storageEngine = context.getStorageEngine();
    
    // Validate the StorageEngine and SearchIndex implementations
    if(config.isTxnIndexWrites()) {
      // Transactional index writes require a MySqlStorageEngine. With any other engine the
      // constructor throws here, before the cluster manager admin exists.
      if(!(_storageEngine instanceof MySqlStorageEngine)) {
        throw new InvalidConfigException("Transactional index writes are only supported with the MySQL " +
            "StorageEngine implementation. Got " + _storageEngine + " instead.");
      }

      MySqlStorageEngine mysqlStorageEngine = (MySqlStorageEngine)_storageEngine;
      MySqlStorageEngine.StaticConfig seConfig = mysqlStorageEngine.getStaticConfig();
      // For transactional index writes, the index MySQL connection pool config must equal the
      // primary engine's pool config; any difference throws InvalidConfigException.
      if (!config.getLocalIndexedStore().getSearchIndex().getSearchIndexMysql().getConnectionPool().
          equals(seConfig.getConnectionPool()))
      {
        String s = "MySQL connection pool configurations for primary store and secondary index must be the same.";
        throw new InvalidConfigException(s);
      }
    }
    
    try {
      // The admin receives the consistency monitor, the data HTTP port, the replicate-to-master
      // flag and the NFS flag. It is started at once because the mode check and instance name
      // below depend on it.
      _clusterManagerAdmin = new ClusterManagerAdmin(config.getClusterManagerAdmin(),
                                                     _consistencyMonitor,
                                                     config.getContainer().getHttpPort(),
                                                     config.getReplicationToMaster(),
                                                     config.getNfsBackups());

      _clusterManagerAdmin.start();
      // Node settings are published to ZooKeeper only in DYNAMIC mode; in other modes this whole
      // block is skipped.
      if (_clusterManagerAdmin.getMode() == ClusterManagerAdmin.Mode.DYNAMIC)
      {
        LOG.info("Writing Storage Node configs to Zookeeper");
        String instanceName = _clusterManagerAdmin.getInstanceName();
        // The accessor is scoped to this cluster, instance name and ZooKeeper address, and is
        // started and shut down within this block.
        ZKConfigAccessor cfgWriter = new ZKConfigAccessor(config.getClusterManagerAdmin().getClusterName(),
            instanceName,
            config.getClusterManagerAdmin().getZkAddress());
        cfgWriter.start();
        // mysql_port is written only for a MySqlStorageEngine that has a non-null static config;
        // other engines publish no such key.
        if (_storageEngine instanceof MySqlStorageEngine) {
          MySqlStorageEngine mysqlStorageEngine = (MySqlStorageEngine)_storageEngine;
          MySqlStorageEngine.StaticConfig mysqlSEConfig = mysqlStorageEngine.getStaticConfig();
          if (mysqlSEConfig != null) {
            cfgWriter.writeConfig("mysql_port",
                                  String.valueOf(mysqlSEConfig.getConnectionPool().getPort()));
          }          
        }
        // admin_port is the management HTTP port, not the data port passed to the admin above.
        cfgWriter.writeConfig("admin_port",
            String.valueOf(config.getContainer().getMgmtHttpPort()));

        // If the search index is a SearchIndexManager, write its config
        if(_searchIndex instanceof SearchIndexManager) {
          cfgWriter.writeConfig("index_mysql_port",
              String.valueOf(config.getLocalIndexedStore().getSearchIndex().getSearchIndexMysql().getConnectionPool().getPort()));

          cfgWriter.writeConfig("index_root_path",
              config.getLocalIndexedStore().getSearchIndex().getSearchIndexFileSystemPartition().getIndexRootPath());
        }
        cfgWriter.shutdown();
      }

    } catch(Exception e) {
      // Any failure in the block above, including ZooKeeper writes, is rethrown as
      // EspressoException and aborts construction.
      throw new EspressoException("Failed while creating cluster manager admin", e);
    }
    // Built after the cluster admin because it takes the admin. The later MySQL replication engine
    // and admin processors take it in turn.
    _indexedStoreAdministrator =
        new IndexedStoreAdministrator(_storageEngine, _searchIndex,
                                      _localSchemaManager,
                                      _clusterManagerAdmin, txnIndexWrites);
    // The state transition audit table is created at construction time, before the container
    // starts.
    _indexedStoreAdministrator.createStateTransitionAuditTable();
    // The administrator is passed to bootstrapListener and then to registerListener, both before
    // any request processor exists.
    _localSchemaManager.bootstrapListener(_indexedStoreAdministrator);
    _localSchemaManager.registerListener(_indexedStoreAdministrator);

    // The local store pairs the storage engine with the same search index instance that everything
    // else uses.
    _localIndexedStore =
      new LocalIndexedStoreImpl(_storageEngine, _searchIndex);

    // Set up the async replication engine and enable checksum tables when requested
    try {
      // A replication engine is built only when replication is on and a channel is set; otherwise
      // the else branch creates the proxy.
      if(config.getReplication() && config.getReplicationChannel()!=null) {
        ReplicationStatMonitor replicationStatMonitor =
            new ReplicationStatMonitor("Replication", config.getMonitoringWindowSize());
        // Channel names are compared exactly and are case-sensitive: "DATABUS" builds the Databus
        // engine from the stored client and consumer configs, and "MYSQL" builds the MySQL engine
        // with the administrator.
        if(config.getReplicationChannel().equals("DATABUS")) {
          _asyncReplicationEngine =
            new AsynchronousReplicationEngineDbus(
                 _storageNodeStaticConfig.getDatabusClient(),
                 _storageNodeStaticConfig.getDatabusConsumer(),
                 _localSchemaManager, replicationStatMonitor,
                 config.getReplication(), _clusterManagerAdmin, _clusterManagerAdmin);
        } else if(config.getReplicationChannel().equals("MYSQL")) {
          _asyncReplicationEngine =
              new AsynchronousReplicationEngineMySQL(replicationStatMonitor,
                                                     config.getReplication(),
                                                     _clusterManagerAdmin,
                                                     _clusterManagerAdmin,
                                                     _indexedStoreAdministrator);
        }
        // Checksum tables are auto-created only when consistency checking is enabled and the
        // engine reports Espresso checksum support; both branches apply the same rule.
        if(config.isEnableDataConsistencyCheck() && _storageEngine.isEspressoChecksumSupported()) {
          LOG.info("Enabling checksum generation and auto-creation of checksum tables");
          _indexedStoreAdministrator.setAutoCreateChecksumTable(true);
        }
      } else {
        if(config.isEnableDataConsistencyCheck() && _storageEngine.isEspressoChecksumSupported()) {
          LOG.info("Enabling checksum generation and auto-creation of checksum tables");
          _indexedStoreAdministrator.setAutoCreateChecksumTable(true);
        }
        // Without replication the field is filled by AsyncReplicationEngineProxy.newInstance with
        // a null target and the cluster admin, so the later setRequestProcessor call has an object
        // to work on.
        _asyncReplicationEngine = AsyncReplicationEngineProxy.newInstance(null, _clusterManagerAdmin);
      }
    } catch (Exception e) {
      // Any failure while building the replication engine is wrapped and aborts construction.
      throw new AsynchronousReplicationEngineException("AsyncEngine initialization Failed", e);
    }

    _clusterNodeId = config.getClusterNodeId();

    // One queue manager is shared by the schema manager (unless NFS backups), the backup and
    // restore engine, and the checksum scheduler.
    SchedulerQueueManager queueManager = new SchedulerQueueManager(_clusterManagerAdmin);

    // With NFS backups the schema manager gets null instead of the queue manager.
    _snSchemaManager = new StorageNodeSchemaManager(_localSchemaManager, _clusterManagerAdmin, _clusterManagerAdmin, config.getNfsBackups() ? null : queueManager);

    // When backup and restore is on, its primary and index restorers are registered with the
    // cluster admin.
    if(config.isBackupRestoreEnabled()) {
      _backupRestoreEngine = new BackupRestoreEngine(_container.getContainerStaticConfig(),
                                                    config, _storageEngine, _searchIndex,
                                                    queueManager, _clusterManagerAdmin,
                                                    _clusterManagerAdmin);
      List<RestoreTask> restoreTask = new ArrayList<RestoreTask>();
      restoreTask.add(_backupRestoreEngine.getPartitionRestorer());
      restoreTask.add(_backupRestoreEngine.getPartitionIndexRestorer());
      _clusterManagerAdmin.registerPartitionRestorers(restoreTask);
    } else {
      // When backup and restore is off, a NullBackupRestoreEngine fills the field, so the admin
      // processor registrations below still get an engine to call.
      _backupRestoreEngine = new NullBackupRestoreEngine();
    }
    // Start the checksum generator only when checksum tables are auto-created
    if(_indexedStoreAdministrator.isAutoCreateChecksumTable()) {
      startMySqlChecksumGenerator(config, queueManager);
    }

    // True only when replication is on, a channel is set, and the channel is "MYSQL"; for example,
    // replication on with channel "DATABUS" gives false.
    _registerMySQLHandler = config.getReplication() && config.getReplicationChannel()!=null && config.getReplicationChannel().equals("MYSQL") ? true : false;
    if(_registerMySQLHandler) {
      startMySQLReplicationValidationHandler(config);
    }
    
    // The fault injection message handler is registered only when the config flag was set on the
    // StaticConfig before this node was constructed.
    if(config.isFaultInjectionEnabled()) {
      _clusterManagerAdmin.registerMessageHandler(FaultInjectionMessageHandlerFactory.MSG_TYPE, new FaultInjectionMessageHandlerFactory(this));
    }
    // Bulk load and schema operation handlers are always registered, and each receives this node.
    _clusterManagerAdmin.registerMessageHandler(BulkLoadMessageHandlerFactory.MSG_TYPE, new BulkLoadMessageHandlerFactory(this));
    // The schema operation handler's timeout comes from the cluster admin.
    _clusterManagerAdmin.registerMessageHandler(SchemaOperationMessageHandlerFactory.MSG_TYPE, 
                                                new SchemaOperationMessageHandlerFactory(this, _clusterManagerAdmin.getSchemaMessageTimeoutMillis()));
    
    // Construct EspressoLocalRequestProcessor
    boolean syncIndexWrites = config.isSyncIndexWrites();
    // The processor is built late because it needs the local store, search index, schema manager,
    // cluster admin and DR monitor. It takes the same sync and transactional write flags that
    // build() checked for conflicts.
    _requestProcessor = new EspressoLocalRequestProcessor(null,
                                                    _localIndexedStore,
                                                    config.getReplication(),
                                                    _searchIndex,
                                                    _snSchemaManager,
                                                    _clusterManagerAdmin,
                                                    syncIndexWrites,
                                                    txnIndexWrites,
                                                    config.getQueryBudgetMs(),
                                                    _clusterManagerAdmin,
                                                    _dRReplicationMonitor);

    // This must come after the request processor exists; the replication engine has no processor
    // until this call.
    _asyncReplicationEngine.setRequestProcessor(_requestProcessor);

    // The HTTP data pipeline feeds REST stats and exposes the processor registry that "espresso"
    // is registered into below.
    StorageNodePipelineFactory dataPipelineFactory =
        new StorageNodePipelineFactory(_container, _restStatsMonitor, _localSchemaManager, _clusterManagerAdmin);
    _container.setHttpDataPipelineFactory(dataPipelineFactory);

    // Set the custom pipeline factory for TCP requests.
    StorageNodeTcpPipelineFactory tcpDataPipelineFactory =
        new StorageNodeTcpPipelineFactory(_requestProcessor, _container);
    // TCP requests go straight to the shared request processor through their own pipeline factory.
    _container.setTcpDataPipelineFactory(tcpDataPipelineFactory);

    /* Setting up the Mgmt Pipeline */
    BackupPathResolver[] resolvers;
    // With NFS backups the management pipeline gets an empty resolver array; otherwise it gets the
    // primary and index backup path resolvers, in that order.
    if(config.getNfsBackups()) {
      resolvers = new BackupPathResolver[0];
    } else {
      resolvers = new BackupPathResolver[] {
          _backupRestoreEngine.getPrimaryBackupPathResolver(),
          _backupRestoreEngine.getIndexBackupPathResolver()
      };
    }
    // The management pipeline receives the chosen resolvers and the container's Netty execution
    // handler.
    _container.setMgmtPipelineFactory(new HttpTaskPipelineFactory(_container, resolvers, _container.getNettyExecHandler()));

    // Setup DefaultEspressoTask handlers
    _container.setupAdminCommandHandlers();
    // Data requests are routed by processor name; registering "espresso" connects the HTTP
    // pipeline to the shared request processor.
    RequestProcessorRegistry<DefaultEspressoTask> processorRegistry = dataPipelineFactory.getProcessorRegistry();
    try {
      processorRegistry.register("espresso", _requestProcessor);
    } catch (Exception e) {
      throw new InvalidConfigException("Data Command registration failed:", e);
    }

    // The admin commands map names to processors. backupNext, backupNow and restore share the
    // primary backup scheduler and restorer. The three index variants share the index scheduler
    // and restorer.
    try {
      // Register the task processors
      _container.registerAdminTaskProcessor("dropDatabase",
                                            new DropDatabaseProcessor(_indexedStoreAdministrator, null, _clusterManagerAdmin));
      _container.registerAdminTaskProcessor("addDatabase",
                                            new AddDatabaseProcessor(_indexedStoreAdministrator, null));
      _container.registerAdminTaskProcessor("partitionstate",
                                            new PartitionStateProcessor(_clusterManagerAdmin, null));
      _container.registerAdminTaskProcessor("maxscn",
                                            new HighWatermarkProcessor(_indexedStoreAdministrator, null));
      _container.registerAdminTaskProcessor("DbusCmd4Test",
                                            new DatabusConsumerControllerProcessor(_asyncReplicationEngine, null));
      _container.registerAdminTaskProcessor("backupNext",
                                            new BackupRestoreTriggerProcessor(_backupRestoreEngine.getBackupScheduler(),
                                                                              _backupRestoreEngine.getPartitionRestorer(), null));
      _container.registerAdminTaskProcessor("backupNow",
                                            new BackupRestoreTriggerProcessor(_backupRestoreEngine.getBackupScheduler(),
                                                                              _backupRestoreEngine.getPartitionRestorer(), null));
      _container.registerAdminTaskProcessor("restore",
                                            new BackupRestoreTriggerProcessor(_backupRestoreEngine.getBackupScheduler(),
                                                                              _backupRestoreEngine.getPartitionRestorer(), null));
      _container.registerAdminTaskProcessor("backupIndexNext",
                                            new BackupRestoreTriggerProcessor(_backupRestoreEngine.getBackupIndexScheduler(),
                                                                              _backupRestoreEngine.getPartitionIndexRestorer(), null));
      _container.registerAdminTaskProcessor("backupIndexNow",
                                            new BackupRestoreTriggerProcessor(_backupRestoreEngine.getBackupIndexScheduler(),
                                                                              _backupRestoreEngine.getPartitionIndexRestorer(), null));
      _container.registerAdminTaskProcessor("restoreIndex",
                                            new BackupRestoreTriggerProcessor(_backupRestoreEngine.getBackupIndexScheduler(),
                                                                              _backupRestoreEngine.getPartitionIndexRestorer(), null));
      // sendFile2 serves the primary and index backup paths, plus the NFS root path only when NFS
      // backups are on (null otherwise).
      _container.registerAdminTaskProcessor("sendFile2",
                                            new HttpFileServerHandler(config.getBackupTask().getBackupPath(),
                                                                      config.getBackupIndexTask().getBackupPath(),
                                                                      config.getNfsBackups() ?
                                                                          config.getNfsConfig().getNfsRootPath() : null));
      // schedulerState and backupUri are registered only when backup and restore is enabled.
      if(config.isBackupRestoreEnabled()) {
        // The inspector covers six scheduler engines: primary and index archive, index and primary
        // backup, and primary and index restore.
        _container.registerAdminTaskProcessor("schedulerState",
                                              new UtilitySchedulerInspector(new SchedulerEngine[] {
                                                                                _backupRestoreEngine.getArchiveEngine(),
                                                                                _backupRestoreEngine.getArchiveIndexEngine(), 
                                                                                _backupRestoreEngine.getBackupIndexScheduler(),
                                                                                _backupRestoreEngine.getBackupScheduler(),
                                                                                _backupRestoreEngine.getPrimaryRestoreEngine(),
                                                                                _backupRestoreEngine.getIndexRestoreEngine()}));
        _container.registerAdminTaskProcessor("backupUri", new BackupFileURIAccessor(_backupRestoreEngine.getUriHandler()));
      }
    }
    catch (Exception e) {
       // A failure registering any admin command aborts construction as InvalidConfigException.
       throw new InvalidConfigException("Admin Command Registration failed:", e);
    }

    // Register Startables and Shutdownables
    _container.registerStartable(_localSchemaManager);
    // Startables are the schema manager, local store, backup engine and, when present, the
    // checksum timer. The cluster admin is registered only for shutdown, because the constructor
    // already started it.
    _container.registerSyncShutdownable(_localSchemaManager);
    _container.registerSyncShutdownable(_restStatsMonitor);
    _container.registerStartable(_localIndexedStore);
    _container.registerSyncShutdownable(_localIndexedStore);
    _container.registerStartable(_backupRestoreEngine);
    _container.registerSyncShutdownable(_backupRestoreEngine);
    _container.registerSyncShutdownable(_consistencyMonitor);
    _container.registerSyncShutdownable(_indexStatsMonitor);
    _container.registerSyncShutdownable(_dRReplicationMonitor);
   
    // The checksum timer is started by the container, unlike the cluster-state timer, which was
    // started during construction.
    if(_checksumTimer != null) {
      _container.registerStartable(_checksumTimer);
      _container.registerSyncShutdownable(_checksumTimer);
      _container.registerSyncShutdownable(_checksumMonitor);
    }
    // The cluster admin is the last shutdownable added.
    _container.registerSyncShutdownable(_clusterManagerAdmin);
   }
  
  /**
   * Builds the checksum monitor, an engine that runs MySqlChecksumGenerator, and a timer from the
   * generator's timer config. It attaches a JMX reporter with an empty tag filter, registers the
   * engine with the queue manager and a checksum message handler, and gives the engine's notifier
   * to the storage engine. The last step casts _storageEngine to MySqlStorageEngine, so a
   * different engine type throws ClassCastException there. The timer is only created here; the
   * container starts it.
   */
  private void startMySqlChecksumGenerator(StaticConfig config, SchedulerQueueManager queueManager) throws QuartzTimerException, EspressoException {
    _checksumMonitor = new StatsNotifier<ChecksumStatsCollector>("ChecksumMonitor",
                                                                 new CollectorRegistry<ChecksumStatsCollector>(ChecksumStatsCollector.class,
                                                                 new Object[]{new Integer(config.getMonitoringWindowSize())}));
    _checksumEngine = new EspressoSchedulingEngine<ChecksumStatsCollector>(SchedulerType.ChecksumGenerator,
                                                                           config.getTaskConfigPolicy(),
                                                                           _checksumMonitor,
                                                                           new MySqlChecksumGenerator(config.getMySqlChecksumGenerator(),
                                                                                                      _storageEngine,
                                                                                                      _localSchemaManager,
                                                                                                      _clusterManagerAdmin));
    _checksumTimer = new QuartzTimer(_checksumEngine, config.getMySqlChecksumGeneratorTimer());
    JmxReporter<ChecksumStatsCollector> checksumJmxReporter = new JmxReporter<ChecksumStatsCollector>("EspressoStorageNode_Checksum_Stats");
    checksumJmxReporter.addTagFilter(CollectorTagFilter.fromString(""));
    _checksumMonitor.getMonitors().addListener(checksumJmxReporter);
    queueManager.registerScheduler(_checksumEngine);
    _clusterManagerAdmin.registerMessageHandler(MySqlChecksumMessageHandlerFactory.MSG_TYPE, new MySqlChecksumMessageHandlerFactory(_checksumEngine));
    ((MySqlStorageEngine)_storageEngine).setChecksumStatsNotifier(_checksumMonitor);
  }
  
  /**
   * Builds the cluster-state monitor and an engine running MySQLReplicationValidationHandler. It
   * schedules a single job for partition 0 of a Partition named after this instance, starts a
   * Quartz timer, and attaches a JMX reporter with an empty tag filter.
   */
  private void startMySQLReplicationValidationHandler(StaticConfig config) throws UtilityTaskException, UtilitySchedulerException, QuartzTimerException, InvalidConfigException, Exception {
    _clusterStateMonitor = new StatsNotifier<ClusterStateMonitor>("ClusterStateMonitor",
                                                                  new CollectorRegistry<ClusterStateMonitor>(ClusterStateMonitor.class,
                                                                  new Object[]{new Integer(config.getMonitoringWindowSize())}));
    _clusterStateCheckingEngine = new EspressoSchedulingEngine<ClusterStateMonitor>(SchedulerType.Backup,
                                                                                     config.getTaskConfigPolicy(),
                                                                                     _clusterStateMonitor,
                                                                                     new MySQLReplicationValidationHandler(config.getClusterManagerAdmin(),
                                                                                                                           _clusterManagerAdmin.getInstanceName()));
    _clusterStateCheckingEngine.addJobSchedule(new Partition(_clusterManagerAdmin.getInstanceName(), 0));
    QuartzTimer.Config conf = new QuartzTimer.Config();
    // As a Quartz cron expression this fires at second 0 of every second minute, so the validation
    // runs about every two minutes.
    conf.setJobWindow("0 0/2 * * * ?");
    _clusterStateCheckingTimer = new QuartzTimer(_clusterStateCheckingEngine, conf.build());
    // The timer starts during construction, so validation can run before start() is called.
    _clusterStateCheckingTimer.start();
    JmxReporter<ClusterStateMonitor> clusterStateJmxReporter = new JmxReporter<ClusterStateMonitor>("EspressoStorageNode_ClusterStateStats");
    clusterStateJmxReporter.addTagFilter(CollectorTagFilter.fromString(""));
    _clusterStateMonitor.getMonitors().addListener(clusterStateJmxReporter);
  }

  public StaticConfig getStorageNodeStaticConfig()
  {
    return _storageNodeStaticConfig;
  }

  /**
   * Mastered partitions are handed off through the cluster admin and request processor handlers
   * first; only then does the container begin an asynchronous stop. The method returns without
   * waiting, so call waitForShutdown to block.
   */
  public void shutdown() {
    List<PartitionShutdownHandler> shutdownHandlers = new ArrayList<PartitionShutdownHandler>();
    shutdownHandlers.add(_clusterManagerAdmin);
    shutdownHandlers.add(_requestProcessor);
    
    new MasteredPartitionsShutdownHandler().shutdownMasteredPartitions(shutdownHandlers, _clusterManagerAdmin);
    _container.shutdownAsynchronously();
  }

  /**
   * Blocks until the container has fully stopped.
   */
  public void waitForShutdown() throws InterruptedException, IllegalStateException {
    _container.waitForShutdown();
  }

  /**
   * Same as waitForShutdown but bounded by the given limit; throws TimeoutException if the
   * container has not stopped by then.
   */
  public void waitForShutdown(long arg0) throws InterruptedException,
                                                IllegalStateException,
                                                TimeoutException {
    _container.waitForShutdown(arg0);
  }

  /**
   * Runs the container startables synchronously, then announces startup to the cluster, then
   * attaches health reporters. Stats begin flowing to Helix only after this call.
   */
  @Override
  public void start() throws Exception {
    _container.startSynchronously();
    _clusterManagerAdmin.notifyHelixStorageNodeStartup();
    // add stats collector to helix
    addHelixStatsCollector();
  }
  
  /**
   * Reads a comma-separated "tables" entry from the manifest. For each table it loads the primary
   * data and then, if "<table>.index.type" exists, the secondary index, recording SUCCESS or ERROR
   * for each part. A missing "<table>.primary.type" throws and stops the remaining tables.
   * Failures inside either import are caught and recorded instead. If "tables" is absent or not a
   * String, nothing happens. Example: tables="a,b" runs table a fully and writes its status before
   * starting b.
   */
  public void bulkImport(Partition partition, Properties manifest, FileFetcher ff, String stageDirPath)
    throws Exception
  {
    Object o = manifest.get("tables");
    String[] tables;
    if (o instanceof String) {
      // Names are split on commas without trimming, so "a, b" yields the table name " b", whose
      // keys begin with a space.
      if((tables = ((String)manifest.get("tables")).split(","))!=null) {
      for(int i=0; i<tables.length; i++) {
        String tName = tables[i];
        String tType = (String)manifest.get(tName + ".primary.type");
        if(tType==null)
          throw new EspressoException("Storage type for table "
              + tName +
              " not specified in manifest. Aborting bulk import.");
        // Holds at most two entries, "primary" and "secondary"; "secondary" is missing when the
        // table has no index type.
        HashMap<String,String> lastDebrief = new HashMap<String,String>();
        try {
          LOG.info("starting bulkImportPrimary()  for " +  partition);
          bulkImportPrimary(partition, manifest, tName, tType, ff, stageDirPath);
          lastDebrief.put("primary", "SUCCESS");
          LOG.info("bulkImportPrimary() finished for " +  partition);
        } catch (Exception e) {
          LOG.error("bulkImportPrimary() failed for " +  partition, e);
          lastDebrief.put("primary", "ERROR: " + e.toString());
        }
        String iType = (String)manifest.get(tName + ".index.type");
        if (iType!=null) {
          try {
            LOG.info("starting bulkImportSecondary()  for " +  partition);
            bulkImportSecondary(partition, manifest, tName, iType, ff, stageDirPath);
            lastDebrief.put("secondary", "SUCCESS");
            LOG.info("bulkImportSecondary() finished for " +  partition);
          } catch (Exception e) {
            LOG.error("bulkImportSecondary() failed for " +  partition, e);
            String msg = e.toString() + ". Cause:"+ String.valueOf(e.getCause());
             lastDebrief.put("secondary", "ERROR: " + msg);
          }
        }
        // Example: database "db1", partition id 3 and table "t" give the path
        // BulkLoadStatus/db1/3/t.
        String path = String.format("BulkLoadStatus/%s/%s/%s", partition.getDbName(), partition.getPartitionId(),tName);
        ZNRecord successInfo = new ZNRecord(partition.getDbName());
        // The map field key joins the partition's string form and the current millisecond time, so
        // each run's entry gets a distinct key.
        successInfo.setMapField(partition + "_" + System.currentTimeMillis(),lastDebrief);

        ZkHelixPropertyStore<ZNRecord> propertyStore=_clusterManagerAdmin.getClusterManager().getHelixPropertyStore();
        // A fresh record holding only this run's debrief is set persistently at the table's path
        // in the Helix property store.
        propertyStore.set(path, successInfo, AccessOption.PERSISTENT);
      }
      }}

  }
  
  /**
   * Looks up the file location under "<table>.primary.<type>". For example, table "t" with type
   * "x" reads "t.primary.x"; a missing key throws EspressoException. The file is fetched into a
   * temp file in the stage directory, the table schema is looked up, and the administrator imports
   * the file. File.createTempFile needs a prefix of at least three characters, so a table name
   * shorter than that throws IllegalArgumentException.
   */
  private void bulkImportPrimary(Partition partition, Properties manifest, String tName, String tType,
                                 FileFetcher ff, String stageDirPath)
          throws Exception
    {
      String tLocation = (String)manifest.get(tName + ".primary." + tType);
      if(tLocation==null)
        throw new EspressoException("Location of bulk file for table "
            + tName +
            " not specified in manifest. Aborting bulk import.");

          File dstFile = null;
          try {
            dstFile =
                File.createTempFile(tName, "primary.tmp", new File(
                    stageDirPath));
            ff.fetch(tLocation, dstFile.getAbsolutePath());
            TableSchema ts =
                _localSchemaManager.getTableSchema(partition.getDbName(), tName);
          _indexedStoreAdministrator.bulkImport(dstFile.getAbsolutePath(),partition, ts);
          } finally {
          // The temp file is deleted whether the import succeeds or fails; delete errors are
          // ignored so they cannot hide the import result.
          if (dstFile != null)
            try {
              dstFile.delete();
            } catch (Exception e) {
            }
    } 
  }
  
  /**
   * Reads the index file location from "<table>.index.<indexType>" and throws if it is missing. It
   * then fetches the file into a temp file in the stage directory and imports it into the search
   * index at PartitionKey granularity. The temp file is always deleted, and the same
   * three-character prefix rule for the table name applies.
   */
  private void bulkImportSecondary(Partition partition, Properties manifest, String tName,String iType,
                                   FileFetcher ff, String stageDirPath)
          throws Exception
    {

      String iLocation = (String)manifest.get(tName + ".index." + iType);
      if(iLocation==null)
          throw new EspressoException("Index type but not location specified for table "
              + tName +
              ". Aborting bulk import.");

          File indexFile = null;
          try {
            indexFile =
                File.createTempFile(tName, "secondary.tmp", new File(stageDirPath));
            ff.fetch(iLocation, indexFile.getAbsolutePath());
            getSearchIndex().bulkImport(indexFile.getAbsolutePath(),
                                        partition, tName,
                                        IndexGranularity.Type.PartitionKey);
          } finally {
          if (indexFile != null)
            try {
              indexFile.delete();
            } catch (Exception e) {
            }
    } 
  }

  /**
   * Attaches reporters to the stats notifiers. REST and consistency stats get Helix reporters, and
   * consistency and replication stats also get JMX reporters. Replication reporters are added only
   * when the replication engine exposes a stats monitor. The Helix reporters join the health
   * collector only in DYNAMIC mode when a collector exists. Called from start(), after the
   * container is running.
   */
  private void addHelixStatsCollector()
  {
    // Rest Query Statistics for Helix collector
    HelixHealthcheckInfoReporter<StorageNodeMonitor> restHelixHealthcheckReporter =
        new HelixHealthcheckInfoReporter<StorageNodeMonitor>("RestQueryStats");
    // REST stats are reported per database and per database with request type.
    restHelixHealthcheckReporter.getHealthcheckReporter().addTagFilter(CollectorTagFilter.fromString("DBName=*"));
    restHelixHealthcheckReporter.getHealthcheckReporter().addTagFilter(CollectorTagFilter.fromString("DBName=*;RequestType=*"));
    _restStatsMonitor.getMonitors().addListener(restHelixHealthcheckReporter.getHealthcheckReporter());
    // The health collector can be null; the DYNAMIC-mode block below checks for that before using
    // it.
    ParticipantHealthReportCollector healthCollector =
        _clusterManagerAdmin.getClusterManager().getHealthReportCollector();

    // Consistency Statistics for Helix collector
    HelixHealthcheckInfoReporter<StorageNodeConsistencyMonitor> consistencyHelixHealthcheckReporter =
        new HelixHealthcheckInfoReporter<StorageNodeConsistencyMonitor>("ConsistencyStats");
    consistencyHelixHealthcheckReporter.getHealthcheckReporter().addTagFilter(CollectorTagFilter.fromString("DBName=*"));
    consistencyHelixHealthcheckReporter.getHealthcheckReporter().addTagFilter(CollectorTagFilter.fromString("DBName=*;PartitionName=*"));
    _consistencyMonitor.getMonitors().addListener(consistencyHelixHealthcheckReporter.getHealthcheckReporter());
    JmxReporter<StorageNodeConsistencyMonitor> consistencyJmxReporter =
        new JmxReporter<StorageNodeConsistencyMonitor>("EspressoStorageNode_ConsistencyStats");
    consistencyJmxReporter.addTagFilter(CollectorTagFilter.fromString("DBName=*"));
    consistencyJmxReporter.addTagFilter(CollectorTagFilter.fromString("DBName=*;PartitionName=*"));
    _consistencyMonitor.getMonitors().addListener(consistencyJmxReporter);

    // Replication Statistics for Helix collector
    HelixHealthcheckInfoReporter<StorageNodeReplicationMonitor> replicationHelixHealthcheckReporter =
        null;
    
    // Replication reporters depend on the engine returning a non-null stats monitor.
    if (getReplicationStatsMonitor() != null) {
      replicationHelixHealthcheckReporter = new HelixHealthcheckInfoReporter<StorageNodeReplicationMonitor>("ReplicationStats");
      replicationHelixHealthcheckReporter.getHealthcheckReporter().addTagFilter(CollectorTagFilter.fromString("DBName=*"));
      replicationHelixHealthcheckReporter.getHealthcheckReporter().addTagFilter(CollectorTagFilter.fromString("RequestType=*"));
      getReplicationStatsMonitor().getMonitors().addListener(replicationHelixHealthcheckReporter.getHealthcheckReporter());
      // The replication Helix reporter is added to the cluster's health report collector here,
      // regardless of mode.
      getClusterManagerAdmin().getClusterManager().getHealthReportCollector().addHealthReportProvider(replicationHelixHealthcheckReporter);

      JmxReporter<StorageNodeReplicationMonitor> replicationJmxReporter =
          new JmxReporter<StorageNodeReplicationMonitor>("EspressoStorageNode_Replication_Stats");
      replicationJmxReporter.addTagFilter(CollectorTagFilter.fromString(""));
      replicationJmxReporter.addTagFilter(CollectorTagFilter.fromString("RequestType=*"));
      getReplicationStatsMonitor().getMonitors().addListener(replicationJmxReporter);
    }
    // Add each type of stats to the dynamic mode
    if (_clusterManagerAdmin.getMode().equals(ClusterManagerAdmin.Mode.DYNAMIC) && healthCollector != null) {
      healthCollector.addHealthReportProvider(restHelixHealthcheckReporter);
      healthCollector.addHealthReportProvider(consistencyHelixHealthcheckReporter);
      if(replicationHelixHealthcheckReporter!=null)
        healthCollector.addHealthReportProvider(replicationHelixHealthcheckReporter);
      // The cluster-state reporter is added only when the MySQL validation handler was started,
      // since _clusterStateMonitor is null otherwise.
      if(_registerMySQLHandler) {
        // Cluster state stats
        HelixHealthcheckInfoReporter<ClusterStateMonitor> clusterStateHelixHealthcheckReporter =
            new HelixHealthcheckInfoReporter<ClusterStateMonitor>("ClusterStateStats");
        clusterStateHelixHealthcheckReporter.getHealthcheckReporter().addTagFilter(CollectorTagFilter.fromString(""));
        _clusterStateMonitor.getMonitors().addListener(clusterStateHelixHealthcheckReporter.getHealthcheckReporter());
        healthCollector.addHealthReportProvider(clusterStateHelixHealthcheckReporter);
      }
      // Add partition SCN stats to health checks
      healthCollector.addHealthReportProvider(new PartitionSCNReportProvider(_clusterManagerAdmin, _clusterManagerAdmin));
    }
  }


  /**
   * Immutable snapshot produced by Config.build(), except for the fault injection flag, which
   * keeps a setter.
   */
  public static class StaticConfig {
    private final String _name;
    private final EspressoServerContainer.StaticConfig _containerConfig;
    private final LocalIndexedStoreImpl.StaticConfig _localIndexedStore;
    private final int _clusterNodeId;
    private final ClusterManagerAdmin.StaticConfig _clusterManagerAdmin;
    private final MySqlChecksumGenerator.StaticConfig _mySqlChecksumGenerator;
    private final SchemaRegistry.StaticConfig _schemaRegistry;
    private final DatabusHttpV3ClientImpl.StaticConfigBuilder _databusClient;
    private final EspressoDatabusStreamConsumer.StaticConfig _databusConsumer;
    private final int _monitoringWindowSize;
    private final boolean _replication;
    private final String _replicationChannel;
    private final boolean _replicationToMaster;
    private final int _queryBudgetMs;
    private final String _searchIndexClass;
    private final TaskConfigPolicy.StaticConfig _TaskConfigPolicy;
    
    //BackupRestore
    private final TaskConfigPolicy.StaticConfig _backupTaskConfigPolicy;
    private final TaskConfigPolicy.StaticConfig _archiveTaskConfigPolicy;
    private final TaskConfigPolicy.StaticConfig _restoreTaskConfigPolicy;
    private final QuartzTimer.StaticConfig _backupTimer;
    private final QuartzTimer.StaticConfig _mySqlChecksumGeneratorTimer;
    private final QuartzTimer.StaticConfig _indexBackupTimer;
    private final BackupFileURIHandlerImpl.StaticConfig _backupURIHandler;
    private final boolean _backupRestore;
    private final BackupTask.StaticConfig _backupTask;
    private final BackupTask.StaticConfig _backupIndexTask;
    private final MySqlBackupRestorable.StaticConfig _primaryMySQLBackupRestore;
    private final RestoreTask.StaticConfig _partitionRestorer;
    private final RestoreTask.StaticConfig _partitionIndexRestorer;

    // Fault injection control flag.
    private boolean isFaultInjectionEnabled = false;

    private final ArchiveHandler.StaticConfig _archiveHandler;
    private final ArchiveHandler.StaticConfig _archiveIndexHandler;
    private final QuartzTimer.StaticConfig _archiveTimer;
    private final QuartzTimer.StaticConfig _archiveIndexTimer;
    // Controls whether the index write is synchronous or not.
    private final boolean _syncIndexWrites;
    // Controls whether index writes is transactional or not.
    private final boolean _txnIndexWrites;
    private final boolean _enableDataConsistencyCheck;

    /**
     * Read back through getNumCompressionThreads; the StorageNode constructor does not read it.
     */
    private final int _numCompressionThreads;

    // Do we move backups over nfs?
    private final boolean _nfsBackups;
    /**
     * Used by the sendFile2 handler for its root path, and only when NFS backups are on.
     */
    private final NFSStreamer.StaticConfig _nfsConfig;


    /**
     * Assigns fields only and performs no checks. Note the order: the restore policy parameter
     * comes before the backup and archive ones, and build() passes them in that same order, so a
     * new parameter must line up with the build() call.
     */
    public StaticConfig(String name,
                          EspressoServerContainer.StaticConfig containerConfig,
                          LocalIndexedStoreImpl.StaticConfig localIndexedStore,
                          int clusterNodeId,
                          ClusterManagerAdmin.StaticConfig clusterManagerAdmin,
                          MySqlChecksumGenerator.StaticConfig mySqlChecksumGenerator,
                          SchemaRegistry.StaticConfig schemaRegistry,
                          int queryBudgetMs,
                          DatabusHttpV3ClientImpl.StaticConfigBuilder databusClient,
                          EspressoDatabusStreamConsumer.StaticConfig databusConsumer,
                          int monitoringWindowSize,
                          boolean replication,
                          String replicationChannel,
                          boolean replicationToMaster,
                          TaskConfigPolicy.StaticConfig TaskConfigPolicy,
                          TaskConfigPolicy.StaticConfig restoreTaskConfigPolicy,
                          TaskConfigPolicy.StaticConfig backupTaskConfigPolicy,
                          TaskConfigPolicy.StaticConfig archiveTaskConfigPolicy,
                          QuartzTimer.StaticConfig backupTimerConfig,
                          QuartzTimer.StaticConfig mySqlChecksumGeneratorTimerConfig,
                          QuartzTimer.StaticConfig indexBackupTimerConfig,
                          BackupFileURIHandlerImpl.StaticConfig backupURIHandler,
                          boolean isBackupRestoreEnabled,
                          BackupTask.StaticConfig backupTask,
                          BackupTask.StaticConfig backupIndexTask,
                          MySqlBackupRestorable.StaticConfig primaryMySQLBackupRestore,
                          RestoreTask.StaticConfig partitionRestorer,
                          RestoreTask.StaticConfig partitionIndexRestorer,
                          ArchiveHandler.StaticConfig archiveHandler,
                          ArchiveHandler.StaticConfig archiveIndexHandler,
                          QuartzTimer.StaticConfig archiveTimer,
                          QuartzTimer.StaticConfig archiveIndexTimer,
                          String searchIndexClass,
                          boolean syncIndexWrites,
                          boolean txnIndexWrites,
                          boolean enableDataConsistencyCheck,
                          int numCompressionThreads,
                          boolean nfsBackups,
                          NFSStreamer.StaticConfig nfsConfig) throws InvalidConfigException {
            _name = name;
            _replication = replication;
            _replicationChannel = replicationChannel;
            _replicationToMaster = replicationToMaster;
            _containerConfig = containerConfig;
            _localIndexedStore = localIndexedStore;
            _clusterNodeId = clusterNodeId;
            _clusterManagerAdmin = clusterManagerAdmin;
            _mySqlChecksumGenerator = mySqlChecksumGenerator;
            _schemaRegistry = schemaRegistry;
            _databusClient = databusClient;
            _databusConsumer = databusConsumer;
            _monitoringWindowSize = monitoringWindowSize;
            _queryBudgetMs = queryBudgetMs;
            _searchIndexClass = searchIndexClass;
            _TaskConfigPolicy = TaskConfigPolicy;
            _backupTaskConfigPolicy = backupTaskConfigPolicy;
            _archiveTaskConfigPolicy = archiveTaskConfigPolicy;
            _restoreTaskConfigPolicy = restoreTaskConfigPolicy;
            _backupTimer = backupTimerConfig;
            _mySqlChecksumGeneratorTimer = mySqlChecksumGeneratorTimerConfig;
            _indexBackupTimer = indexBackupTimerConfig;
            _backupURIHandler = backupURIHandler;
            _backupRestore=isBackupRestoreEnabled;
            _backupTask=backupTask;
            _backupIndexTask = backupIndexTask;
            _primaryMySQLBackupRestore=primaryMySQLBackupRestore;
            _partitionRestorer=partitionRestorer;
            _partitionIndexRestorer = partitionIndexRestorer;
            _archiveTimer = archiveTimer;
            _archiveIndexTimer = archiveIndexTimer;
            _archiveHandler = archiveHandler;
            _archiveIndexHandler = archiveIndexHandler;
            _syncIndexWrites = syncIndexWrites;
            _txnIndexWrites = txnIndexWrites;
            _enableDataConsistencyCheck = enableDataConsistencyCheck;
            _numCompressionThreads = numCompressionThreads;
            _nfsBackups = nfsBackups;
            _nfsConfig = nfsConfig;
    }

    /**
     * Returns the node name set in the builder, "espresso-storage-node" by default.
     */
    public String getName()
    {
      return _name;
    }

    public String getReplicationChannel()
    {
      return _replicationChannel;
    }

    public ClusterManagerAdmin.StaticConfig getClusterManagerAdmin()
    {
      return _clusterManagerAdmin;
    }
    
    public MySqlChecksumGenerator.StaticConfig getMySqlChecksumGenerator() {
      return _mySqlChecksumGenerator;
    }

    public EspressoServerContainer.StaticConfig getContainer()
    {
      return _containerConfig;
    }
    
    public LocalIndexedStoreImpl.StaticConfig getLocalIndexedStore()
    {
      return _localIndexedStore;
    }
    
    public int getClusterNodeId()
    {
      return _clusterNodeId;
    }

    public SchemaRegistry.StaticConfig getSchemaRegistry()
    {
      return _schemaRegistry;
    }

    public int getQueryBudgetMs()
    {
      return _queryBudgetMs;
    }

    public DatabusHttpV3ClientImpl.StaticConfigBuilder getDatabusClient()
    {
      return _databusClient;
    }

    public EspressoDatabusStreamConsumer.StaticConfig getDatabusConsumer()
    {
      return _databusConsumer;
    }

    public int getMonitoringWindowSize()
    {
      return _monitoringWindowSize;
    }
    
    public boolean getReplication() {
      return _replication;
    }
    
    public boolean getReplicationToMaster() {
      return _replicationToMaster;
    }

    public TaskConfigPolicy.StaticConfig getTaskConfigPolicy() {
      return _TaskConfigPolicy;
    }

    public TaskConfigPolicy.StaticConfig getRestoreTaskConfigPolicy()
    {
      return _restoreTaskConfigPolicy;
    }

    public TaskConfigPolicy.StaticConfig getBackupTaskConfigPolicy()
    {
      return _backupTaskConfigPolicy;
    }

    public TaskConfigPolicy.StaticConfig getArchiveTaskConfigPolicy()
    {
      return _archiveTaskConfigPolicy;
    }

    public QuartzTimer.StaticConfig getBackupTimer() {
      return _backupTimer;
    }
    
    public QuartzTimer.StaticConfig getIndexBackupTimer() {
      return _indexBackupTimer;
    }
    
    public QuartzTimer.StaticConfig getMySqlChecksumGeneratorTimer() {
      return _mySqlChecksumGeneratorTimer;
    }
    
    public BackupFileURIHandlerImpl.StaticConfig getBackupURIHandler() {
      return _backupURIHandler;
    }

    public boolean isBackupRestoreEnabled() {
      return _backupRestore;
    }

    public BackupTask.StaticConfig getBackupTask() {
      return _backupTask;
    }

    public BackupTask.StaticConfig getBackupIndexTask() {
      return _backupIndexTask;
    }

    public MySqlBackupRestorable.StaticConfig getPrimaryMySQLBackupRestore() {
      return _primaryMySQLBackupRestore;
    }

    public RestoreTask.StaticConfig getPartitionRestorer() {
      return _partitionRestorer;
    }

    public RestoreTask.StaticConfig getPartitionIndexRestorer() {
      return _partitionIndexRestorer;
    }

    public boolean isFaultInjectionEnabled() {
      return isFaultInjectionEnabled;
    }

    public void setFaultInjectionEnabled(boolean isEnabled) {
      isFaultInjectionEnabled = isEnabled;
    }

    public QuartzTimer.StaticConfig getArchiveTimer() {
      return _archiveTimer;
    }

    public QuartzTimer.StaticConfig getArchiveIndexTimer() {
      return _archiveIndexTimer;
    }

    public ArchiveHandler.StaticConfig getArchiveHandler() {
      return _archiveHandler;
    }

    public ArchiveHandler.StaticConfig getArchiveIndexHandler() {
      return _archiveIndexHandler;
    }

    public String getSearchIndexClass() {
      return _searchIndexClass;
    }

    public boolean isSyncIndexWrites() {
      return _syncIndexWrites;
    }

    public boolean isTxnIndexWrites() {
      return _txnIndexWrites;
    }

    public boolean isEnableDataConsistencyCheck() 
    {
      return _enableDataConsistencyCheck;
    }

    public int getNumCompressionThreads() {
      return _numCompressionThreads;
    }

    public boolean getNfsBackups() { return _nfsBackups; }
    
    public NFSStreamer.StaticConfig getNfsConfig() { return _nfsConfig; }
  }
  
  /**
   * Mutable builder with defaults set in its constructor; build() checks the combinations that
   * conflict and creates the immutable StaticConfig.
   */
  public static class Config implements ConfigBuilder<StaticConfig> {
    /**
     * Prefix for runtime properties; setContainer and main both use it, so properties are read
     * under "espresso.storageNode.".
     */
    private static final String CONTAINER_RUNTIME_CONFIG_PREFIX = "espresso.storageNode.";
    private static int DEFAULT_CLUSTER_NODE_ID = 1;
    /**
     * Default monitoring window size, copied into _monitoringWindowSize by the constructor.
     */
    private static final int DEFAULT_WINDOW_SIZE = 2000;

    /**
     * Static, so setQueryBudgetMs on any Config changes the value every Config instance builds
     * with.
     */
    private static int _queryBudgetMs = 100;
    private String _name;
    private EspressoServerContainer.Config _container;
    private LocalIndexedStoreImpl.Config _localIndexedStore;
    private int _clusterNodeId;
    private ClusterManagerAdmin.Config _clusterManagerAdmin;
    private MySqlChecksumGenerator.Config _mySqlChecksumGenerator;
    private SchemaRegistry.Config _schemaRegistry;
    private DatabusHttpV3ClientImpl.StaticConfigBuilder _databusClient;
    private EspressoDatabusStreamConsumer.Config _databusConsumer;
    private int _monitoringWindowSize;
    private boolean _replication;
    private boolean _replicationToMaster = true;
    private QuartzTimer.Config _backupTimer;
    private QuartzTimer.Config _mySqlChecksumGeneratorTimer;
    private QuartzTimer.Config _indexBackupTimer;
    private BackupFileURIHandlerImpl.Config _backupURIHandler;
    private boolean _backupRestore;
    private BackupTask.Config _backupTask;
    private BackupTask.Config _backupIndexTask;
    private MySqlBackupRestorable.Config _primaryMySQLBackupRestore;
    private RestoreTask.Config _partitionRestorer;
    private RestoreTask.Config _partitionIndexRestorer;
    private String _replicationChannel;
    private ArchiveHandler.Config _archiveHandler;
    private ArchiveHandler.Config _archiveIndexHandler;
    private QuartzTimer.Config _archiveTimer;
    private QuartzTimer.Config _archiveIndexTimer;
    /**
     * Default search index class; setSearchIndexClass can name another class.
     */
    private String _searchIndexClass = SearchIndexManager.class.getName();
    /**
     * Defaults are sync writes on and transactional writes off. build() rejects both on, so
     * enabling transactional writes also requires turning sync writes off.
     */
    private boolean _syncIndexWrites = true;
    private boolean _txnIndexWrites = false;
    private TaskConfigPolicy.Config _TaskConfigPolicy;
    private TaskConfigPolicy.Config _backupTaskConfigPolicy;
    private TaskConfigPolicy.Config _archiveTaskConfigPolicy;
    private TaskConfigPolicy.Config _restoreTaskConfigPolicy;


    private int _numCompressionThreads;

    private boolean _nfsBackups;
    private NFSStreamer.Config _nfsConfig;

    private boolean _enableDataConsistencyCheck; 

    /**
     * Fills every nested config with defaults, sets replication off and backup and restore off,
     * makes DATABUS the default channel, and sets up the Databus client builder.
     */
    public Config ()
    {
      _name = "espresso-storage-node";
      _container = new EspressoServerContainer.Config();
      _localIndexedStore = new LocalIndexedStoreImpl.Config();
      _clusterNodeId = DEFAULT_CLUSTER_NODE_ID;
      _clusterManagerAdmin = new ClusterManagerAdmin.Config();
      _mySqlChecksumGenerator = new MySqlChecksumGenerator.Config();
      _schemaRegistry = new SchemaRegistry.Config();
      _TaskConfigPolicy = new TaskConfigPolicy.Config();
      _backupTaskConfigPolicy = new TaskConfigPolicy.Config();
      _archiveTaskConfigPolicy = new TaskConfigPolicy.Config();
      _restoreTaskConfigPolicy = new TaskConfigPolicy.Config();
      _backupURIHandler=new BackupFileURIHandlerImpl.Config();
      _backupTimer = new QuartzTimer.Config();
      _mySqlChecksumGeneratorTimer = new QuartzTimer.Config();
      _indexBackupTimer = new QuartzTimer.Config();
      _replication = false;
      _replicationToMaster = true;
      _backupRestore = false;
      _backupTask = new BackupTask.Config();
      _backupIndexTask = new BackupTask.Config();
      _primaryMySQLBackupRestore = new MySqlBackupRestorable.Config();
      _partitionRestorer = new RestoreTask.Config();
      _partitionIndexRestorer = new RestoreTask.Config();
      _databusConsumer = new EspressoDatabusStreamConsumer.Config();
      _archiveHandler = new ArchiveHandler.Config();
      setArchiveIndexHandler(new ArchiveHandler.Config());
      _archiveIndexHandler = new ArchiveHandler.Config();
      _archiveTimer = new QuartzTimer.Config();
      setArchiveIndexTimer(new QuartzTimer.Config());
      //Default Replication using Databus
      _replicationChannel = "DATABUS";
      _numCompressionThreads = 1;
      _enableDataConsistencyCheck = false;
      _nfsBackups = false;
      // If the NFS config cannot be created, the error is logged and _nfsConfig stays null until
      // setNfsConfig supplies one.
      try {
        _nfsConfig = new NFSStreamer.Config();
      } catch (UnknownHostException e) {
        String message = "Cannot initialize the NFS Streaming Config Object.";
        if(_nfsBackups) {
          throw new RuntimeException(message, e);
        } else {
          LOG.error(message+" Not throwing exception because we are not using NFS Backups", e);
        }
      }

      // Initialize the databus client configs, others are left as default
      try {
        // Databus client defaults: cluster manager enabled and dynamic, and an instance name of
        // "useLocalHostName_" plus the client's HTTP port. Bootstrap is off and dispatcher retries
        // are capped at 1000. Puller retries use an initial sleep of 200, an increment of 0 and a
        // maximum of 200, so every retry waits the same amount.
        _databusClient = new DatabusHttpV3ClientImpl.StaticConfigBuilder();
        _databusClient.getClusterManager().setEnabled(true);
        _databusClient.getClusterManager().setEnableDynamic(true);
        _databusClient.getClusterManager().setInstanceName("useLocalHostName_" + _databusClient.getContainer().getHttpPort());
        _databusClient.getRuntime().getBootstrap().setEnabled(false);
        _databusClient.getConnectionDefaults().getDispatcherRetries().setMaxRetryNum(1000);
        _databusClient.getConnectionDefaults().getPullerRetries().setInitSleep(200L);
        _databusClient.getConnectionDefaults().getPullerRetries().setSleepIncDelta(0L);
        _databusClient.getConnectionDefaults().getPullerRetries().setMaxSleep(200L);
      } catch (Exception e) {
        // A failure here is only logged, so the client builder may be left partly configured or
        // null.
        LOG.error("Error building the databus client", e);
      }
      _monitoringWindowSize = DEFAULT_WINDOW_SIZE;
    }

    public String getName()
    {
      return _name;
    }

    public void setName(String name)
    {
      _name = name;
    }

    public QuartzTimer.Config getArchiveTimer() {
      return _archiveTimer;
    }

    public void setArchiveTimer(
        QuartzTimer.Config archiveTimer) {
      _archiveTimer = archiveTimer;
    }

    public void setArchiveIndexTimer(
        QuartzTimer.Config archiveIndexTimer) {
      _archiveIndexTimer = archiveIndexTimer;
    }

    public QuartzTimer.Config getArchiveIndexTimer() {
      return _archiveIndexTimer;
    }

    public ArchiveHandler.Config getArchiveHandler() {
      return _archiveHandler;
    }       

    public void setArchiveHandler(ArchiveHandler.Config archiveHandler) {
      _archiveHandler = archiveHandler;
    }

    public void setArchiveIndexHandler(
        ArchiveHandler.Config archiveIndexHandler) {
      _archiveIndexHandler = archiveIndexHandler;
    }

    public ArchiveHandler.Config getArchiveIndexHandler() {
      return _archiveIndexHandler;
    }

    public ClusterManagerAdmin.Config getClusterManagerAdmin()
    {
      return _clusterManagerAdmin;
    }
    
    public MySqlChecksumGenerator.Config getMySqlChecksumGenerator() {
      return _mySqlChecksumGenerator;
    }
    
    public Config setClusterManagerAdmin(ClusterManagerAdmin.Config cmAdmin)
    {
      _clusterManagerAdmin = cmAdmin;
      return this;
    }

    public TaskConfigPolicy.Config getTaskConfigPolicy() {
      return _TaskConfigPolicy;
    }

    public void setTaskConfigPolicy(TaskConfigPolicy.Config TaskConfigPolicy) {
      _TaskConfigPolicy = TaskConfigPolicy;
    }

    public TaskConfigPolicy.Config getBackupTaskConfigPolicy() {
      return _backupTaskConfigPolicy;
    }

    public void setBackupTaskConfigPolicy(TaskConfigPolicy.Config backupTaskConfigPolicy) {
      _backupTaskConfigPolicy = backupTaskConfigPolicy;
    }

    public TaskConfigPolicy.Config getArchiveTaskConfigPolicy() {
      return _archiveTaskConfigPolicy;
    }

    public void setArchiveTaskConfigPolicy(TaskConfigPolicy.Config archiveTaskConfigPolicy) {
      _archiveTaskConfigPolicy = archiveTaskConfigPolicy;
    }

    public TaskConfigPolicy.Config getRestoreTaskConfigPolicy() {
      return _restoreTaskConfigPolicy;
    }

    public void setRestoreTaskConfigPolicy(TaskConfigPolicy.Config restoreTaskConfigPolicy) {
      _restoreTaskConfigPolicy = restoreTaskConfigPolicy;
    }

    public EspressoServerContainer.Config getContainer()
    {
      return _container;
    }
    
    /**
     * A replacement container config gets the storage node runtime property prefix applied before
     * it is stored.
     */
    public Config setContainer(EspressoServerContainer.Config container)
    {
      _container = container;
      _container.setRuntimeConfigPropertyPrefix(CONTAINER_RUNTIME_CONFIG_PREFIX);
      return this;
    }

    public String getSearchIndexClass() {
      return _searchIndexClass;
    }

    public void setSearchIndexClass(String searchIndexClass) {
      _searchIndexClass = searchIndexClass;
    }
    
    public int getNumCompressionThreads() {
      return _numCompressionThreads;
    }

    public void setNumCompressionThreads(int numThreads) {
      _numCompressionThreads = numThreads;
    }

    public boolean getNfsBackups() { return _nfsBackups; }
    
    public void setNfsBackups(boolean nfsBackups) {
      _nfsBackups = nfsBackups;
    }
    
    public NFSStreamer.Config getNfsConfig() { return _nfsConfig; }

    public void setNfsConfig(NFSStreamer.Config nfsConfig) {
      _nfsConfig = nfsConfig;
    }

    /**
     * Checks three rules before building. First, a "zk" schema registry must use the cluster
     * admin's ZooKeeper address. Second, sync and transactional index writes cannot both be on.
     * Third, MYSQL replication needs transactional writes. Example: with replication on and
     * channel "MYSQL", leaving txn off fails the third check, while turning txn on with sync still
     * at its default fails the second, so sync must also be turned off.
     */
    @Override
    public StaticConfig build() throws InvalidConfigException {
      ClusterManagerAdmin.StaticConfig clusterManagerAdminStaticConfig = _clusterManagerAdmin.build();
      SchemaRegistry.StaticConfig schemaRegistryStaticConfig = _schemaRegistry.build();
      if (_schemaRegistry.getMode().equals("zk") &&
          ! schemaRegistryStaticConfig.getZkAddress().equals(clusterManagerAdminStaticConfig.getZkAddress()))
      {
        throw new InvalidConfigException("SchemaRegistry and ClusterManagerAdmin zk address is not equal!; SchemaRegistry:" +
                                         schemaRegistryStaticConfig.getZkAddress() + ":ClusterManager:" +
                                         clusterManagerAdminStaticConfig.getZkAddress());
      }
      if(_syncIndexWrites && _txnIndexWrites) {
        throw new InvalidConfigException("Both syncIndexWrites and txnIndexWrites should not be enabled simultaneously.");
      }
      if(_replication && "MYSQL".equals(_replicationChannel)) {
        if(!_txnIndexWrites) {
          throw new InvalidConfigException("MySQL replication only works with transactional index writes.");
        }
      }
      // Every nested config is built here, so nested validation errors also surface from build();
      // the Databus client is passed on as its builder object.
      return new StaticConfig(_name,
          _container.build(),
          _localIndexedStore.build(),
          _clusterNodeId,
          clusterManagerAdminStaticConfig,
          _mySqlChecksumGenerator.build(),
          schemaRegistryStaticConfig,
          _queryBudgetMs,
          _databusClient,
          _databusConsumer.build(),
          _monitoringWindowSize,
          _replication,
          _replicationChannel,
          _replicationToMaster,
          _TaskConfigPolicy.build(),
          _restoreTaskConfigPolicy.build(),
          _backupTaskConfigPolicy.build(),
          _archiveTaskConfigPolicy.build(),
          _backupTimer.build(),
          _mySqlChecksumGeneratorTimer.build(),
          _indexBackupTimer.build(),
          _backupURIHandler.build(),
          _backupRestore,
          _backupTask.build(),
          _backupIndexTask.build(),
          _primaryMySQLBackupRestore.build(),
          _partitionRestorer.build(),
          _partitionIndexRestorer.build(),
          _archiveHandler.build(),
          _archiveIndexHandler.build(),
          _archiveTimer.build(),
          _archiveIndexTimer.build(),
          _searchIndexClass,
          _syncIndexWrites,
          _txnIndexWrites,
          _enableDataConsistencyCheck,
          _numCompressionThreads,
          _nfsBackups,          
          _nfsConfig.build());
    }

    public int getClusterNodeId() {
      return _clusterNodeId;
    }

    public void setClusterNodeId(int clusterNodeId) {
      _clusterNodeId = clusterNodeId;
    }

    // Sets the node id from its string form
    public void setClusterNodeId(String clusterNodeId) {
      // Integer.parseInt throws NumberFormatException for non-numeric input such as "node1".
      _clusterNodeId = Integer.parseInt(clusterNodeId);
    }
    
    public LocalIndexedStoreImpl.Config getLocalIndexedStore()
    {
      return _localIndexedStore;
    }
    
    public void setLocalIndexedStore(LocalIndexedStoreImpl.Config localIndexedStore)
    {
      _localIndexedStore = localIndexedStore;
    }

    public SchemaRegistry.Config getSchemaRegistry()
    {
      return _schemaRegistry;
    }

    public void setSchemaRegistry(SchemaRegistry.Config schemaRegistry)
    {
      _schemaRegistry = schemaRegistry;
    }

    public int getQueryBudgetMs()
    {
      return _queryBudgetMs;
    }

    public void setQueryBudgetMs(int queryBudgetMs)
    {
      _queryBudgetMs = queryBudgetMs;
    }

    public void setDatabusClient(DatabusHttpV3ClientImpl.StaticConfigBuilder databusClient)
    {
      _databusClient = databusClient;
    }

    public DatabusHttpV3ClientImpl.StaticConfigBuilder getDatabusClient()
    {
      return _databusClient;
    }

    public void setMonitoringWindowSize(int monitoringWindowSize)
    {
      _monitoringWindowSize = monitoringWindowSize;
    }

    public int getMonitoringWindowSize()
    {
      return _monitoringWindowSize;
    }
    
    public void setReplication(boolean replication) {
      _replication = replication;
    }

    public boolean getReplication() {
      return _replication;
    }

    public void setReplicationToMaster(boolean replicationToMaster) {
      _replicationToMaster = replicationToMaster;
    }

    public boolean getReplicationToMaster() {
      return _replicationToMaster;
    }

    public String getReplicationChannel() {
      return _replicationChannel;
    }

    public void setReplicationChannel(String replicationChannel) {
      _replicationChannel = replicationChannel;
    }
        
    public QuartzTimer.Config getBackupTimer() {
      return _backupTimer;
    }

    public void setBackupTimer(
        QuartzTimer.Config backupTimer) {
      _backupTimer = backupTimer;
    }
    
    public QuartzTimer.Config getIndexBackupTimer() {
      return _indexBackupTimer;
    }

    public void setIndexBackupTimer(
        QuartzTimer.Config backupTimer) {
      _indexBackupTimer = backupTimer;
    }

    public BackupFileURIHandlerImpl.Config getBackupURIHandler() {
      return _backupURIHandler;
    }
    
    public void setBackupURIHandler(BackupFileURIHandlerImpl.Config backupURIHandler) {
      _backupURIHandler = backupURIHandler;
    }
    
    public boolean getBackupRestore() {
      return _backupRestore;
    }

    public void setBackupRestore(boolean backupRestore) {
      _backupRestore = backupRestore;
    }

    public BackupTask.Config getBackupTask() {
      return _backupTask;
    }
    
    public void setBackupTask(BackupTask.Config backupTask) {
      _backupTask=backupTask;
    }

    public BackupTask.Config getBackupIndexTask() {
      return _backupIndexTask;
    }

    public void setBackupIndexTask(BackupTask.Config backupIndexTask) {
      _backupIndexTask = backupIndexTask;
    }

    public MySqlBackupRestorable.Config getPrimaryMySQLBackupRestore() {
      return _primaryMySQLBackupRestore;
    }
    
    public void setPrimaryMySQLBackupRestore(MySqlBackupRestorable.Config primaryMySQLBackupRestore) {
      _primaryMySQLBackupRestore=primaryMySQLBackupRestore;
    }
    
    public RestoreTask.Config getPartitionRestorer() {
      return _partitionRestorer;
    }
    
    public void setPartitionRestorer(RestoreTask.Config partitionRestorer) {
      _partitionRestorer=partitionRestorer;
    }

    public RestoreTask.Config getPartitionIndexRestorer() {
      return _partitionIndexRestorer;
    }

    public void setPartitionIndexRestorer(RestoreTask.Config partitionIndexRestorer) {
      _partitionIndexRestorer= partitionIndexRestorer;
    }

    public boolean isSyncIndexWrites() {
      return _syncIndexWrites;
    }

    public void setSyncIndexWrites(boolean syncIndexWrites) {
      _syncIndexWrites = syncIndexWrites;
    }

    public boolean isTxnIndexWrites() {
      return _txnIndexWrites;
    }

    public void setTxnIndexWrites(boolean txnIndexWrites) {
      _txnIndexWrites = txnIndexWrites;
    }

    public boolean isEnableDataConsistencyCheck() 
    {
      return _enableDataConsistencyCheck;
    }

    public void setEnableDataConsistencyCheck(boolean dataConsistencyCheck)
    {
      _enableDataConsistencyCheck = dataConsistencyCheck;
    }
    
    public void setMySqlChecksumGeneratorTimer(QuartzTimer.Config mySqlChecksumGeneratorTimer)
    {
      _mySqlChecksumGeneratorTimer = mySqlChecksumGeneratorTimer;
    }
    
    public QuartzTimer.Config getMySqlChecksumGeneratorTimer() {
      return _mySqlChecksumGeneratorTimer;
    }
  }

  public int getLocalNodeId() {
    return _clusterNodeId;
  }

  /**
   * Parses the command line into properties, loads the dev config under the runtime prefix, builds
   * the context and static config, constructs the node and starts it. A start failure is only
   * logged; main still blocks in waitForShutdown until the container stops.
   */
  public static void main(String[] args) throws Exception {
    LOG.info("Starting up with args : " + Arrays.toString(args));

    Properties startupProps = EspressoServerContainer.processCommandLineArgs(args);

    Config config = ConfigHelper.getDevStorageNodeConfig();
    ConfigLoader<StaticConfig> staticConfigLoader =
        new ConfigLoader<StaticConfig>(StorageNode.Config.CONTAINER_RUNTIME_CONFIG_PREFIX, config);

    StorageNodeContext ctx = ConfigHelper.getDevStorageNodeContext(StorageNode.Config.CONTAINER_RUNTIME_CONFIG_PREFIX,
                                                                   startupProps);

    StaticConfig staticConfig = staticConfigLoader.loadConfig(startupProps);
    StorageNode storageNode = new StorageNode(ctx, staticConfig);
    try {
      storageNode.start();
    } catch (Exception e) {
      LOG.error("Error starting the storage node", e);
    }
    storageNode.waitForShutdown();
    LOG.info("Exiting storage node");

  }

  /**
   * An inner, non-static class that wraps the container's runtime config; equality and hashing
   * depend only on that container config.
   */
  public class RuntimeConfig implements ConfigApplier<RuntimeConfig>
  {
    private final EspressoServerContainer.RuntimeConfig _container;

    public RuntimeConfig(EspressoServerContainer.RuntimeConfig container)
    {
      _container = container;
    }

    @Override
    public void applyNewConfig(RuntimeConfig oldConfig)
    {
      LOG.debug("Applying new storageNode config");
      // The container config is applied when there is no previous config or when the container
      // part changed; an identical container config is skipped.
      if (null == oldConfig ||
          ! getContainer().equals(oldConfig.getContainer()))
      {
        // Passes the previous container config, or null on the first application.
        _container.applyNewConfig((null != oldConfig) ? oldConfig.getContainer() : null);
      }
    }

    @Override
    public boolean equalsConfig(RuntimeConfig other)
    {
      // Returns false for null, true for the same object, and otherwise compares the container
      // configs.
      if(null == other)
      {
        return false;
      }

      if(this == other)
      {
        return true;
      }

      return getContainer().equals(other.getContainer());
    }

    /**
     * Hashes only the container config, consistent with equalsConfig.
     */
    @Override
    public int hashCode()
    {
      return getContainer().hashCode();
    }

    public EspressoServerContainer.RuntimeConfig getContainer()
    {
      return _container;
    }
  }

  /**
   * The local schema manager is exposed through the SchemaRetriever type.
   */
  public SchemaRetriever getSchemaRetriever()
  {
    return _localSchemaManager;
  }

  public RestQueryStatsMonitor getRestQueryStatsMonitor()
  {
    return _restStatsMonitor;
  }

  public StatsNotifier<StorageNodeConsistencyMonitor> getConsistencyMonitor()
  {
    return _consistencyMonitor;
  }

  public StatsNotifier<IndexStats> getIndexStatsMonitor()
  {
    return _indexStatsMonitor;
  }

  public StatsNotifier<DRReplicationMonitor> getDRReplicationMonitor()
  {
    return _dRReplicationMonitor;
  }

  /**
   * Null when the checksum generator was not started.
   */
  public StatsNotifier<ChecksumStatsCollector> getChecksumMonitor() {
    return _checksumMonitor;
  }

  public boolean isStarted()
  {
    return _container.isStarted();
  }

  public LocalIndexedReadWriteStore getLocalIndexedStore() {
    return _localIndexedStore;
  }
  
  public StorageEngine getStorageEngine() {
    return _storageEngine;
  }
  
  public SearchIndex getSearchIndex() {
    return _searchIndex;
  }
  
  public EspressoLocalRequestProcessor getRequestProcessor()
  {
    return _requestProcessor;
  }

  /**
   * Delegates to the replication engine; addHelixStatsCollector treats a null result as no
   * replication stats.
   */
  public ReplicationStatMonitor getReplicationStatsMonitor()
  {
    return _asyncReplicationEngine.getReplicationStatsMonitor();
  }

  /**
   * Returns the primary backup scheduler from whichever backup and restore engine was chosen.
   */
  public SchedulerEngine getSchedulerEngine() {
    return _backupRestoreEngine.getBackupScheduler();
  }

  public IndexedStoreAdministrator getMySQLAdministrator() {
    return _indexedStoreAdministrator;
  }

  public RestoreTask getPartitionRestorer() {
    return _backupRestoreEngine.getPartitionRestorer();
  }

  public RestoreTask getPartitionIndexRestorer() {
    return _backupRestoreEngine.getPartitionIndexRestorer();
  }

  /**
   * Returns null when there is no primary restorer, instead of calling into it.
   */
  public StatsNotifier<RestoreStatsCollector> getRestoreStatsNotifier(){
    return (_backupRestoreEngine.getPartitionRestorer() != null) ? _backupRestoreEngine.getPartitionRestorer().getRestoreStatsNotifier() : null;
  }

  /**
   * Returns null when the backup scheduler is null, otherwise the engine's backup stats notifier.
   */
  public StatsNotifier<BackupStatsCollector> getBackupStatsNotifier(){
    return (_backupRestoreEngine.getBackupScheduler() != null) ? _backupRestoreEngine.getBackupStatsNotifier() : null;
  }

  /**
   * Guarded by the backup scheduler check, like the backup stats getter.
   */
  public StatsNotifier<ArchiveStatsCollector> getArchiveStatsNotifier(){
    return (_backupRestoreEngine.getBackupScheduler() != null) ? _backupRestoreEngine.getArchiveStatsNotifier() : null;
  }

  public StatsNotifier<ClusterStateMonitor> getClusterStateNotifier()
  {
    return _clusterStateMonitor;
  }

  /**
   * The cluster manager admin is exposed through the ClusterStateViewer type.
   */
  public ClusterStateViewer getClusterStateViewer()
  {
    return _clusterManagerAdmin;
  }

  public StorageNodeSchemaManager getStorageNodeSchemaManager()
  {
      return _snSchemaManager;
  }

  public BackupRestoreEngine getBackupRestoreEngine()
  {
    return _backupRestoreEngine;
  }

}
