/*
 * Declares what a storage node uses to follow Helix-driven partition state. It covers controlling
 * replication clients per host and port, carrying out each partition state transition, and
 * recording transitions and their errors. It also exposes per-partition SCNs, consistency and
 * SCN-gap checks, registration of handlers and components, and the Helix manager, cluster name and
 * instance name. Through PartitionShutdownHandler it also takes part in partition shutdown.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.PartitionShutdownHandler;
import com.linkedin.espresso.storagenode.admin.IndexedStoreAdministrator;
import com.linkedin.espresso.storagenode.replication.AsynchronousReplicationEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerMessagingException;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerException;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.messaging.handling.MessageHandlerFactory;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.store.PropertyStoreException;

public interface ClusterStateCoordinator extends PartitionShutdownHandler {
  /**
   * Replication client operations are keyed by the remote host and port, and start and reset also
   * take that instance's Helix config.
   */
  public void startClient(String host, int port, InstanceConfig config)
      throws Exception;

  public void shutdownClient(String host, int port)
      throws Exception;

  public void flushClient(String host, int port)
      throws Exception;

  public void resetReplicationClient(String host, int port, InstanceConfig config)
      throws Exception;

  /**
   * Each transition method names its source and target state and takes the database name and a
   * boxed partition id. Most of them fail with scheduler or utility-task exceptions.
   */
  void fromSlaveToMaster(String db, Integer partId)
      throws UtilityTaskException, UtilitySchedulerException;

  /**
   * This is the only transition that returns a boolean outcome.
   */
  boolean fromOfflineToDropped(String db, Integer partId)
      throws Exception;

  void fromMasterToSlave(String db, Integer partId)
      throws UtilityTaskException, UtilitySchedulerException;

  void fromOfflineToSlave(String db, Integer partId)
      throws UtilityTaskException, UtilitySchedulerException;

  void fromErrorToOffline(String db, Integer partId)
      throws UtilityTaskException, UtilitySchedulerException;

  void fromSlaveToOffline(String db, Integer partId)
      throws UtilityTaskException, UtilitySchedulerException;

  /**
   * The fromAny transitions have no fixed source state and may throw any checked exception.
   */
  void fromAnyToError(String db, Integer partId)
      throws Exception;

  void fromAnyToOffline(String db, Integer partId)
      throws Exception;

  void incrementGeneration(String db, Integer partId)
      throws PropertyStoreException, Exception;

  void init(String resourceName, Integer partitionNo)
      throws Exception;

  /**
   * The states are passed as plain strings, with the resource name and partition number.
   */
  void recordStateTransition(String resourceName, Integer partNo, String fromState,
                             String toState)
      throws EspressoException;

  EspressoStorageStateModelFactory getStorageStateModelFactory();

  String getInstanceName();

  /**
   * These register methods hand the coordinator its queue manager, indexed-store administrator and
   * replication engine.
   */
  void registerQueueManager(SchedulerQueueManager manager);

  void registerIndexedStoreAdministrator(IndexedStoreAdministrator indexedStoreAdministrator);

  HelixManager getClusterManager();

  String getClusterName();

  /**
   * getPrimarySCN declares no checked exception, while getMinSCN may throw EspressoException.
   */
  EspressoSCN getPrimarySCN(String resName, int partId);

  EspressoSCN getMinSCN(String resName, int partId)
      throws EspressoException;

  void registerAsyncReplicationEngine(AsynchronousReplicationEngine replicationEngine);

  void checkConsistency(String resName, Integer partId, EspressoSCN maxScn, int timeoutMs, int retries)
      throws Exception;

  /**
   * Takes a start and an end SCN for one resource partition.
   */
  boolean isEmptySCNGap(String resName, int partId, EspressoSCN startSCN, EspressoSCN endSCN)
      throws Exception;
  /**
   * register a MessageHandlerFactory for a msgType
   * @param msgType
   * @param factory
   */
  void registerMessageHandler(String msgType, MessageHandlerFactory factory);

  void bootstrapPartition(String resourceName, int instanceNumber)
      throws Exception;

  ClusterManagerAdmin.Mode getMode();

  boolean dbHasIndex(String dbName)
      throws EspressoException;

  /**
   * Unlike the transitions, this takes a Partition object and can fail with
   * SchedulerMessagingException.
   */
  void disablePartition(Partition partition)
  throws SchedulerMessagingException;

  void storageEngineDown();

  /**
   * Receives the partition, the source and target state names and the cause of a failed
   * transition, and declares no checked exception.
   */
  void handleStateTransitionError(Partition partition,
      String fromState,
      String toState,
      Exception error);
}
