/*
 * Runs per-partition replication over one shared Databus client: for each database partition it
 * builds a stream consumer, registers it, checkpoints it just before the partition's minimum SCN
 * and starts it. Consumers and registration ids sit in two maps keyed by "<db>_<partition>", and a
 * read-write lock guards them in the start, shutdown and consumer-lookup paths. Flushes look up a
 * registration id, ask the relay for its max SCN and flush the registration up to it, with deep
 * flush repeating while that SCN keeps rising. setRequestProcessor must come before startClient,
 * and startClient before a flush or shutdown of the same partition.
 */
package com.linkedin.espresso.storagenode.replication;

import com.linkedin.databus.client.SingleSourceSCN;
import com.linkedin.databus.client.pub.CheckpointPersistenceProvider;
import com.linkedin.databus.client.pub.DatabusV3Registration;
import com.linkedin.databus.client.pub.DeregisterResult;
import com.linkedin.databus.client.pub.FetchMaxSCNRequest;
import com.linkedin.databus.client.pub.FlushRequest;
import com.linkedin.databus.client.pub.RegistrationId;
import com.linkedin.databus.client.pub.RelayFindMaxSCNResult;
import com.linkedin.databus.client.pub.RelayFlushMaxSCNResult;
import com.linkedin.databus.client.pub.SCN;
import com.linkedin.databus.core.Checkpoint;
import com.linkedin.databus.core.DbusClientMode;
import com.linkedin.databus.core.data_model.DatabusSubscription;
import com.linkedin.databus.core.data_model.LogicalSourceId;
import com.linkedin.databus.core.data_model.PhysicalPartition;
import com.linkedin.databus.core.data_model.PhysicalSource;
import com.linkedin.databus.core.util.InvalidConfigException;
import com.linkedin.databus2.core.DatabusException;
import com.linkedin.databus3.espresso.client.DatabusHttpV3ClientImpl;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.storagenode.EspressoLocalRequestProcessor;
import com.linkedin.espresso.storagenode.cluster.ClusterStateCoordinator;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatMonitor;
import com.linkedin.helix.model.InstanceConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * This class is responsible for starting the Espresso client and the Databus Client to receive replication commit logs
 */
public class AsynchronousReplicationEngineDbus implements AsynchronousReplicationEngine {

