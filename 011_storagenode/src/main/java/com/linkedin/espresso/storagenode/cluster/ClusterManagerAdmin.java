/*
 * Connects a storage node to its Helix cluster. start() builds the participant, and in static mode
 * also an in-process controller over a file store; notifyHelixStorageNodeStartup() then connects a
 * dynamic participant. The partition transition methods reschedule that partition's backup,
 * checksum and archive tasks while holding a striped per-partition write lock. Partition state
 * queries read the per-partition state models held by the storage state model factory. Generation
 * changes and slave progress are written as highwater-mark entries to a property store and checked
 * against the local primary SCN. Collaborators (indexed store administrator, replication engine,
 * queue manager, restore tasks) are injected through register methods, and the calls that use them
 * need them set first.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.google.common.base.Joiner;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.Startable;
import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.keygenimpl.KeyGenerator;
import com.linkedin.espresso.common.keygenimpl.KeyGeneratorQueueCacheImpl;
import com.linkedin.espresso.common.keygenimpl.KeyRangeGeneratorCMImpl;
import com.linkedin.espresso.common.keygenimpl.LocalKeyGeneratorImpl;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.pub.ConsistencyStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.storagenode.admin.IndexedStoreAdministrator;
import com.linkedin.espresso.storagenode.backuprestore.RestoreTask;
import com.linkedin.espresso.storagenode.mbeans.StorageNodeConsistencyMonitor;
import com.linkedin.espresso.storagenode.replication.AsynchronousReplicationEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerMessagingException;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.SchedulerType;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerException;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;
import com.linkedin.helix.ClusterMessagingService;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.HelixAdmin;
import com.linkedin.helix.HelixConstants;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.PreConnectCallback;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.controller.GenericHelixController;
import com.linkedin.helix.manager.zk.DefaultParticipantErrorMessageHandlerFactory;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.messaging.AsyncCallback;
import com.linkedin.helix.messaging.handling.MessageHandlerFactory;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.participant.HelixCustomCodeRunner;
import com.linkedin.helix.participant.StateMachineEngine;
import com.linkedin.helix.participant.statemachine.StateModel;
import com.linkedin.helix.store.HelixPropertyStore;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.file.FileHelixPropertyStore;
import com.linkedin.helix.store.file.FilePropertyStore;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;
import com.linkedin.helix.tools.IdealStateCalculatorForStorageNode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/*
 * This class facilitates interactions between the Helix cluster and the storage node
 */

