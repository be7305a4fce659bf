/*
 * Drives one partition of this storage node through the OFFLINE, SLAVE and MASTER states for the
 * cluster manager, handing each step to a shared ClusterStateCoordinator. Each transition method
 * parses the database name and partition id from the message's partition name, calls coordinator
 * steps in a fixed order, and records the transition last. Starting and stopping the replication
 * client is paired across transitions, so the slave and master paths must test the same condition.
 * Exceptions from coordinator steps propagate and fail the transition, and rollbackOnError passes
 * them to the coordinator; reset works from the key given at construction, since it receives no
 * message.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.participant.statemachine.StateModel;
import com.linkedin.helix.participant.statemachine.StateModelInfo;
import com.linkedin.helix.participant.statemachine.StateTransitionError;
import com.linkedin.helix.participant.statemachine.Transition;

import org.apache.log4j.Logger;

/**
 * Manages and controls cluster state transitions (e.g. OFFLINE->SLAVE, SLAVE->MASTER) for Storage Nodes part of
 * the Espresso cluster.
 * <p>
 * Note that one instance of this State Model is created for each partition of a storage node.
 * <p>
 */
@StateModelInfo(states = "{'OFFLINE', 'SLAVE', 'MASTER'}", initialState = "OFFLINE")
public class EspressoStorageStateModel extends StateModel
{
  private final ClusterStateCoordinator _clusterStateCoordinator;
  /**
   * When true, and the database has an index, the client is neither shut down on SLAVE->MASTER nor
   * restarted on MASTER->SLAVE; otherwise it is stopped and started with the role.
   */
  private final boolean _replicationToMaster;
  private final String _partitionName;

  private static Logger LOG = Logger.getLogger(EspressoStorageStateModel.class);

  public EspressoStorageStateModel(String stateUnitKey,
                                   ClusterStateCoordinator clusterStateCoordinator,
                                   boolean replicationToMaster)
  {
    _clusterStateCoordinator = clusterStateCoordinator;
    _replicationToMaster = replicationToMaster;
    // Kept so reset, which gets no message, can still derive the database name and partition id.
    _partitionName = stateUnitKey;
  }

  @Transition(to = "SLAVE", from="OFFLINE")
  public void onBecomeSLAVEFromOFFLINE(Message task, NotificationContext context) throws Exception
  {
    LOG.info("Becoming slave from offline, unit-key: " + task.getPartitionName());
    String dbName = ClusterUtils.parseDBName(task.getPartitionName());
    Integer partitionId = ClusterUtils.parsePartitionId(task.getPartitionName());
    // Coordinator state is initialised before the OFFLINE->SLAVE step, and the client is started
    // only after both; the third argument to startClient is null here and on the MASTER->SLAVE
    // path.
    _clusterStateCoordinator.init(dbName, partitionId);
    _clusterStateCoordinator.fromOfflineToSlave(dbName, partitionId);
    _clusterStateCoordinator.startClient(dbName, partitionId, null);
    recordStateTransition(dbName, partitionId, task);
    LOG.info("Became slave for partition " + task.getPartitionName());
  }

  @Transition(to = "SLAVE", from="MASTER")
  public void onBecomeSlaveFromMaster(Message task, NotificationContext context) throws Exception
  {
    LOG.info("Becoming slave from master "+ task.getPartitionName());
    String dbName = ClusterUtils.parseDBName(task.getPartitionName());
    Integer partitionId = ClusterUtils.parsePartitionId(task.getPartitionName());
    _clusterStateCoordinator.fromMasterToSlave(dbName, partitionId);
    LOG.debug("replicationToMaster is " + _replicationToMaster);
    // Restarts the client only under the condition that made SLAVE->MASTER shut it down; when that
    // condition is false the client was left running, so starting it again is skipped.
    if (_replicationToMaster == false || _clusterStateCoordinator.dbHasIndex(dbName) == false)
    {
      _clusterStateCoordinator.startClient(dbName, partitionId, null);
    }
    recordStateTransition(dbName, partitionId, task);
    LOG.info("Became slave for partition " + task.getPartitionName());
  }

  @Transition(to = "MASTER", from="SLAVE")
  public void onBecomeMasterFromSlave(Message task, NotificationContext context) throws Exception
  {
    // Mastership is refused once shutdown has begun; the exception fails the transition before any
    // coordinator state is changed.
    if (_clusterStateCoordinator.isShutdownInitiated())
    {
      throw new EspressoException("Shutdown initiated. Cannot become master for " + task.getPartitionName());
    }

    LOG.info("Becoming master from slave " + task.getPartitionName());
    String dbName = ClusterUtils.parseDBName(task.getPartitionName());
    Integer partitionId = ClusterUtils.parsePartitionId(task.getPartitionName());
    // Flush the client before taking over mastership
    _clusterStateCoordinator.flushClient(dbName, partitionId);
    // Same condition as the MASTER->SLAVE path: the client, already flushed above, is stopped only
    // when replication to master is off or the database has no index.
    if (_replicationToMaster == false || _clusterStateCoordinator.dbHasIndex(dbName) == false)
    {
      _clusterStateCoordinator.shutdownClient(dbName, partitionId);
    }
    // The generation is incremented before the coordinator marks the partition master, so the
    // partition never becomes master under the previous generation.
    _clusterStateCoordinator.incrementGeneration(dbName, partitionId);
    _clusterStateCoordinator.fromSlaveToMaster(dbName, partitionId);
    recordStateTransition(dbName, partitionId, task);
    LOG.info("Became master for partition " + task.getPartitionName());
  }