  private final SchemaRetriever _schemaRetriever;
  private EspressoLocalRequestProcessor _espressoLocalRequestProcessor;
  private final ClusterStateCoordinator _clusterManagerAdmin;
  /**
   * Consumer per physical name; startClient fills it even when replication is disabled, and
   * lookups and the pause and resume loops read it.
   */
  private final HashMap<String, EspressoDatabusStreamConsumer> _databusConsumers;
  private final ReplicationStatMonitor _replicationStatMonitor;
  private final DatabusHttpV3ClientImpl.StaticConfigBuilder _clientConfig;
  /**
   * Only set in the constructor; when false, startClient just records the consumer, and both
   * shutdownClient overloads return at once.
   */
  private boolean _isReplicationEnabled = false;
  private DatabusHttpV3ClientImpl _client;
  /**
   * Registration id per physical name, added only after a registration is checkpointed and
   * started; flushes and shutdown find their registration through this map.
   */
  private Map<String, RegistrationId> _regIdMap = new HashMap<String, RegistrationId>();
  private static final String MODULE = AsynchronousReplicationEngineDbus.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);
  public static final String DATABUS = "DATABUS";
  /**
   * The write lock covers changes to both maps; the read lock covers consumer lookup, so lookups
   * can run together but not during a start or shutdown.
   */
  private final ReadWriteLock _lock = new ReentrantReadWriteLock();
  /**
   * Timeout and retry count given to every max-SCN fetch in this class; deep flush also uses them
   * as its per-round flush timeout and as its limit on rounds without progress.
   */
  private static final long DEEP_FLUSH_TIME_OUT = 3000;
  private static final int DEEP_FLUSH_MIN_RETRY_COUNT = 3;
  private static final long SHALLOW_FLUSH_TIME_OUT = 3000;
  private static final int SHALLOW_GETSCN_RETRY_COUNT = 3;
  private final EspressoDatabusStreamConsumer.StaticConfig _consumerConfig;

  private Thread _startConsumer;
  private final ClusterStateViewer _clusterViewer;

  public AsynchronousReplicationEngineDbus(DatabusHttpV3ClientImpl.StaticConfigBuilder config,
                                           EspressoDatabusStreamConsumer.StaticConfig consumerConfig,
                                           SchemaRetriever schemaRetriever,
                                           ReplicationStatMonitor replicationStatsMonitor,
                                           boolean isEnabled,
                                           ClusterStateCoordinator clusterManagerAdmin,
                                           ClusterStateViewer clusterViewer) throws InvalidConfigException, IOException,
          DatabusException {

    _schemaRetriever = schemaRetriever;
    _databusConsumers = new HashMap<String, EspressoDatabusStreamConsumer>();
    _replicationStatMonitor = replicationStatsMonitor;
    _clientConfig = config;
    _consumerConfig = consumerConfig;
    _isReplicationEnabled = isEnabled;
    _clusterManagerAdmin = clusterManagerAdmin;
    _clusterViewer = clusterViewer;

    // The coordinator is told about this engine here; a null coordinator is accepted by the
    // constructor, but startClient with replication enabled calls it without a check.
    if(clusterManagerAdmin != null){
      _clusterManagerAdmin.registerAsyncReplicationEngine(this);
    }
    // Built once and shared by every partition registration.
    _client = new DatabusHttpV3ClientImpl(_clientConfig.build());
    _regIdMap = new HashMap<String, RegistrationId>();

  }

  /**
   * Must be called before startClient, since each new consumer receives the processor when it is
   * constructed.
   */
  @Override
  public void setRequestProcessor(EspressoLocalRequestProcessor espressoLocalRequestProcessor) {
    _espressoLocalRequestProcessor = espressoLocalRequestProcessor;
  }





  /**
   * startClient() registers a new EspressoDatabusStreamConsumer with the Databus Client for the given partition
   */
  @Override
  public boolean startClient(String dbName, int partitionId, EspressoSCN startingSCN, final InstanceConfig master)
          throws Exception {
    // For database "A" and partition 3 this gives "A_3", which getLogicalDatabaseName and
    // getPartitionId split back at the last underscore.
    String physicalDBName = getPhysicalDatabaseName(dbName, partitionId);
    EspressoDatabusStreamConsumer espressoConsumer = new EspressoDatabusStreamConsumer(_consumerConfig,
                                                                         _espressoLocalRequestProcessor,
                                                                         _schemaRetriever,
                                                                         _replicationStatMonitor,
                                                                         _clusterManagerAdmin,
                                                                         new Partition(dbName, partitionId));
    // The consumer is stored before the enabled check, so with replication off it is still
    // returned by getEspressoDatabusStreamConsumer and the method returns true with nothing
    // registered.
    _lock.writeLock().lock();
    try {
      _databusConsumers.put(physicalDBName, espressoConsumer);
      if (!_isReplicationEnabled) {
        return true;
      }

      // check for hole in database
      DatabusSubscription ds = createDatabusSubscription(partitionId, dbName);
      // The registration must exist first because the relay's min SCN is fetched through it.
      DatabusV3Registration reg = _client.registerDatabusListener(espressoConsumer, null, null,
                                                                  new DatabusSubscription[]{ds});
      EspressoSCN minSCN = getMinSCNFromRelay(reg);

      // If the relay's oldest SCN is past where this partition starts and the coordinator reports
      // events in between, the relay cannot supply them, so the partition is bootstrapped. E.g.
      // starting SCN 5, relay min 9 and a non-empty gap lead to bootstrap; a null minSCN skips the
      // check.
      if (minSCN != null && minSCN.compareTo(startingSCN) > 0 &&
              !_clusterManagerAdmin.isEmptySCNGap(dbName, partitionId, startingSCN, minSCN)) {
        _clusterManagerAdmin.bootstrapPartition(dbName, partitionId);
      }

      // The primary's SCN is checked for consistency and handed to the consumer as its starting
      // primary SCN before it receives any events.
      EspressoSCN primarySCN = _clusterManagerAdmin.getPrimarySCN(dbName, partitionId);
      _clusterManagerAdmin.checkConsistency(dbName, partitionId, primarySCN,
                                            primarySCN.getGeneration(), primarySCN.getGeneration());

      espressoConsumer.setStartingPrimarySCN(primarySCN);

      //set checkpoint or start consumer
      EspressoSCN scn = _clusterManagerAdmin.getMinSCN(dbName, partitionId);
      LOG.info("Partition " + dbName + " is in slave state. Starting the Databus consumer at SCN ." + scn.toString());
      RegistrationId regId = setCheckpoint(scn, reg, ds, dbName, partitionId);
      //start databus client
      reg.start();
      // Recorded only after start returns, so flush and shutdown find only started registrations.
      _regIdMap.put(physicalDBName, regId);
      _databusConsumers.put(physicalDBName, espressoConsumer);
    } catch (Throwable e) {
      LOG.error("Error creating a databus client", e);
      throw new AsynchronousReplicationEngineException("Error creating a databus client for partition " + new Partition(
          dbName, partitionId), e);
    } finally {
      _lock.writeLock().unlock();
    }
    return true;
  }

  //setCheckpoint at scn
  private RegistrationId setCheckpoint(EspressoSCN scn, DatabusV3Registration reg,DatabusSubscription ds, String dbName, int partitionId )
          throws AsynchronousReplicationEngineException, IOException {
    // Writes an online-consumption checkpoint for the subscription through the registration's own
    // persistence provider, before startClient calls reg.start().
    CheckpointPersistenceProvider ckp = reg.getCheckpoint();
    Checkpoint cp = new Checkpoint();
    cp.setConsumptionMode(DbusClientMode.ONLINE_CONSUMPTION);

    // Back up by one sequence
    EspressoSCN ckSCN = new EspressoSCN(scn.getGeneration(), scn.getSequence() - 1);
    if (ckSCN.getSequence() < 0) {
      throw new AsynchronousReplicationEngineException("Error checkpointing SCN: " + ckSCN + " for partition "
              + new Partition(dbName, partitionId));
    }
    cp.setWindowScn(ckSCN.getSCN());
    cp.setWindowOffset(-1);
    RegistrationId regId = reg.getId();
    // storeCheckpointV3 takes a list, so the single subscription is wrapped in one.
    List<DatabusSubscription> dsList = new Vector<>();
    dsList.add(ds);
    ckp.storeCheckpointV3(dsList, cp, regId);
    LOG.info("set checkpoint at scn " + cp.getWindowScn());

    return regId;
  }

  //Get minimum SCN from relay.
  private EspressoSCN getMinSCNFromRelay(DatabusV3Registration reg) throws Exception {
    // Uses the deep-flush timeout and retry count.
    FetchMaxSCNRequest scnReq = new FetchMaxSCNRequest(DEEP_FLUSH_TIME_OUT, DEEP_FLUSH_MIN_RETRY_COUNT);
    RelayFindMaxSCNResult resultFind = reg.fetchMaxSCN(scnReq);
    EspressoSCN eSCN = null;
    if (resultFind != null) {
      // Only SUCCESS and PARTIAL_SUCCESS yield an SCN; any other summary is logged and null is
      // returned, which makes startClient skip its bootstrap check. A null result throws instead.
      if (resultFind.getResultSummary() == RelayFindMaxSCNResult.SummaryCode.SUCCESS ||
              resultFind.getResultSummary() == RelayFindMaxSCNResult.SummaryCode.PARTIAL_SUCCESS){
        // The relay's min SCN is cast to SingleSourceSCN and only its sequence is used to build
        // the EspressoSCN.
        eSCN = new EspressoSCN(((SingleSourceSCN)resultFind.getMinSCN()).getSequence());
      }else {
        LOG.info("RelayFindMaxSCNResult is " + resultFind.getResultSummary() + " relay minSCN is " +
                (eSCN == null ? "null" : eSCN) );
      }
    } else {
      throw new Exception("resultFind is null");
    }

    return eSCN;
  }



  /**
   * shallowFlush() fetches the Max SCN from the relay and does a flush call
   */
  @Override
  public void shallowFlush(String dbName, int partitionId)
      throws Exception {
    // Read without the lock; a partition that was never started has no entry, and null is passed
    // on to flushHelper.
    RegistrationId regId = _regIdMap.get(getPhysicalDatabaseName(dbName,partitionId));
    long shallowFlushTimeout = 1000L;

    if (_client == null) {
      throw new Exception(
          "get dbus client: databus client is null for " + dbName + ":" + "partitionId");
    }
    // we are calling the databus client flush
    try {
      // One fetch-and-flush round with a 1000 timeout; any status other than FAIL counts as
      // success.
      RelayFlushMaxSCNResult result = flushHelper(regId,shallowFlushTimeout);

      if (result.getResultStatus() == RelayFlushMaxSCNResult.SummaryCode.FAIL) {
        throw new Exception("relay flush call failed");
      }
    } catch (Exception e) {
      // Every exception, including the FAIL one thrown just above, is rewrapped in a plain
      // Exception.
      throw new Exception(e);
    }
    LOG.debug("relay shallow flush succeeds for dbname: " + dbName + " partition: " + partitionId);
  }

  /**
   * deepFlush() fetches the Max SCN from the relay and does a flush call
   */
  @Override
  public void deepFlush(String dbName, int partitionId)
      throws Exception {
    LOG.info("deepFlush started.");
    RegistrationId regId = _regIdMap.get(getPhysicalDatabaseName(dbName,partitionId));
   RelayFlushMaxSCNResult result = null;

    SCN prevSCN = new SingleSourceSCN(0,0);

    if (_client == null) {
      throw new Exception(
          "get dbus client: databus client is null for " + dbName + ":" + "partitionId");
    }
    // Counts consecutive rounds in which the relay's max SCN did not rise; flushCount is only used
    // in the final log line.
    int noDataRetryCount = 0;
    int flushCount = 0;

    try {
      result = flushHelper(regId, DEEP_FLUSH_TIME_OUT);
      // Rounds continue until MAXSCN_REACHED or until the stall count exceeds the retry limit.
      // With the limit 3, counts 0 to 3 each allow another round, so four stalled rounds in a row
      // end the loop, and the method then returns normally.
      while (result != null &&
             result.getResultStatus() != RelayFlushMaxSCNResult.SummaryCode.MAXSCN_REACHED &&
              noDataRetryCount <= DEEP_FLUSH_MIN_RETRY_COUNT) {

        if (result.getResultStatus() == RelayFlushMaxSCNResult.SummaryCode.FAIL) {
          LOG.error("relay flush call failed");
          throw new Exception("relay flush call failed");
        } else {
          LOG.debug("time out retryCount is " + noDataRetryCount);
          // Keeps the previous round's max SCN to compare with the one the next flush reports.
          prevSCN = result.getCurrentMaxSCN();
          result = flushHelper(regId, DEEP_FLUSH_TIME_OUT);
          SCN curMaxSCN = result.getCurrentMaxSCN();
          // Progress means the max SCN appeared or grew; e.g. 100 then 120 resets the counter to
          // 0, while 120 then 120 counts as a stall.
          if ((prevSCN == null && curMaxSCN != null) ||
              (prevSCN != null && curMaxSCN != null && prevSCN.compareTo(curMaxSCN) < 0)) {
            noDataRetryCount = 0;
          } else {
            // A null max SCN is accepted as a stall only when the relay reports an empty external
            // view or no online relays; any other status with a null SCN is an error.
            if (curMaxSCN == null &&
                (result.getResultStatus() != RelayFlushMaxSCNResult.SummaryCode.EMPTY_EXTERNAL_VIEW &&
                 result.getResultStatus() != RelayFlushMaxSCNResult.SummaryCode.NO_ONLINE_RELAYS_IN_VIEW)) {
              throw new Exception("Relay current max scn is null, but RelayFlushMaxSCNResult.SummaryCode is " +
                                  result.getResultStatus());
            }
            noDataRetryCount++;
          }
        }
        flushCount++;
      }
    } catch (Exception e) {
      throw new Exception(e);
    }

    LOG.info("relay deep flush succeeds for dbname: " + dbName + " partition: " +
             partitionId + " with result " + (result == null ? "empty" : result.getResultStatus())
             + " retry " + flushCount + " times.");
  }

  private RelayFlushMaxSCNResult flushHelper(RegistrationId regId, long timeout)
      throws Exception {
    RelayFlushMaxSCNResult resultFlush = null;

    LOG.debug("flushHelper: regId=" + regId + " timeout=" + timeout);
    try {
      // The registration is resolved on each call; the max SCN is always fetched with the
      // deep-flush settings, and the timeout argument applies only to the flush itself.
      DatabusV3Registration reg = _client.getRegistration(regId);
      // fetch Max SCN from the relay
      FetchMaxSCNRequest scnReq = new FetchMaxSCNRequest(
          DEEP_FLUSH_TIME_OUT, DEEP_FLUSH_MIN_RETRY_COUNT);
      RelayFindMaxSCNResult resultFind = reg.fetchMaxSCN(scnReq);

      if (resultFind == null) {
        throw new Exception("fetchMaxSCN returns null.");
      }
      // Only FAIL stops here; PARTIAL_SUCCESS and other summaries go on to the flush.
      if (resultFind.getResultSummary() == RelayFindMaxSCNResult.SummaryCode.FAIL) {
        throw new Exception("relay get max scn call failed");
      }
      // call the flush on the dbus client
      resultFlush = reg.flush(resultFind, new FlushRequest(timeout));
      if (resultFlush == null) {
        throw new Exception("flush returns null result.");
      }
      SCN currSCN = resultFlush.getCurrentMaxSCN();
      LOG.debug("current max scn =" + (currSCN == null ? "null" : currSCN.toString()));
      return resultFlush;
    } catch (InterruptedException e) {
      throw new Exception("relay flush call throws exception", e);
    }
  }

  private String getPhysicalDatabaseName(String dbName, int partitionId) {
    String physicalDBName = dbName + "_" + partitionId;
    return physicalDBName;
  }

  /**
   * Splits at the last underscore, so "my_db_3" yields "my_db" even though the database name
   * itself contains an underscore.
   */
  private String getLogicalDatabaseName(String physicalDBName) {
    return physicalDBName.substring(0, physicalDBName.lastIndexOf('_'));
  }

  /**
   * "my_db_3" yields 3; parseInt throws NumberFormatException if the suffix is not numeric.
   */
  private int getPartitionId(String physicalDBName) {
    return Integer.parseInt(physicalDBName.substring(physicalDBName.lastIndexOf('_') + 1));
  }

  /**
   * shutdownClient() deregisters one EspressoDatabusStreamConsumer from the Databus Client
   */
  @Override
  public void shutdownClient(String dbName, int partitionId) throws Exception {
    if (!_isReplicationEnabled) {
      return;
    }
    _lock.writeLock().lock();
    try {
      String physicalDbName = getPhysicalDatabaseName(dbName, partitionId);
      RegistrationId regId = _regIdMap.get(physicalDbName);
      // Partitions with no registration id, never started or already shut down, are skipped
      // without error.
      if (regId != null) {
        if (_client == null) {
          throw new Exception("shutdown dbus client: databus client is null for " + dbName + ":" + "partitionId");
        }

        DatabusV3Registration reg = _client.getRegistration(regId);
        DeregisterResult result = reg.deregister();
        // A failed deregistration rethrows its exception and leaves the map entry in place, so a
        // later call can try again.
        if (!result.isSuccess()) {
          throw result.getException();
        }
        _regIdMap.remove(physicalDbName);
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  /**
   * Deregisters every recorded registration, then shuts down the shared client; the first failed
   * deregistration throws before the client shutdown and leaves the remaining entries in the map.
   */
  @Override
  public void shutdownClient() throws Exception {
    if (!_isReplicationEnabled) {
      return;
    }
    _lock.writeLock().lock();
    try {
      Iterator<String> registeredPartitionIter = _regIdMap.keySet().iterator();
      while (registeredPartitionIter.hasNext()) {
        String physicalDbName = registeredPartitionIter.next();
        RegistrationId regId = _regIdMap.get(physicalDbName);
        if (regId != null) {
          if (_client == null) {
            throw new Exception("shutdown dbus client: databus client is null for " + physicalDbName);
          }
          DatabusV3Registration reg = _client.getRegistration(regId);
          DeregisterResult result = reg.deregister();
          if (!result.isSuccess()) {
            throw result.getException();
          }
          // Removing through the iterator lets the map shrink while it is being walked, without a
          // ConcurrentModificationException.
          registeredPartitionIter.remove();
        }
      }
      _client.shutdown();

    } finally {
      _lock.writeLock().unlock();
    }
  }

  // Currently a no-op for the consumers of dbName
  @Override
  public void pauseAllClients(String dbName) throws Exception {
    _lock.writeLock().lock();
    try {
      for (String database : _databusConsumers.keySet()) {
        // Matches on the logical name, so "A" matches "A_0" and "A_1" but not "AB_0".
        if (getLogicalDatabaseName(database).equals(dbName)) {
        }
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  // Currently a no-op for the consumers of dbName
  @Override
  public void resumeAllClients(String dbName) throws Exception {
    _lock.writeLock().lock();
    try {
      for (String database : _databusConsumers.keySet()) {
        if (getLogicalDatabaseName(database).equals(dbName)) {
        }
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }


  @Override
  public void pauseClient(String dbName, int partitionId) throws Exception {
  }

  @Override
  public void resumeClient(String dbName, int partitionId) throws Exception {
  }

  @Override
  public EspressoDatabusStreamConsumer getEspressoDatabusStreamConsumer(String dbName, int partitionId) {
    // Returns null for a partition that startClient never saw.
    _lock.readLock().lock();
    try {
      return _databusConsumers.get(getPhysicalDatabaseName(dbName, partitionId));
    } finally {
      _lock.readLock().unlock();
    }
  }

  //create a databus subscription
  private DatabusSubscription createDatabusSubscription(int partId, String dbName) {
    // Subscribes to any physical source, using the partition id both as the physical partition
    // number and, cast to short, as the logical source id; e.g. 40000 becomes -25536 after the
    // cast.
    PhysicalSource ps = PhysicalSource.ANY_PHISYCAL_SOURCE;
    LogicalSourceId.Builder lidB = new LogicalSourceId.Builder();
    lidB.setId((short)partId);
    LogicalSourceId lid = lidB.build();
    PhysicalPartition pp = new PhysicalPartition(partId, dbName);
    DatabusSubscription ds = new DatabusSubscription (ps, pp, lid);
    return ds;
  }

  /**
   * Get replication stats monitor
   * @return replication stats monitor
   */
  @Override
  public ReplicationStatMonitor getReplicationStatsMonitor() {
    return _replicationStatMonitor;
  }

  @Override
  public void resetReplicationClient(String dbName, int partitionId,
      final InstanceConfig newMaster) {
  }

  @Override
  public String getChannel() {
    return DATABUS;
  }

  @Override
  public boolean isEnabled() {
    return _isReplicationEnabled;
  }
}