public class ClusterManagerAdmin implements Startable, SyncShutdownable, ClusterStateViewer,
  ClusterStateCoordinator, ClusterAdministrator, PreConnectCallback {
  // Various path which are used when storing record in this property store

	public static final String PROPERTYSTORE = "/PROPERTYSTORE";
  private static final String MODULE = ClusterManagerAdmin.class.getName();
  private final static Logger LOG = Logger.getLogger(MODULE);
  /**
   * State model name registered with the participant, given to new database resources, and
   * compared with each ideal state's state model reference in rebalanceDatabase and onPreConnect.
   */
  private static final String _stateModelRefName = "MasterSlave";
  /**
   * State model used only by the single-partition "schemata" resource created in
   * notifyHelixStorageNodeStartup.
   */
  private static final String SCHEMATA_STATE_MODEL_DEF_NAME = "STORAGE_DEFAULT_SM_SCHEMATA";
  private static final int SCHEMATA_DEFAULT_NUM_PARTITIONS = 1;
  public static final String MASTER_STATE = "MASTER";
  public static final String SLAVE_STATE = "SLAVE";
  public static final String OFFLINE_STATE = "OFFLINE";

  /**
   * Property-store root for master highwater-mark entries; getMasterHwmPath appends a database
   * name to it, e.g. "/PARTITION_GEN_INFO_V2/mydb".
   */
  public static final String MASTER_GEN_INFO = "/PARTITION_GEN_INFO_V2";
  /**
   * Property-store root for slave highwater-mark entries; getSlaveHwmPath appends an instance name
   * to it.
   */
  public static final String SLAVE_GEN_INFO = "/SLAVE_PARTITION_GEN_INFO_V2";

  /**
   * Chosen from the configured mode string in the constructor: "dynamic" gives DYNAMIC and
   * "static" gives STATIC.
   */
  public enum Mode {
    DYNAMIC,
    STATIC
  }

  private final Mode _mode;

  /**
   * Striped locks: each database/partition pair hashes to one of 10,240 slots in getLock. Distinct
   * partitions that collide share a lock and serialize against each other.
   */
  private final ReadWriteLock[] _lockTable = new ReadWriteLock[10 * 1024];
  // controller
  private HelixManager _controllerClusterManager;

  // storage-node
  private HelixManager _participantClusterManager;
  // spectator
  private HelixManager _spectatorClusterManager;

  /**
   * Holds the live state model of every partition hosted here; every partition state query in this
   * class reads from it.
   */
  private final EspressoStorageStateModelFactory _stateModelFactory;
  private final EspressoSchemataStateModelFactory _schemataStateModelFactory;
  private KeyGenerator _keyGen;
  /**
   * File-backed store, created only in static mode; shutdownSynchronously stops it when set.
   */
  private FilePropertyStore<ZNRecord> _store = null;
  /**
   * ZooKeeper-backed in dynamic mode and file-backed in static mode; both highwater-mark stores
   * built in start() sit on top of it.
   */
  private HelixPropertyStore<ZNRecord> _partitionStateStore;
  private MasterHighwaterMarkStore _masterHwmStore;
  private SlaveHighwaterMarkStore _slaveHwmStore;
  /**
   * When true, startClient restores a partition from backup before starting its replication
   * client.
   */
  private final boolean _forceBootstrapSlave;

  /**
   * Stays null until registerPartitionRestorers is called; while null, canBootstrap is false and
   * bootstrapPartition returns without doing anything.
   */
  private List<RestoreTask> _restoreHandlers;

  private final String _instanceName;
  private final String _clusterName;
  private final String _zkAddress;
  private final String _schemaRoot;
  private final String _keyGenRoot;
  private final StatsNotifier<StorageNodeConsistencyMonitor> _consistencyMonitor;
  private int _defaultReplicationNumber = 3;

  /**
   * Created only in dynamic mode with the MYSQL replication channel; when set, rebalanceDatabase
   * pushes refreshed ideal states to it.
   */
  EspressoRebalancer _rebalancer = null;

  private IndexedStoreAdministrator _indexedStoreAdmin;
  /**
   * Selects the backup policy in populateSchedulerTaskQueues: true backs up partitions while
   * SLAVE, false backs them up while MASTER.
   */
  private final boolean _slaveBackups;
  /**
   * When true, the archive-backup task follows MASTER ownership.
   */
  private final boolean _nfsBackups;

  private SchedulerQueueManager _utilityTaskQueueManager;
  private AsynchronousReplicationEngine _asyncReplicationEngine;

  private static final int PARTITION_SHUTDOWN_LIST_SIZE = 1000;
  /**
   * One shutdown flag per hash slot, indexed by getPartitionIndex.
   */
  private final AtomicBoolean[] _partitionShutdownList;
  private HighwaterMarkBackingStore<ZNRecord> _hwmBackingStore;
  /**
   * Default 10 seconds; only read and written through its getter and setter here.
   */
  private int _schemaMessageTimeoutMillis = 10000;


  /**
   * Set only alongside the MYSQL rebalancer; getPartitionState asks it whether this node masters
   * every partition.
   */
  private EspressoStorageSpectator _espressoSpectator;

  /**
   * Volatile so that the disable-instance message is suppressed on every thread once one send has
   * succeeded.
   */
  private volatile boolean _hasDisabledStorageNode = false;
  /**
   * Config option for whether to rebalance the database partitions upon
   * receiving a schema sync. If set to false, the database partitions will
   * not be rebalanced automatically in dynamic mode.
   */
  private boolean _rebalanceOnSchemaSync = false;

  /**
   * Config option for whether to rebalance the database partitions upon
   * receiving a schema delete. If set to false, the database partitions will
   * not be rebalanced automatically in dynamic mode.
   */
  private boolean _rebalanceOnSchemaDelete = false;

  /**
   * Drops the partition's data and then unschedules its tasks, all under the partition's write
   * lock. An EspressoException is logged and turned into false; any other exception propagates.
   * The finally block looks the lock up again and gets the same stripe, because getLock depends
   * only on the name and the id.
   */
  @Override
  public boolean fromOfflineToDropped(String dbName, Integer partitionId) throws Exception {
    getLock(dbName, partitionId).writeLock().lock();
    try {
      _indexedStoreAdmin.dropDatabasePartition(dbName, partitionId);
      movePartitionStateSafely(dbName, partitionId, PartitionState.OFFLINE, PartitionState.DROPPED);
    } catch (EspressoException e) {
      LOG.error("Error while dropping partition for DB " + dbName + " and partition ID : " + partitionId, e);
      return false;
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
    return true;
  }

  /**
   * With slave backups on, entering SLAVE schedules Backup and BackupIndex; with them off, leaving
   * MASTER unschedules both. In either mode the checksum generator is unscheduled, and so is the
   * archive task when NFS backups are on.
   */
  @Override
  public void fromMasterToSlave(String dbName, Integer partitionId)
      throws UtilityTaskException, UtilitySchedulerException {
    getLock(dbName, partitionId).writeLock().lock();
    try {
      movePartitionStateSafely(dbName, partitionId, PartitionState.MASTER, PartitionState.SLAVE);
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * With slave backups on, this schedules Backup and BackupIndex. With them off, backups stay as
   * they are, because OFFLINE is neither SLAVE nor MASTER. Checksum (and archive, with NFS
   * backups) are unscheduled.
   */
  @Override
  public void fromOfflineToSlave(String dbName, Integer partitionId)
      throws UtilityTaskException, UtilitySchedulerException {
    getLock(dbName, partitionId).writeLock().lock();
    try {
      movePartitionStateSafely(dbName, partitionId, PartitionState.OFFLINE, PartitionState.SLAVE);
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * Neither source nor target state is SLAVE or MASTER, so backups are left alone; only the
   * checksum task, and the archive task with NFS backups, are unscheduled.
   */
  @Override
  public void fromErrorToOffline(String dbName, Integer partitionId)
      throws UtilityTaskException, UtilitySchedulerException {
    getLock(dbName, partitionId).writeLock().lock();
    try {
      movePartitionStateSafely(dbName, partitionId, PartitionState.ERROR, PartitionState.OFFLINE);
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * Tasks are rescheduled before the index is closed. A failure to close the index is logged and
   * swallowed, so the transition still returns normally.
   */
  @Override
  public void fromSlaveToOffline(String dbName, Integer partitionId)
      throws UtilityTaskException, UtilitySchedulerException {
    getLock(dbName, partitionId).writeLock().lock();
    try {
      movePartitionStateSafely(dbName, partitionId, PartitionState.SLAVE, PartitionState.OFFLINE);
      _indexedStoreAdmin.closePartitionIndex(dbName, partitionId);
    } catch (EspressoException e) {
      LOG.error("Error while closing the index for partition: " + dbName + "_" + partitionId, e);
      return;
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * Unlike fromSlaveToOffline, an EspressoException from closing the index propagates to the
   * caller here.
   */
  @Override
  public void fromAnyToError(String dbName, Integer partitionId) throws Exception {
    getLock(dbName, partitionId).writeLock().lock();
    try {
      movePartitionStateSafely(dbName, partitionId, PartitionState.SLAVE, PartitionState.OFFLINE);
      _indexedStoreAdmin.closePartitionIndex(dbName, partitionId);
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * A null source state makes populateSchedulerTaskQueues return at once, so no task schedule
   * changes; only the partition index is closed.
   */
  @Override
  public void fromAnyToOffline(String dbName, Integer partitionId) throws Exception {
    getLock(dbName, partitionId).writeLock().lock();
    try {
      movePartitionStateSafely(dbName, partitionId, null, PartitionState.OFFLINE);
      _indexedStoreAdmin.closePartitionIndex(dbName, partitionId);
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * Wraps the database name and id into a Partition for the scheduler; callers hold the
   * partition's write lock around this.
   */
  private void movePartitionStateSafely(String dbName, Integer partitionId, PartitionState fromState,
      PartitionState toState) throws UtilityTaskException, UtilitySchedulerException {
    populateSchedulerTaskQueues(new Partition(dbName, partitionId), fromState, toState);
  }

  /*
   * Schedules or unschedules the backup, checksum and archive tasks of a partition
   * according to its state transition. Backups run on slaves when slave backups are
   * enabled, otherwise on masters.
   */
  void populateSchedulerTaskQueues(Partition p, PartitionState fromState, PartitionState toState)
      throws UtilityTaskException, UtilitySchedulerException {
    // A null source state, or no registered queue manager, leaves every schedule untouched.
    if (fromState == null || _utilityTaskQueueManager == null) {
      return;
    }

    // DROPPED unschedules both backup tasks here. The checksum and archive branches below then
    // unschedule too, because DROPPED is not MASTER.
    if (toState == null || toState.equals(PartitionState.DROPPED)) {
      _utilityTaskQueueManager.unschedule(SchedulerType.Backup, p);
      _utilityTaskQueueManager.unschedule(SchedulerType.BackupIndex, p);
    }

    // Slave-backup mode: entering SLAVE starts backups, and leaving SLAVE for OFFLINE or MASTER
    // stops them. Example: SLAVE to MASTER unschedules Backup and BackupIndex here, then schedules
    // ChecksumGenerator below.
    if (_slaveBackups) {
      if (toState.equals(PartitionState.SLAVE)) {
        _utilityTaskQueueManager.schedule(SchedulerType.Backup, p);
        _utilityTaskQueueManager.schedule(SchedulerType.BackupIndex, p);
      } else if (fromState.equals(PartitionState.SLAVE)
          && (toState.equals(PartitionState.OFFLINE) || toState.equals(PartitionState.MASTER))) {
        _utilityTaskQueueManager.unschedule(SchedulerType.Backup, p);
        _utilityTaskQueueManager.unschedule(SchedulerType.BackupIndex, p);
      }
    } else if (fromState.equals(PartitionState.SLAVE) && toState.equals(PartitionState.MASTER)) {
      // Master-backup mode: promotion from SLAVE starts backups and demotion to SLAVE stops them;
      // every other transition leaves them as they are.
      _utilityTaskQueueManager.schedule(SchedulerType.Backup, p);
      _utilityTaskQueueManager.schedule(SchedulerType.BackupIndex, p);
    } else if (fromState.equals(PartitionState.MASTER) && toState.equals(PartitionState.SLAVE)) {
      _utilityTaskQueueManager.unschedule(SchedulerType.Backup, p);
      _utilityTaskQueueManager.unschedule(SchedulerType.BackupIndex, p);
    }

    // The checksum generator runs only while the target state is MASTER; any other target
    // unschedules it.
    if (toState.equals(PartitionState.MASTER)) {
      _utilityTaskQueueManager.schedule(SchedulerType.ChecksumGenerator, p);
    } else {
      _utilityTaskQueueManager.unschedule(SchedulerType.ChecksumGenerator, p);
    }

    // Archive backups track MASTER the same way, but only when NFS backups are enabled.
    if (_nfsBackups) {
      if (toState.equals(PartitionState.MASTER)) {
        _utilityTaskQueueManager.schedule(SchedulerType.ArchiveBackup, p);
      } else {
        _utilityTaskQueueManager.unschedule(SchedulerType.ArchiveBackup, p);
      }
    }
  }

  /**
   * Example with slave backups off and NFS backups on: this schedules Backup, BackupIndex,
   * ChecksumGenerator and ArchiveBackup for the partition.
   */
  @Override
  public void fromSlaveToMaster(String dbName, Integer partitionId)
      throws UtilityTaskException, UtilitySchedulerException {
    getLock(dbName, partitionId).writeLock().lock();
    try {
      movePartitionStateSafely(dbName, partitionId, PartitionState.SLAVE, PartitionState.MASTER);
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * Creates the partition in the store and reads its primary SCN only to trace-log it. No
   * partition lock is taken here.
   */
  @Override
  public void init(String dbName, Integer partitionId) throws Exception {
    _indexedStoreAdmin.createDatabasePartition(dbName, partitionId);
    EspressoSCN scn = getPrimarySCN(dbName, partitionId);
    LOG.trace("1. created DB with SCN(" + scn.getGeneration() + "," + scn.getSequence() + ")");
  }

  /**
   * Unpacks a StaticConfig. The NFS backup flag, HTTP port and replication-to-master flag come
   * from the caller rather than from the config.
   */
  public ClusterManagerAdmin(
    StaticConfig config, StatsNotifier<StorageNodeConsistencyMonitor> consistencyMonitor,
    int httpPort, boolean replicationToMaster, boolean nfsBackups) throws Exception {
    this(
      config.getZkAddress(), config.getClusterName(), config.getHostName(),
      config.getMode(), config.getKeyGenRoot(), config.getSchemaRoot(),
      config.getRebalanceOnSchemaSync(), config.getRebalanceOnSchemaDelete(),
      consistencyMonitor, config.getForceBootstrapSlave(), config.getSlaveBackups(),
      nfsBackups, httpPort, config.getDefaultReplicationNumber(), replicationToMaster);
  }

  ClusterManagerAdmin(
    String zkAddress, String clusterName, String hostName, String mode,
    String keyGenRoot, String schemaRoot, boolean rebalanceOnSchemaSync,
    boolean rebalanceOnSchemaDelete, StatsNotifier<StorageNodeConsistencyMonitor> consistencyMonitor,
    boolean forceBootstrapSlave, boolean slaveBackups, boolean nfsBackups, int httpPort,
    int defaultReplicationNumber, boolean replicationToMaster) throws Exception {
    // Example: host "node1" and port 12918 give "node1_12918"; addNodeToCluster later splits this
    // name on the underscore.
    _instanceName = hostName + "_" + String.valueOf(httpPort);

    _consistencyMonitor = consistencyMonitor;
    // Fills every one of the 10,240 stripes before use, so getLock never returns null.
    for (int i = 0; i < _lockTable.length; i++) {
      _lockTable[i] = new ReentrantReadWriteLock();
    }
    _rebalanceOnSchemaSync = rebalanceOnSchemaSync;
    _rebalanceOnSchemaDelete = rebalanceOnSchemaDelete;
    _forceBootstrapSlave = forceBootstrapSlave;
    _slaveBackups = slaveBackups;
    _nfsBackups = nfsBackups;
    _clusterName = clusterName;
    _zkAddress = zkAddress;
    _schemaRoot = schemaRoot;
    _keyGenRoot = keyGenRoot;
    _stateModelFactory = new EspressoStorageStateModelFactory(this, replicationToMaster);
    _defaultReplicationNumber = defaultReplicationNumber;

    // Each of the 1,000 slots starts false; partitions share slots by hash.
    _partitionShutdownList = new AtomicBoolean[PARTITION_SHUTDOWN_LIST_SIZE];
    for (int i = 0; i < _partitionShutdownList.length; i++) {
      _partitionShutdownList[i] = new AtomicBoolean(false);
    }

    _schemataStateModelFactory = new EspressoSchemataStateModelFactory();

    LOG.info("ClusterManager mode=" + mode);
    // Matching is case-sensitive: only exactly "dynamic" or "static" is accepted, and anything
    // else, such as "Dynamic", throws EspressoException.
    if (mode.equals(Config.DEFAULT_CLUSTERMANAGER_MODE)) {
      _mode = Mode.DYNAMIC;
      LOG.info(
        "Dynamic ClusterManager Configuration is " + "clusterName=\"" + clusterName + "\", "
          + "instanceName=\"" + _instanceName + "\", " + "zkConnectString=\"" + zkAddress + "\"");
    } else if (mode.equals("static")) {
      _mode = Mode.STATIC;
      LOG.info(
        "Static ClusterManager Configuration is " + "clusterName=\"" + clusterName + "\", "
          + "instanceName=\"" + _instanceName);
    } else {
      throw new EspressoException("Invalid Mode for Cluster Manager " + mode);
    }
    LOG.info("Created ClusterManagerAdmin. "
        + " _instanceName=" + _instanceName
        + "; _consistencyMonitor=" + _consistencyMonitor
        + "; _rebalanceOnSchemaSync=" + _rebalanceOnSchemaSync
        + "; _rebalanceOnSchemaDelete=" + _rebalanceOnSchemaDelete
        + "; _forceBootstrapSlave=" + _forceBootstrapSlave
        + "; _slaveBackups=" + _slaveBackups
        + "; _clusterName=" + _clusterName
        + "; _zkAddress=" + _zkAddress
        + "; _schemaRoot=" + _schemaRoot
        + "; _keyGenRoot=" + _keyGenRoot
        + "; _stateModelFactory=" + _stateModelFactory
        + "; _defaultReplicationNumber=" + _defaultReplicationNumber
        + "; _partitionShutdownList=" + _partitionShutdownList
        + "; _schemataStateModelFactory=" + _schemataStateModelFactory
        + "; _mode=" + _mode);
  }

  @Override
  public void start() throws Exception {
    // Dynamic mode creates the participant but does not connect it; the state model factories are
    // registered while no connection exists yet, and notifyHelixStorageNodeStartup connects later.
    if (_mode == Mode.DYNAMIC) {
      _controllerClusterManager = null;
      _participantClusterManager = HelixManagerFactory
        .getZKHelixManager(_clusterName, _instanceName, InstanceType.PARTICIPANT, _zkAddress);

      // get the State Machine Engine
      StateMachineEngine stateMach = _participantClusterManager.getStateMachineEngine();

      // register the MasterSlave state model factory
      stateMach.registerStateModelFactory(_stateModelRefName, _stateModelFactory);

      // Register State Model for bootstrapping Schemata Resource
      stateMach.registerStateModelFactory(SCHEMATA_STATE_MODEL_DEF_NAME, _schemataStateModelFactory);

      // Highwater-mark entries are kept in ZooKeeper under "/<cluster>/PROPERTYSTORE".
      _partitionStateStore = new ZkHelixPropertyStore<ZNRecord>(_zkAddress, new ZNRecordSerializer(),
                                                                "/" + _clusterName + "/PROPERTYSTORE");
      // Key ranges come from ZooKeeper under the configured key-generator root and are buffered by
      // the queue cache wrapper.
      _keyGen = new KeyGeneratorQueueCacheImpl(new KeyRangeGeneratorCMImpl(_zkAddress, _keyGenRoot));
      // Registers onPreConnect, so that the hosted-partition checks run when the participant
      // connects.
      _participantClusterManager.addPreConnectCallback(this);
    } else if (_mode == Mode.STATIC){
      // Static mode runs a whole one-node cluster in this process, with cluster data kept as JSON
      // under the schema root.
      PropertyJsonSerializer<ZNRecord> serializer = new PropertyJsonSerializer<ZNRecord>(ZNRecord.class);
      PropertyJsonComparator<ZNRecord> comparator = new PropertyJsonComparator<ZNRecord>(ZNRecord.class);
      _store = new FilePropertyStore<ZNRecord>(serializer, _schemaRoot, comparator);
      _controllerClusterManager = HelixManagerFactory.getDynamicFileHelixManager(
        _clusterName, _instanceName + "_controller", InstanceType.CONTROLLER, _store);

      // setup cluster
      _controllerClusterManager.getClusterManagmentTool().addCluster(_clusterName, true);

      // add storage-node
      for (int i = 0; i < 1; i++)
        addNodeToCluster(_clusterName, _instanceName);

      // add controller
      GenericHelixController controller = new GenericHelixController();
      // The controller listens for live-instance and ideal-state changes before it connects.
      _controllerClusterManager.addLiveInstanceChangeListener(controller);
      _controllerClusterManager.addIdealStateChangeListener(controller);
      _controllerClusterManager.connect();

      // The participant shares the controller's file store, so both see the same cluster data.
      _participantClusterManager = HelixManagerFactory.getDynamicFileHelixManager(
        _clusterName, _instanceName, InstanceType.PARTICIPANT, _store);

      // get the State machine engine
      StateMachineEngine stateMach = _participantClusterManager.getStateMachineEngine();

      // register the MasterSlave state model factory
      stateMach.registerStateModelFactory(_stateModelRefName, _stateModelFactory);

      // participant start
      _participantClusterManager.connect();
      Thread.sleep(5000);
      // The static store path is "<cluster>/PROPERTYSTORE", with no leading slash, unlike the
      // dynamic ZooKeeper path.
      _partitionStateStore = (HelixPropertyStore<ZNRecord>)
          new FileHelixPropertyStore<ZNRecord>(serializer, _clusterName + PROPERTYSTORE, comparator);
      LOG.info("FileBasedClusterManager starting up with instance name = " + _instanceName);
      // Static mode generates keys locally, with no ZooKeeper range allocation.
      _keyGen = new LocalKeyGeneratorImpl();
    } else {
      throw new RuntimeException("Cannot handle mode " + _mode);
    }
    // Both modes end here. The highwater-mark stores are rebuilt on top of _partitionStateStore,
    // replacing any stores passed to the register methods before start(); register after start()
    // to override them.
    _hwmBackingStore = new PropertyStoreBasedHighwaterMarkStore(_partitionStateStore);
    _masterHwmStore =
        new DefaultMasterHighwaterMarkStore(_hwmBackingStore, MASTER_GEN_INFO);
    _slaveHwmStore =
        new DefaultSlaveHighwaterMarkStore(_hwmBackingStore, SLAVE_GEN_INFO);
   }


  /*
   * 1. Call connect to notify HelixManager that the storage node started up 2. With MySQL
   * replication, start the rebalancer and the spectator 3. Add Resource for schema metadata.
   */
  @Override
  public void notifyHelixStorageNodeStartup() throws Exception {
    // Static mode does nothing here, because start() already connected the participant.
    if (_mode == Mode.DYNAMIC) {
      // Connecting runs the pre-connect callback registered in start(); the replication engine
      // must be registered before this call, since rebalanceDatabase reads its channel.
      _participantClusterManager.connect();

      // start a rebalancer
      if ((_asyncReplicationEngine != null) && "MYSQL".equals(_asyncReplicationEngine.getChannel())) {
        // The rebalancer runs under a leader-standby model named "EspressoRebalancer", reacting to
        // live-instance and config changes, so only the elected node acts.
        _rebalancer = new EspressoRebalancer();
        HelixCustomCodeRunner customCodeRunner =
            new HelixCustomCodeRunner(_participantClusterManager, _zkAddress);
        String controllerName = "EspressoRebalancer";
        customCodeRunner.invoke(new EspressoRebalancerCallback(_rebalancer))
            .on(new HelixConstants.ChangeType[]{HelixConstants.ChangeType.LIVE_INSTANCE,
                HelixConstants.ChangeType.CONFIG})
            .usingLeaderStandbyModel(controllerName).start();
        // The spectator uses this node's instance name and feeds external-view changes to
        // EspressoStorageSpectator, which getPartitionState consults.
        _spectatorClusterManager = HelixManagerFactory.getZKHelixManager(_clusterName, _instanceName,
                                                                         InstanceType.SPECTATOR, _zkAddress);
        _spectatorClusterManager.connect();
        _espressoSpectator = new EspressoStorageSpectator(_stateModelFactory);
        _spectatorClusterManager.addExternalViewChangeListener(_espressoSpectator);
      }

      // Create Resource for Schemata and then rebalance it.
      try {
        // "schemata" is created with a single partition and then laid out like any other resource.
        _participantClusterManager.getClusterManagmentTool().addResource(
            _participantClusterManager.getClusterName(), "schemata",
            SCHEMATA_DEFAULT_NUM_PARTITIONS, SCHEMATA_STATE_MODEL_DEF_NAME);
        rebalanceDatabase("schemata");
      } catch (Exception e) {
        // A failed add or rebalance is tolerated when the schemata ideal state already exists;
        // only a missing ideal state makes startup fail.
        if (_participantClusterManager.getClusterManagmentTool().getResourceIdealState(
          _participantClusterManager.getClusterName(), "schemata")
          == null) {
          throw new EspressoException("Couldn't add schemata resource group");
        }
      }
    }
  }


  /**
   * Needs start() to have created the participant manager; earlier calls dereference null.
   */
  @Override
  public void registerMessageHandler(String msgType, MessageHandlerFactory factory)
  {
      _participantClusterManager.getMessagingService()
        .registerMessageHandlerFactory(msgType, factory);
  }

  /**
   * Used only in static mode. It relies on the "host_port" form built in the constructor: element
   * 0 becomes the host name and element 1 the port.
   */
  private void addNodeToCluster(String clusterName, String instanceName) {
    InstanceConfig nodeConfig = new InstanceConfig(instanceName);
    String[] nodeInfo = instanceName.split("_");
    nodeConfig.setHostName(nodeInfo[0]);
    nodeConfig.setInstanceEnabled(true);
    nodeConfig.setPort(nodeInfo[1]);
    _controllerClusterManager.getClusterManagmentTool().addInstance(clusterName, nodeConfig);
  }

  /**
   * A partition already in MASTER is only logged, not refused. Forced bootstrap runs before
   * getMinSCN is read, so replication starts from the SCN of the restored data.
   */
  @Override
  public void startClient(String dbName, int partitionId, InstanceConfig newMaster) throws Exception {

    getLock(dbName, partitionId).writeLock().lock();
    try {
      if (isMasterForPartition(dbName, partitionId))
        LOG.info("startClient but partition is master. " + dbName + "_" + partitionId);

      if (_forceBootstrapSlave) {
        bootstrapPartition(dbName, partitionId);
        LOG.info("force bootstrap partition(" + dbName + "," + partitionId + ")");
      }
      if (_asyncReplicationEngine != null) {
        _asyncReplicationEngine.startClient(dbName, partitionId, getMinSCN(dbName, partitionId), newMaster);
      }
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * Deep-flushes the partition's replication client under the partition's write lock; this is a
   * no-op without a replication engine.
   */
  @Override
  public void flushClient(String dbName, int partitionId) throws Exception {
    getLock(dbName, partitionId).writeLock().lock();
    try {
      if (_asyncReplicationEngine != null) {
        _asyncReplicationEngine.deepFlush(dbName, partitionId);
      }
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * Unlike start, flush and reset, this takes no partition lock.
   */
  @Override
  public void shutdownClient(String dbName, int partitionId) throws Exception {
    if (_asyncReplicationEngine != null) {
      _asyncReplicationEngine.shutdownClient(dbName, partitionId);
    }
  }

  @Override
  public void resetReplicationClient(String dbName, int partitionId, InstanceConfig newMaster) throws Exception{
    getLock(dbName, partitionId).writeLock().lock();
    try {
      if (_asyncReplicationEngine != null) {
        _asyncReplicationEngine.resetReplicationClient(dbName, partitionId, newMaster);
      }
    } finally {
      getLock(dbName, partitionId).writeLock().unlock();
    }
  }

  /**
   * The index is closed for the duration of the restore. Restore tasks run in registration order,
   * and the first status other than COMPLETE throws before the index is reopened, so the remaining
   * tasks are skipped.
   */
  @Override
  public void bootstrapPartition(String dbName, int partitionId) throws Exception {

    if (!canBootstrap()) {
      LOG.info("Cannot Bootstrap Partition " + dbName + "_" + partitionId
          + ". The Restore handlers have not been set." + " Check if Backup Restore is enabled.");
      return;
    }

    Partition part = new Partition(dbName, partitionId);
    _indexedStoreAdmin.closePartitionIndex(dbName, partitionId);

    for (RestoreTask restoreHandler : _restoreHandlers) {
      SchedulerTask.TaskStatus taskStatus = restoreHandler.runTask(part);
      if (taskStatus._statusCode != SchedulerTask.StatusCode.COMPLETE) {
        throw new Exception("Problem in bootstrap db(" + dbName + ") partitionId(" + partitionId
        + ") with restore task status code = " + taskStatus._statusCode.name());
      }
    }

    _indexedStoreAdmin.openPartitionIndex(dbName, partitionId);
  }

  @Override
  public EspressoSCN getMinSCN(String dbName, int partitionId) throws EspressoException {
    return _indexedStoreAdmin.getMinSCN(dbName, partitionId);
  }

  @Override
  public PartitionState getPartitionState(String dbName, int partitionId) {
    // Static mode reports MASTER for every partition, without consulting any state model.
    if (_mode == Mode.STATIC) {
      return PartitionState.MASTER;
    }

    StateModel model = _stateModelFactory.getStateModelForPartition(dbName, partitionId);
    if (model == null) {
      // a partition without a state model is treated as offline
      return PartitionState.OFFLINE;
    }

    String currentState = model.getCurrentState();
    // With MYSQL replication, a Helix MASTER is reported as SLAVE until the spectator confirms
    // this node masters all its partitions. Any state other than MASTER, SLAVE or OFFLINE maps to
    // ERROR.
    if (currentState.equals(MASTER_STATE)) {
      if ((_asyncReplicationEngine != null) &&
          "MYSQL".equals(_asyncReplicationEngine.getChannel()) &&
          (_espressoSpectator != null) && !_espressoSpectator.isMasterForAllPartitions()) {
        return PartitionState.SLAVE;
      }
      return PartitionState.MASTER;
    } else if (currentState.equals(SLAVE_STATE)) {
      return PartitionState.SLAVE;
    } else if (currentState.equals(OFFLINE_STATE)) {
      return PartitionState.OFFLINE;
    }
    return PartitionState.ERROR;
  }

  /**
   * Reads the raw state model and, unlike getPartitionState, ignores static mode and the spectator
   * check; a partition without a state model is not a master.
   */
  @Override
  public boolean isMasterForPartition(String dbName, int partitionId) {
    StateModel model = _stateModelFactory.getStateModelForPartition(dbName, partitionId);
    if (model == null) {
      return false;
    }
    return model.getCurrentState().equals(MASTER_STATE);
  }

  /**
   * A partition without a state model is not a slave.
   */
  @Override
  public boolean isSlaveForPartition(String dbName, int partitionId) {
    StateModel model = _stateModelFactory.getStateModelForPartition(dbName, partitionId);
    if (model == null) {
      return false;
    }
    return model.getCurrentState().equals(SLAVE_STATE);
  }

  /**
   * A partition without a state model counts as offline, which matches getPartitionState.
   */
  @Override
  public boolean isOfflineForPartition(String dbName, int partitionId) {
    StateModel model = _stateModelFactory.getStateModelForPartition(dbName, partitionId);
    if (model == null) {
      return true;
    }
    return model.getCurrentState().equals(OFFLINE_STATE);
  }

  @Override
  public Mode getMode() {
    return _mode;
  }

  /**
   * True when at least one partition of the database has a state model here, whatever its state.
   */
  @Override
  public boolean hasState(String dbName) {
    Map<PartitionState, Set<Integer>> allStateForDatabase = getAllStateForDatabase(dbName);
    return !allStateForDatabase.isEmpty();
  }

  /**
   * Returns null, not an empty set, when no partition of the database is MASTER here.
   */
  @Override
  public Set<Integer> getMasteredPartitions(String dbName) {
    return getPartitionsByState(dbName, PartitionState.MASTER);
  }

  /**
   * Walks every state model, parses its key into a database name and partition id, and groups
   * matching ids by database. Databases with no matching partition are absent from the map.
   */
  private Map<String, Set<Integer>> getPartitionsByState(Set<PartitionState> states) {
    Map<String, Set<Integer>> partitions = new HashMap<String, Set<Integer>>();
    Map<String, StateModel> stateModelMap = _stateModelFactory.getStateModelMap();

    for (String partition : stateModelMap.keySet()) {
      if (isInStateSet(states, stateModelMap.get(partition).getCurrentState())) {
        EspressoStateUnitKey key = new EspressoStateUnitKey(partition);
        if (!partitions.containsKey(key.getDBName())) {
          partitions.put(key.getDBName(), new HashSet<Integer>());
        }
        partitions.get(key.getDBName()).add(key.getPartitionId());
      }
    }
    return partitions;
  }

  @Override
  public Map<String, Set<Integer>> getPartitionsByState(PartitionState state) {
    Set<PartitionState> states = new HashSet<PartitionState>();
    states.add(state);
    return getPartitionsByState(states);
  }

  /**
   * HashMap.get yields null when the database has no partition in the requested state.
   */
  @Override
  public Set<Integer> getPartitionsByState(String dbName, PartitionState state) {
    return getPartitionsByState(state).get(dbName);
  }

  /**
   * The comparison ignores case, so a current state of "master" matches PartitionState.MASTER.
   */
  private boolean isInStateSet(Set<PartitionState> states, String state) {
    for (PartitionState stateFilter : states) {
      if (stateFilter.getState().equalsIgnoreCase(state)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Groups this database's partition ids by current state. The result is empty when no state model
   * belongs to the database, which is what hasState tests.
   */
  @Override
  public Map<PartitionState, Set<Integer>> getAllStateForDatabase(String dbName) {
    Map<String, StateModel> stateModelMap = _stateModelFactory.getStateModelMap();
    Map<PartitionState, Set<Integer>> stateMap = new HashMap<PartitionState, Set<Integer>>();
    for (String partition : stateModelMap.keySet()) {
      EspressoStateUnitKey key = new EspressoStateUnitKey(partition);
      if (key.getDBName().equals(dbName)) {
        String currentState = stateModelMap.get(partition).getCurrentState();
        PartitionState p = PartitionState.fromString(currentState);
        if (!stateMap.containsKey(p)) {
          stateMap.put(p, new HashSet<Integer>());
        }
        stateMap.get(p).add(key.getPartitionId());
      }
    }
    return stateMap;
  }

  @Override
  public KeyGenerator getKeyGenerator() {
    return _keyGen;
  }

  /**
   * Read from the participant manager, so this works only after start().
   */
  @Override
  public String getClusterName() {
    return _participantClusterManager.getClusterName();
  }

  @Override
  public HelixManager getClusterManager() {
    return _participantClusterManager;
  }

  public String getStateModelRefName() {
    return _stateModelRefName;
  }

  /**
   * The partition count comes from the schema's partition manager. In dynamic mode with sync
   * rebalancing off, the schema is only logged and no Helix resource is created.
   */
  @Override
  public void addDatabase(DBSchema dbSchema) {
    String dbName = dbSchema.getName();
    if (shouldRebalanceOnSchemaSync()) {
      _participantClusterManager
          .getClusterManagmentTool()
          .addResource(_participantClusterManager.getClusterName(), dbName,
              dbSchema.getPartitionManager().getNumPartitions(), _stateModelRefName);
      rebalanceDatabase(dbName);
      LOG.info("Adding database schema and automatically rebalancing. dbName=" + dbName);
    } else {
      LOG.info("Adding database schema. Automatic rebalancing is disabled. dbName=" + dbName);
    }
  }

  /**
   * Static mode always rebalances; dynamic mode follows the configuration flag.
   */
  public boolean shouldRebalanceOnSchemaSync() {
    return (_mode == Mode.STATIC || _rebalanceOnSchemaSync);
  }

  public boolean shouldRebalanceOnSchemaDelete() {
    return (_mode == Mode.STATIC || _rebalanceOnSchemaDelete);
  }

  /**
   * The Helix resource is dropped only when delete rebalancing is on (always in static mode);
   * otherwise only a log line is written.
   */
  @Override
  public void dropDatabase(String dbName) {
    if (shouldRebalanceOnSchemaDelete()) {
      _participantClusterManager.getClusterManagmentTool()
          .dropResource(_participantClusterManager.getClusterName(), dbName);
      LOG.info("Dropping database schema and automatically rebalancing. dbName=" + dbName);
    } else {
      LOG.info("Dropping database schema. Automatic rebalancing is disabled. dbName=" + dbName);
    }
  }

  /**
   * Replaces the resource's ideal state in one of two ways. For a MasterSlave resource on the
   * MYSQL channel, the MySQL topology generator places _defaultReplicationNumber replicas. Any
   * other case goes to the storage-node calculator.
   */
  private void rebalanceDatabase(String dbName) {
	  LOG.info("Rebalancing " + dbName + " replication channel "+ _asyncReplicationEngine.getChannel());

    HelixAdmin mgmtTool = _participantClusterManager.getClusterManagmentTool();
    String clusterName = _participantClusterManager.getClusterName();
    List<String> nodeNames = mgmtTool.getInstancesInCluster(_participantClusterManager.getClusterName());
    IdealState idealState = mgmtTool.getResourceIdealState(clusterName, dbName);
   
    int partitions = idealState.getNumPartitions();
    IdealState newIdealState = null;
    if (("MYSQL".equals(_asyncReplicationEngine.getChannel())) &&
        idealState.getStateModelDefRef().equals(_stateModelRefName)) {      
    	HelixDataAccessor accessor = _participantClusterManager.getHelixDataAccessor();
    	
    	newIdealState=
    	          TopologyGeneratorForMysqlBasedReplication.doAssignment(accessor, clusterName,
    	                                                      _defaultReplicationNumber, partitions,
    	                                                      dbName);
    	newIdealState.setReplicas(Integer.toString(_defaultReplicationNumber));

    	mgmtTool.setResourceIdealState(clusterName, dbName, newIdealState);
        // Keeps the MYSQL rebalancer's view of ideal states in line with the one just written.
        if (_rebalancer != null) {
          _rebalancer.updateResourceIdealStates(accessor);
        }
        
    } else  {
    	// With replicas fixed at 1, the calculator receives replicas - 1 = 0 as its extra-replica
    	// count, and the stored replica count is "1".
    	int replicas = 1;  
    	ZNRecord newIdealStateRecord =
    		        IdealStateCalculatorForStorageNode.calculateIdealState(nodeNames, partitions,
    		                                                               replicas - 1,
    		                                                               idealState.getResourceName(),
    		                                                               MASTER_STATE, SLAVE_STATE);
    	newIdealState = new IdealState(newIdealStateRecord);
    	newIdealState.setReplicas(Integer.toString(replicas));
    	// Carries over the old state model reference, because the calculated record does not set
    	// one.
    	newIdealState.setStateModelDefRef(idealState.getStateModelDefRef());

    	mgmtTool.setResourceIdealState(clusterName, dbName, newIdealState);
    }
   
    LOG.debug(dbName + "  id = " + newIdealState.getId().toString() + " rebalanced.");
  }

  /**
   * Immutable snapshot of the cluster settings that the public constructor unpacks.
   */
  public static class StaticConfig {
    private final String _zkAddress, _clusterName, _hostName, _mode, _keyGenRoot;
    private final String _schemaRoot;
    private final boolean _rebalanceOnSchemaSync;
    private final boolean _rebalanceOnSchemaDelete;
    private final boolean _slaveBackups;
    private final boolean _forceBootstrapSlave;
    private final int _defaultReplicationNumber;

    public StaticConfig(String zkAddress, String clusterName, String hostName, String mode,
        String keyGenRoot, String schemaRoot, boolean rebalanceOnSchemaSync,
        boolean rebalanceOnSchemaDelete, boolean forceBootstrapSlave, boolean slaveBackups) {
      _mode = mode;
      _zkAddress = zkAddress;
      _clusterName = clusterName;
      _hostName = hostName;
      _keyGenRoot = keyGenRoot;
      _schemaRoot = schemaRoot;
      _rebalanceOnSchemaSync = rebalanceOnSchemaSync;
      _rebalanceOnSchemaDelete = rebalanceOnSchemaDelete;
      _forceBootstrapSlave = forceBootstrapSlave;
      _slaveBackups = slaveBackups;
      // This overload fixes the replication number at 3.
      _defaultReplicationNumber = 3;
    }

    public StaticConfig(String zkAddress, String clusterName, String hostName, String mode,
        String keyGenRoot, String schemaRoot, boolean rebalanceOnSchemaSync,
        boolean rebalanceOnSchemaDelete, boolean forceBootstrapSlave, boolean slaveBackups,
        int defaultReplicationNumber) {
      _mode = mode;
      _zkAddress = zkAddress;
      _clusterName = clusterName;
      _hostName = hostName;
      _keyGenRoot = keyGenRoot;
      _schemaRoot = schemaRoot;
      _rebalanceOnSchemaSync = rebalanceOnSchemaSync;
      _rebalanceOnSchemaDelete = rebalanceOnSchemaDelete;
      _forceBootstrapSlave = forceBootstrapSlave;
      _slaveBackups = slaveBackups;
      _defaultReplicationNumber = defaultReplicationNumber;
    }

    public int getDefaultReplicationNumber() {
      return _defaultReplicationNumber;
    }

    public String getKeyGenRoot() {
      return _keyGenRoot;
    }

    public String getSchemaRoot() {
      return _schemaRoot;
    }

    public String getMode() {
      return _mode;
    }

    public String getZkAddress() {
      return _zkAddress;
    }

    public String getClusterName() {
      return _clusterName;
    }

    public String getHostName() {
      return _hostName;
    }

    public boolean getRebalanceOnSchemaSync() {
      return _rebalanceOnSchemaSync;
    }

    public boolean getRebalanceOnSchemaDelete() {
      return _rebalanceOnSchemaDelete;
    }

    public boolean getForceBootstrapSlave() {
      return _forceBootstrapSlave;
    }

    public boolean getSlaveBackups() {
      return _slaveBackups;
    }
  }

  /**
   * Mutable builder; build() resolves the host name and copies every field into a StaticConfig.
   */
  public static class Config implements ConfigBuilder<StaticConfig> {

    /**
     * Also compared with the mode string by the outer constructor to select DYNAMIC.
     */
    private static final String DEFAULT_CLUSTERMANAGER_MODE = "dynamic";
    /**
     * Sentinel meaning the host name should be looked up from the local machine in build().
     */
    private static final String USE_LOCAL_HOSTNAME = "useLocalHostname";

    private String _zkAddress = "localhost:2181";
    private String _clusterName = "ESPRESSO_STORAGE";
    private String _hostName = USE_LOCAL_HOSTNAME;
    private String _mode = DEFAULT_CLUSTERMANAGER_MODE;
    private String _keyGenRoot = "/espresso_keygen";
    private String _schemaRoot = "/tmp/espresso-schemas";
    private boolean _rebalanceOnSchemaSync = false;
    private boolean _rebalanceOnSchemaDelete = false;
    private boolean _forceBootstrapSlave = false;
    private boolean _slaveBackups = false;
    private int _defaultReplicationNumber = 3;

    @Override
    public StaticConfig build() throws InvalidConfigException {
      // build() overwrites the sentinel with the resolved canonical name, so later builds reuse
      // that name without a new lookup.
      if (_hostName.equals(USE_LOCAL_HOSTNAME)) {
        try {
          _hostName = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
          throw new InvalidConfigException("Could not get local host information", e);
        }
      }
      return new StaticConfig(_zkAddress, _clusterName, _hostName, _mode, _keyGenRoot, _schemaRoot,
          _rebalanceOnSchemaSync, _rebalanceOnSchemaDelete, _forceBootstrapSlave, _slaveBackups,
          _defaultReplicationNumber);
    }

    public String getSchemaRoot() {
      return _schemaRoot;
    }

    public void setSchemaRoot(String schemaRoot) {
      _schemaRoot = schemaRoot;
    }

    public boolean getRebalanceOnSchemaSync() {
      return _rebalanceOnSchemaSync;
    }

    public void setRebalanceOnSchemaSync(boolean rebalanceOnSchemaSync) {
      _rebalanceOnSchemaSync = rebalanceOnSchemaSync;
    }

    public boolean getRebalanceOnSchemaDelete() {
      return _rebalanceOnSchemaDelete;
    }

    public void setRebalanceOnSchemaDelete(boolean rebalanceOnSchemaDelete) {
      _rebalanceOnSchemaDelete = rebalanceOnSchemaDelete;
    }

    public void setDefaultReplicationNumber(int replicationNumber) {
      _defaultReplicationNumber = replicationNumber;
    }

    public int getDefaultReplicationNumber() {
      return _defaultReplicationNumber;
    }

    public String getZkAddress() {
      return _zkAddress;
    }

    public void setZkAddress(String zkAddress) {
      _zkAddress = zkAddress;
    }

    public String getClusterName() {
      return _clusterName;
    }

    public void setClusterName(String clusterName) {
      _clusterName = clusterName;
    }

    public String getHostName() {
      return _hostName;
    }

    public void setHostName(String hostName) {
      _hostName = hostName;
    }

    public String getMode() {
      return _mode;
    }

    public void setMode(String mode) {
      _mode = mode;
    }

    public String getKeyGenRoot() {
      return _keyGenRoot;
    }

    public void setKeyGenRoot(String keyGenRoot) {
      _keyGenRoot = keyGenRoot;
    }

    public boolean getForceBootstrapSlave() {
      return _forceBootstrapSlave;
    }

    public void setForceBootstrapSlave(boolean forceBootstrapSlave) {
      _forceBootstrapSlave = forceBootstrapSlave;
    }

    public boolean getSlaveBackups() {
      return _slaveBackups;
    }

    public void setSlaveBackups(boolean enableSlaveBackups) {
      _slaveBackups = enableSlaveBackups;
    }
  }

  @Override
  public void shutdownSynchronously() {
    // Mastered partitions are captured before any manager is disconnected;
    // waitForMastershipTransfer at the end uses this list.
    Map<String, Set<Integer>> masterPartitions = getPartitionsByState(PartitionState.MASTER);
    // The participant is disconnected first, then the spectator and the controller when they
    // exist, then the stores are stopped.
    if (_participantClusterManager.isConnected()) {
      _participantClusterManager.disconnect();
      LOG.info("Disconnected from _participantClusterManager");
    }
    if (null != _spectatorClusterManager && _spectatorClusterManager.isConnected()) {
      _spectatorClusterManager.disconnect();
      LOG.info("Disconnected from _spectatorClusterManager");
    }
    if (null != _controllerClusterManager && _controllerClusterManager.isConnected()) {
      _controllerClusterManager.disconnect();
      LOG.info("Disconnected from _controllerClusterManager");
    }
    if (_store != null) {
      _store.stop();
      LOG.info("Stopped _store");
     }
    if (_partitionStateStore != null) {
      _partitionStateStore.stop();
      LOG.info("Stopped _partitionStateStore");
    }


    // A replication shutdown failure is logged so that the remaining steps still run.
    if (_asyncReplicationEngine != null) {
      try {
        _asyncReplicationEngine.shutdownClient();
        LOG.info("Done with _asyncReplicationEngine shutdown");
      } catch (Exception e) {
        LOG.error("Unable to shutdown asyncReplicationEngine cleanly", e);
      }
    }


    if (_keyGen != null) {
      _keyGen.shutdown();
      LOG.info("Done with _keyGen shutdown");
    }
    // The wait comes last, after every local component has stopped, and it returns early unless
    // MYSQL replication was in use and this node mastered partitions.
    LOG.info("Shutdown: Begin waiting for mastership transfer of all mastered partitions");
    waitForMastershipTransfer(masterPartitions);
    LOG.info("Shutdown: Done waiting for mastership transfer of all mastered partitions");
  }

  private void waitForMastershipTransfer(Map<String, Set<Integer>> masterPartitions) {
  if ((_asyncReplicationEngine == null) ||
      !"MYSQL".equals(_asyncReplicationEngine.getChannel()) ||
      masterPartitions.isEmpty()) {
    return;
  }
  // Waits at most 60 seconds, polling every 100 ms.
  long waitTimeMillis = 60000;
  long endTime = System.currentTimeMillis() + waitTimeMillis;
  // create zk manager
  HelixManager manager = null;
  try {
    // A separate administrator connection reads external views, because the participant and
    // spectator are already disconnected at this point.
    manager =
        HelixManagerFactory.getZKHelixManager(_clusterName, "ADMIN",
                                              InstanceType.ADMINISTRATOR, _zkAddress);
    manager.connect();

    boolean allDone = true;
    HashSet<String> notDoneSet = new HashSet<String>();
    do {
      Thread.sleep(100);
      allDone = true;
      // get external view
      HelixDataAccessor accessor = manager.getHelixDataAccessor();
      PropertyKey.Builder keyBuilder = accessor.keyBuilder();
      Map<String, ExternalView> extViews = accessor.getChildValuesMap(keyBuilder.externalViews());
      // Missing or empty external views count as not done, so polling continues until the
      // deadline.
      if ((null == extViews) || extViews.isEmpty()) {
        allDone = false;
        continue;
      }

      for (String dbName : masterPartitions.keySet()) {
        for (int partitionId : masterPartitions.get(dbName)) {
          // a partition is done once another instance has become its master
          boolean isPartitionDone = false;
          String partitionName = new Partition(dbName, partitionId).toString();
          // Every partition is added to the not-done set on each pass and removed only when
          // another instance shows MASTER. The final set therefore lists partitions still without
          // a new master.
          notDoneSet.add(partitionName);
          ExternalView ev = extViews.get(dbName);
          if (ev != null) {
            Map<String, String> stateMap = ev.getStateMap(partitionName);
            if (stateMap != null) {
              for (String instance : stateMap.keySet()) {
                // This node's own entry is skipped, so only a different instance reporting MASTER
                // completes the partition.
                if (!instance.equals(_instanceName)) {
                  if (stateMap.get(instance).equalsIgnoreCase(MASTER_STATE)) {
                    isPartitionDone = true;
                    notDoneSet.remove(partitionName);
                    break;
                  }
                }
              }
            }
          }
          // A single partition still without a new master keeps the loop running until the
          // deadline.
          allDone = allDone && isPartitionDone;
        }
      }
    } while (!allDone && (System.currentTimeMillis() < endTime));

    LOG.info("Shutdown: Wait for mastership transfer " + (allDone ? "Done" : "Timed out"));
    if (!notDoneSet.isEmpty()) {
      LOG.info("Shutdown: Partitions for which mastership transfer timed out:" + notDoneSet);
    }
  } catch (Exception e) {
    // Errors are logged, not thrown, so shutdown completes; the administrator connection is closed
    // in finally either way.
    LOG.error("Shutdown: Exception while waiting for mastership transfer during shutdown", e);
  } finally{
    if (manager != null){
      manager.disconnect();
    }
  }
}

  /**
   * Checks against the shared master highwater-mark store; incrementGeneration uses the private
   * overload with a caching store.
   */
  @Override
  public void checkConsistency(
    String dbName, Integer partitionId, EspressoSCN localSCN, int startGlobalGen, int endGlobalGen)
    throws Exception {
    checkConsistency(_masterHwmStore, dbName, partitionId, localSCN, startGlobalGen, endGlobalGen);
  }

  private void checkConsistency(
      MasterHighwaterMarkStore hwmStore,
      String dbName, Integer partitionId, EspressoSCN localSCN,
      int startGlobalGen, int endGlobalGen)
      throws Exception
  {
    // Static mode, and channels other than MYSQL or DATABUS, skip the check and report nothing.
    if (!shouldCheckConsistency()) {
      return;
    }

    ConsistencyStats stats = new ConsistencyStats();
    try {
      Partition partition = new Partition(dbName, partitionId);
      ConsistencyChecker consistencyChecker = new ConsistencyChecker(partition, hwmStore);
      consistencyChecker.checkConsistency(localSCN, startGlobalGen, endGlobalGen);
      stats.setIsConsistencyError(false);

      // Each check publishes a ConsistencyStats sample for the partition, with the error flag set
      // false on success and true on failure.
      _consistencyMonitor.notify(stats, new MonitoringUnit(dbName, partitionId));
    } catch (EspressoException e) {
      stats.setIsConsistencyError(true);
      _consistencyMonitor.notify(stats, new MonitoringUnit(dbName, partitionId));

      LOG.error("checkConsistency() failed", e);
      // The EspressoException is rethrown after it is reported; other exception types propagate
      // without a monitor sample.
      throw e;
    }
  }

  /**
   * Consistency is checked only in dynamic mode with the MYSQL or DATABUS channel; a replication
   * engine must be registered by then.
   */
  private boolean shouldCheckConsistency() {
    if (_mode.equals(ClusterManagerAdmin.Mode.STATIC)) {
      return false;
    }
    // should check consistency only in combination with Databus or MySql
    boolean shouldCheckConsistency =
        (_asyncReplicationEngine.getChannel().equals("MYSQL")
        || _asyncReplicationEngine.getChannel().equals("DATABUS"));
    return shouldCheckConsistency;
  }

  /**
   * True when no writes exist between the two SCNs. Example: if skipping empty ranges from
   * smallSCN lands exactly on largeSCN, the gap is empty; landing earlier returns false; landing
   * past it throws. A null bound counts as empty.
   */
  @Override
  public boolean isEmptySCNGap(
    String dbName, int partitionId, EspressoSCN smallSCN, EspressoSCN largeSCN) throws Exception {

    if ((smallSCN == null) || (largeSCN == null)) {
      return true;
    }

    if (smallSCN.compareTo(largeSCN) > 0) {
      throw new IllegalArgumentException(
        "smallSCN=" + smallSCN + " is actually larger than the largeSCN=" + largeSCN);
    }

    ConsistencyChecker consistencyChecker =
      new ConsistencyChecker(new Partition(dbName, partitionId), _masterHwmStore);
    EspressoSCN endSCN = consistencyChecker.skipEmptySCNRange(smallSCN);
    if (endSCN.compareTo(largeSCN) > 0) {
      throw new IllegalStateException("smallSCN" + smallSCN + " skip to endSCN=" + endSCN
          + " is larger than the largeSCN=" + largeSCN);
    }

    return endSCN.equals(largeSCN);
  }

  /**
   * Opens a new generation for a partition this node is taking over as master. It checks the local
   * SCN against the global highwater mark, writes a new master entry, then sets the local SCN to
   * the new generation's start. Static mode, or a missing or disabled replication engine, makes
   * this a no-op.
   */
  @Override
  public void incrementGeneration(String dbName, Integer partitionId) throws Exception {
    if (_mode.equals(ClusterManagerAdmin.Mode.STATIC)) {
      return;
    }

    if ((_asyncReplicationEngine == null) || !_asyncReplicationEngine.isEnabled()) {
      return;
    }

    Partition partition = new Partition(dbName, partitionId);

    EspressoSCN localSCN = _indexedStoreAdmin.getPrimarySCN(dbName, partitionId);
    LOG.info("Got SCN for partition" + dbName + "_" + partitionId + " as " + localSCN);

    String instanceName = getInstanceName();
    // With indexed data on DATABUS, the index must not be ahead of the primary SCN before a new
    // generation begins; otherwise this throws IllegalStateException.
    if (_indexedStoreAdmin.dbHasIndex(dbName) &&
        _asyncReplicationEngine.getChannel().equals("DATABUS")) {
      // check to make sure primarySCN moved beyond index SCN
      EspressoSCN indexSCN = _indexedStoreAdmin.getIndexSCN(dbName, partitionId);
      if (indexSCN.getSCN() > localSCN.getSCN()) {
        throw new IllegalStateException("IndexSCN:" + indexSCN + " > primarySCN:" + localSCN
            + " for partition:" + partition);
      }
    }

    // A caching store over the same backing store reads the current entry and record once, and
    // both reads feed the write below.
    CachingMasterHighwaterMarkStore cachingHwmStore =
        new CachingMasterHighwaterMarkStore(_hwmBackingStore,
            ClusterManagerAdmin.MASTER_GEN_INFO);

    MasterHighwaterMarkEntry currentHwmEntry = cachingHwmStore.getLatestEntry(partition);

    EspressoSCN currentGlobalHwmSCN = (currentHwmEntry != null) ? currentHwmEntry.getSCN() : null;
    String currentMaster = (currentHwmEntry != null) ? currentHwmEntry.getMaster() : null;

    // Checks generations from the local one up to the global one. Example: local generation 4 and
    // global 6 checks 4 through 6; with no global entry, only generation 4 is checked.
    checkConsistency(cachingHwmStore, dbName, partitionId, localSCN,
        localSCN.getGeneration(),
        (currentGlobalHwmSCN != null) ? currentGlobalHwmSCN.getGeneration() : localSCN.getGeneration());

    ZNRecord currentRecord = cachingHwmStore.getProperty(partition);
    // The record read above is passed along, so the write is made against it rather than against a
    // fresh read.
    writeHwmEntryForNewGen(currentRecord, localSCN, partition, instanceName, currentGlobalHwmSCN, currentMaster);

    // Re-reads through the uncached store to obtain the entry just written; the assert is active
    // only when assertions are enabled.
    MasterHighwaterMarkEntry latestEntry = _masterHwmStore.getLatestEntry(partition);
    assert (latestEntry != null);

    EspressoSCN newScn = latestEntry.getSCN();
    LOG.info("Starting new generation with startSCN:" + newScn);
    // The store's SCN becomes the new generation's start, e.g. (6,1) after a generation 5.
    _indexedStoreAdmin.setEspressoSCN(dbName, partitionId, newScn.getGeneration(), newScn.getSequence());
  }

  /**
   * The new generation follows whichever generation is higher. Example: local (5,120) and global
   * (7,40) give prevGenEndSCN (7,40) and a start of (8,1); local (5,120) and global (5,90) give
   * (5,120) and (6,1).
   */
  private void writeHwmEntryForNewGen(
    ZNRecord currentRecord, EspressoSCN localSCN, Partition partition, String instanceName,
    EspressoSCN currentGlobalHwmSCN, String lastKnownMaster) throws Exception {
    EspressoSCN prevGenEndSCN = localSCN;
    if ((currentGlobalHwmSCN != null) && (currentGlobalHwmSCN.getGeneration() > localSCN.getGeneration())) {
      prevGenEndSCN = currentGlobalHwmSCN;
    }

    EspressoSCN newGenStartSCN = new EspressoSCN(prevGenEndSCN.getGeneration() + 1, 1);
    // The session id is null when there is no connected participant, and the entry is written
    // without one.
    String sessionID =
        ((_participantClusterManager != null) && _participantClusterManager.isConnected()) ?
            _participantClusterManager.getSessionId() : null;
    MasterHighwaterMarkEntry newEntry =
        _masterHwmStore.prepareNewEntry(partition, prevGenEndSCN, newGenStartSCN, lastKnownMaster,
            instanceName, sessionID);
    LOG.info("newEntry =" + newEntry);

    _masterHwmStore.write(currentRecord, newEntry);
  }

  @Override
  public EspressoSCN getPrimarySCN(String dbName, int partitionId) {
    return _indexedStoreAdmin.getPrimarySCN(dbName, partitionId);
  }

  /**
   * Stores the transition together with the current generation, sequence and session id. A missing
   * SCN throws before anything is recorded; a disconnected participant records a null session.
   */
  @Override
  public void recordStateTransition(
    String dbName, Integer partitionId, String from, String to) throws EspressoException {
    EspressoSCN scn = getPrimarySCN(dbName, partitionId);
    if (scn == null) {
      throw new EspressoException("Unable to retrieve SCN");
    }
    String sessionID =
        _participantClusterManager.isConnected() ? _participantClusterManager.getSessionId() : null;
    int generation = scn.getGeneration();
    int sequence = scn.getSequence();
    _indexedStoreAdmin.recordStateTransition(
      dbName, partitionId, sessionID, from, to, generation, sequence);
  }

  /**
   * Records a slave highwater mark for every partition this node holds as SLAVE, taking each SCN
   * from the map.
   */
  @Override
  public void recordSlaveHwm(Map<String, EspressoSCN> slaveSCNs) throws Exception {
    String instance = getClusterManager().getInstanceName();
    Map<String, Set<Integer>> slavePartitions = getPartitionsByState(PartitionState.SLAVE);

    // All keys are checked before any entry is written, so one missing SCN aborts the call with
    // nothing recorded.
    for (String dbName : slavePartitions.keySet()) {
      Set<Integer> partitions = slavePartitions.get(dbName);
      for (int partitionId : partitions) {
        String partition = Joiner.on("_").join(dbName,partitionId);
        if (!slaveSCNs.containsKey(partition)){
          throw new EspressoException("Unable to record slave HWM. SCN not found for partition " + partition);
        }
      }
    }

    // The SCNs are looked up with Partition.toString() as the key.
    for (String dbName : slavePartitions.keySet()) {
      Set<Integer> partitions = slavePartitions.get(dbName);
      for (int partitionId : partitions) {
        Partition partition = new Partition(dbName, partitionId);
        EspressoSCN scn = slaveSCNs.get(partition.toString());
        recordSlaveHwm(instance, partition, scn);
      }
    }
  }

  /**
   * Each slave entry stores the latest master entry's master and starting SCN next to the slave
   * SCN; both are null when no master entry exists yet.
   */
  @Override
  public void recordSlaveHwm(String instance, Partition partition, EspressoSCN scn)
    throws Exception {
    MasterHighwaterMarkEntry masterHwmEntry = _masterHwmStore.getLatestEntry(partition);
    String masterInstance = masterHwmEntry != null ? masterHwmEntry.getMaster() : null;
    EspressoSCN masterStartSCN = masterHwmEntry != null ? masterHwmEntry.getSCN() : null;
    String sessionID =
        ((_participantClusterManager != null) && _participantClusterManager.isConnected()) ?
            _participantClusterManager.getSessionId() : null;
    SlaveHighwaterMarkEntry newEntry =
        _slaveHwmStore.prepareNewEntry(
          partition, scn, instance, masterInstance, masterStartSCN, sessionID);
    _slaveHwmStore.write(instance, newEntry);
  }

  public static String getMasterHwmPath(String dbName) {
    return String.format("%s/%s", ClusterManagerAdmin.MASTER_GEN_INFO, dbName);
  }

  public static String getSlaveHwmPath(String instance) {
    return String.format("%s/%s", ClusterManagerAdmin.SLAVE_GEN_INFO, instance);
  }

  @Override
  public String getInstanceName() {
    return _instanceName;
  }

  @Override
  public EspressoStorageStateModelFactory getStorageStateModelFactory() {
    return _stateModelFactory;
  }

  /**
   * A null list throws at once. Until this is called, bootstrapPartition and forced slave
   * bootstrap do nothing.
   */
  public void registerPartitionRestorers(List<RestoreTask> restorers) {
    if (restorers == null) {
      throw new RuntimeException("Restore Handlers have not been"
          + " initialized. Cannot registerPartitionRestorers");
    }
    _restoreHandlers = restorers;
  }


  @Override
  public void registerQueueManager(SchedulerQueueManager schedulerQueueManager) {
    _utilityTaskQueueManager = schedulerQueueManager;
  }

  @Override
  public void registerIndexedStoreAdministrator(IndexedStoreAdministrator indexedStoreAdministrator){
    _indexedStoreAdmin = indexedStoreAdministrator;
  }

  @Override
  public void registerAsyncReplicationEngine(AsynchronousReplicationEngine asynchronousReplicationEngine){
    _asyncReplicationEngine = asynchronousReplicationEngine;
  }

  /**
   * The backing store replaced here is also the one incrementGeneration's caching store reads;
   * start() rebuilds both stores, so call this afterwards to take effect.
   */
  public void registerMasterHighWaterMarkStore(MasterHighwaterMarkStore store, HighwaterMarkBackingStore<ZNRecord> backingStore) {
    _masterHwmStore = store;
    _hwmBackingStore = backingStore;
  }

  /**
   * Replaces the same shared backing store as registerMasterHighWaterMarkStore, so the last call
   * decides which backing store is used.
   */
  public void registerSlaveHighWaterMarkStore(SlaveHighwaterMarkStore store, HighwaterMarkBackingStore<ZNRecord> backingStore) {
    _slaveHwmStore = store;
    _hwmBackingStore = backingStore;
  }

  public MasterHighwaterMarkStore getMasterHighWaterMarkStore() {
    return _masterHwmStore;
  }

  public SlaveHighwaterMarkStore getSlaveHighWaterMarkStore() {
    return _slaveHwmStore;
  }

  /**
   * Partitions that share a hash slot share a flag, so a colliding partition reports true once
   * another partition's shutdown has begun.
   */
  @Override
  public boolean isShutdownInitiated(Partition partition) {
    return _partitionShutdownList[getPartitionIndex(partition)].get();
  }

  @Override
  public void initiateShutdown(Partition partition) {
    _partitionShutdownList[getPartitionIndex(partition)].set(true);
  }

  /**
   * Reports every partition as ready for shutdown.
   */
  @Override
  public boolean isReadyForShutdown(Partition partition) {
    return true;
  }


  /**
   * True as soon as any slot has been flagged by initiateShutdown.
   */
  @Override
  public boolean isShutdownInitiated() {
    for (int i = 0; i < _partitionShutdownList.length; i++) {
      if (_partitionShutdownList[i].get()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Masking clears the sign bit before the modulo, e.g. hashCode -7 becomes 2147483641, which maps
   * to slot 641.
   */
  private int getPartitionIndex(Partition key) {
    return (key.hashCode() & Integer.MAX_VALUE) % PARTITION_SHUTDOWN_LIST_SIZE;
  }

  @Override
  public boolean dbHasIndex(String dbName) throws EspressoException {
    return _indexedStoreAdmin.dbHasIndex(dbName);
  }

  /**
   * Sends a message to the controller and blocks for up to timeoutMs. Success is decided by the
   * callback completing; otherwise this throws SchedulerMessagingException, with the message
   * noting a timeout when one occurred.
   */
  private void sendControllerMsg(Message controllerMessage, int timeoutMs, final String desc)
      throws SchedulerMessagingException {
    Criteria recipientCriteria = new Criteria();
    recipientCriteria.setRecipientInstanceType(InstanceType.CONTROLLER);
    recipientCriteria.setSessionSpecific(false);
    ClusterMessagingService svc = _participantClusterManager.getMessagingService();

    AsyncCallback callback = new AsyncCallback() {
      @Override
      public void onTimeOut() {
        LOG.error("Received timeout for Message:" + desc);
      }

      @Override
      public void onReplyMessage(Message msg) {
        LOG.info("Received response for Message " + msg.toString());
      }
    };

    int numMsg = svc.sendAndWait(recipientCriteria, controllerMessage, callback, timeoutMs);
    LOG.info("Sent " + numMsg + " messages:" + desc);
    String msg = null;

    if (callback.isDone()) {
      LOG.info("Successfully sent message :" + desc);
    } else {
      msg = "Error while sending message:" + desc;
      if (callback.isTimedOut()) {
        msg += ". MessageTimed out.";
      }
      throw new SchedulerMessagingException(msg);
    }
  }

  /**
   * Sends a participant error report with a wildcard target session, asking the controller to
   * disable this one partition; this waits up to 60 seconds and throws if the send does not
   * complete.
   */
  @Override
  public void disablePartition(Partition partition) throws SchedulerMessagingException {
    //Send a Error Report message instructing the Helix Controller to Disable this partition
    int timeoutMs = 60000;

    Message errMsg =
        new Message(Message.MessageType.PARTICIPANT_ERROR_REPORT, UUID.randomUUID().toString());
    errMsg.setTgtSessionId("*");
    errMsg.setResourceName(partition.getDbName());
    errMsg.setPartitionName(partition.toString());
    errMsg.getRecord().setSimpleField("ActionOnError",
        DefaultParticipantErrorMessageHandlerFactory.ActionOnError.DISABLE_PARTITION.toString());

    sendControllerMsg(errMsg, timeoutMs, "Disable Partition " + partition.toString());
  }

  /**
   * Asks the controller to disable this whole instance. The flag is set only after a successful
   * send, so a failed send is logged and a later call tries again.
   */
  @Override
  public void storageEngineDown() {
    // Only send disable-instance message once
    if (_hasDisabledStorageNode) {
      LOG.info("Disable storage node message has already been sent. Skip it.");
      return;
    }
    int timeoutMs = 60000;
    Message errMsg =
        new Message(Message.MessageType.PARTICIPANT_ERROR_REPORT, UUID.randomUUID().toString());
    errMsg.setTgtSessionId("*");
    errMsg.getRecord().setSimpleField("ActionOnError",
        DefaultParticipantErrorMessageHandlerFactory.ActionOnError.DISABLE_INSTANCE.toString());
    try {
      sendControllerMsg(errMsg, timeoutMs, "Disable Storage Node Instance");
      _hasDisabledStorageNode = true;
    } catch (SchedulerMessagingException e) {
      LOG.error("Could not mark Storage node down:", e);
    }
  }

  /**
   * A null database name hashes the empty key, so every such call shares one stripe. Example:
   * "a_1" has hashCode 96211, and 96211 % 10240 selects stripe 4051.
   */
  private ReadWriteLock getLock(String dbName, int partitionId) {
    String key = "";
    if (dbName != null) {
      key = dbName + "_" + partitionId;
    }

    return _lockTable[((key.hashCode()) & Integer.MAX_VALUE) % _lockTable.length];
  }

  private boolean canBootstrap() {
    return (_restoreHandlers != null);
  }

  /**
   * Boolean form of the consistency check for callers that must not throw. Failures are logged at
   * info level and no monitor sample is published.
   */
  @Override
  public boolean isStateConsistent(
    String dbName, Integer partitionId, EspressoSCN localSCN, int startGlobalGen, int endGlobalGen) {
    if (!shouldCheckConsistency()) {
      return true;
    }

    Partition partition = new Partition(dbName, partitionId);
    try {
      ConsistencyChecker consistencyChecker = new ConsistencyChecker(partition, _masterHwmStore);
      consistencyChecker.checkConsistency(localSCN, startGlobalGen, endGlobalGen);
      return true;
    } catch (Exception e) {
      LOG.info("Consistency check failed for Partition " + partition.toString() + " at SCN "
          + localSCN);
      return false;
    }
  }

  /**
   * Runs when the participant connects. An instance missing from the cluster throws
   * IllegalStateException. An enabled instance checks every hosted MasterSlave partition. A
   * disabled instance skips the checks.
   */
  public void onPreConnect() {
    // perform pre-connect related checks

    // make sure that this instance is part of this cluster
    HelixDataAccessor accessor = _participantClusterManager.getHelixDataAccessor();
    PropertyKey.Builder keyBuilder = accessor.keyBuilder();
    InstanceConfig instanceConfig =
        accessor.getProperty(keyBuilder.instanceConfig(_instanceName));
    if (instanceConfig == null) {
      throw new IllegalStateException("instance" + _instanceName
          + " is not part of the cluster " + _clusterName);
    } else if (instanceConfig.getInstanceEnabled()) {
      // run consistency check
      keyBuilder = accessor.keyBuilder();
      Map<String, IdealState> idealStates = accessor.getChildValuesMap(keyBuilder.idealStates());
      LOG.info("onPreConnect::Checking consistency for hosted partitions");
      for (String dbName : idealStates.keySet()) {
        IdealState is = idealStates.get(dbName);
        if (!is.getStateModelDefRef().equalsIgnoreCase(_stateModelRefName)) {
          continue;
        }
        checkConsistencyForHostedPartitions(is);
      }
    } else {
      LOG.warn(_instanceName + " has been disabled. Skipping consistency checks");
    }
  }

  /**
   * Only partitions the ideal state assigns to this instance as SLAVE or MASTER are checked,
   * against the local primary SCN. The first failure is rethrown as IllegalStateException, which
   * stops the remaining checks.
   */
  private void checkConsistencyForHostedPartitions(IdealState is) {
    Set<String> partitions = is.getPartitionSet();
    for (String partitionStr : partitions) {
      Map<String, String> instanceStateMap = is.getInstanceStateMap(partitionStr);
      if (instanceStateMap.containsKey(_instanceName)) {
        String state = instanceStateMap.get(_instanceName);
        if (!(state.equalsIgnoreCase(SLAVE_STATE) || (state.equalsIgnoreCase(MASTER_STATE)))) {
          continue;
        }

        try {
          Partition partition = Partition.parsePartition(partitionStr);
          ConsistencyChecker consistencyChecker =
              new ConsistencyChecker(partition, _masterHwmStore);
          consistencyChecker.checkConsistency(getPrimarySCN(partition.getDbName(),
                                                            partition.getPartitionId()));

          LOG.info("checkConsistencyForHostedPartitions:" + partition.toString()
              + " passed consistency check");
        } catch (Exception e) {
          LOG.error("checkConsistencyForHostedPartitions:" + partitionStr
              + " failed consistency check with exception", e);
          throw new IllegalStateException(e);
        }
      }
    }
  }

  public int getSchemaMessageTimeoutMillis() {
    return _schemaMessageTimeoutMillis;
  }

  public void setSchemaMessageTimeoutMillis(int timeout) {
    _schemaMessageTimeoutMillis = timeout;
  }

  /**
   * A failure out of OFFLINE shuts down the partition's replication client, logging any error.
   * With MYSQL replication, a failed SLAVE to MASTER step also asks the controller to disable this
   * whole node through storageEngineDown.
   */
  @Override
  public void handleStateTransitionError(Partition partition, String fromState, String toState, Exception exception) {
    if (PartitionState.OFFLINE.toString().equalsIgnoreCase(fromState)) {
      String dbName = partition.getDbName();
      int partitionId = partition.getPartitionId();
      try {
        shutdownClient(dbName, partitionId);
      } catch (Exception e) {
        LOG.error("Error Shutting down Client for Database : " + dbName +
            "; and Partition : " + partitionId, e);
      }
    }
    if ((_asyncReplicationEngine != null) && "MYSQL".equals(_asyncReplicationEngine.getChannel()) &&
        PartitionState.SLAVE.toString().equalsIgnoreCase(fromState) &&
        PartitionState.MASTER.toString().equalsIgnoreCase(toState)) {
      // take this storage node offline after a failed SLAVE->MASTER transition
      LOG.error("Disabling storage node due to exception in SLAVE->MASTER transition for " + partition, exception);
      storageEngineDown();
    }
  }
}