  /**
   * Leaving ERROR involves only the coordinator; the client is not shut down here, unlike
   * SLAVE->OFFLINE.
   */
  @Transition(to = "OFFLINE", from="ERROR")
  public void onBecomeOfflineFromError(Message task, NotificationContext context) throws Exception
  {
    LOG.info("Becoming offline from error " + task.getPartitionName());
    String dbName = ClusterUtils.parseDBName(task.getPartitionName());
    Integer partitionId = ClusterUtils.parsePartitionId(task.getPartitionName());
    _clusterStateCoordinator.fromErrorToOffline(dbName, partitionId);
    recordStateTransition(dbName, partitionId, task);
    LOG.info("Became offline for partition " + task.getPartitionName());
  }

  @Transition(to = "OFFLINE", from="SLAVE")
  public void onBecomeOfflineFromSlave(Message task, NotificationContext context) throws Exception
  {
    LOG.info("Becoming offline from slave" + task.getPartitionName());
    String dbName = ClusterUtils.parseDBName(task.getPartitionName());
    Integer partitionId = ClusterUtils.parsePartitionId(task.getPartitionName());
    // The client is shut down before the coordinator moves the partition offline.
    _clusterStateCoordinator.shutdownClient(dbName, partitionId);
    _clusterStateCoordinator.fromSlaveToOffline(dbName, partitionId);
    recordStateTransition(dbName, partitionId, task);
    LOG.info("Became offline for partition " + task.getPartitionName());
  }

  @Transition(to = "DROPPED", from="OFFLINE")
  public void onBecomeDroppedFromOffline(Message task, NotificationContext context) throws Exception {
    LOG.info("Becoming dropped from offline "+ task.getPartitionName());
    String dbName = ClusterUtils.parseDBName(task.getPartitionName());
    Integer partitionId = ClusterUtils.parsePartitionId(task.getPartitionName());
    _clusterStateCoordinator.fromOfflineToDropped(dbName, partitionId);
    recordStateTransition(dbName, partitionId, task);
    LOG.info("Became dropped for partition " + task.getPartitionName());
  }

  /**
   * Nothing is rethrown: the failure is logged and the coordinator gets the partition, the from
   * and to states from the message, and the exception.
   */
  public void rollbackOnError(Message message,
                              NotificationContext context,
                              StateTransitionError error)
  {
    Exception exception = error.getException();
    LOG.error("Error occured during transition from " + message.getFromState() +  "to " + message.getToState() + " for " +
            message.getPartitionName(), exception);
    String dbName = ClusterUtils.parseDBName(message.getPartitionName());
    Integer partitionId = ClusterUtils.parsePartitionId(message.getPartitionName());

    _clusterStateCoordinator.handleStateTransitionError(new Partition(dbName, partitionId),
                                                        message.getFromState(),
                                                        message.getToState(),
                                                        exception);

  }

  /**
   * Any exception from recording is logged and swallowed, so a transition whose coordinator steps
   * succeeded is never failed by the record step.
   */
  private void recordStateTransition(String dbName,
                                     Integer partitionId,
                                     Message task)
  {
    String from = task.getFromState();
    String to = task.getToState();

    try
    {
      _clusterStateCoordinator.recordStateTransition(dbName, partitionId, from, to);
    }
    catch (Exception e)
    {
      LOG.error("Unable to record " + from + "->" + to + " transition", e);
    }
  }

  /**
   * Shuts the client down and forces the partition offline from whatever state it is in; any
   * exception is logged and swallowed, so reset always returns normally.
   */
  public void reset()
  {
    LOG.info("Reseting partition: " + _partitionName);
    String dbName = ClusterUtils.parseDBName(_partitionName);
    Integer partitionId = ClusterUtils.parsePartitionId(_partitionName);
    try
    {
      _clusterStateCoordinator.shutdownClient(dbName, partitionId);
      _clusterStateCoordinator.fromAnyToOffline(dbName, partitionId);
    }
    catch (Exception e)
    {
      LOG.error ("Error reseting Client for Database : " + dbName + "; and Partition : " + partitionId, e);
    }

    LOG.info("Reseting partition: "+ _partitionName + " done");
  }
}
