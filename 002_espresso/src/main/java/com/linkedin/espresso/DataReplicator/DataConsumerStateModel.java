/*
 * Helix state model for one partition that ties forwarding to leadership: becoming LEADER asks the
 * replicator to start that partition's data forwarder, and leaving LEADER for STANDBY, going from
 * ERROR to OFFLINE, or a reset asks it to shut the forwarder down. The other transitions only log.
 * Each handler takes the resource and partition names from the Helix transition message, or from
 * its arguments in reset, so the model keeps no partition state of its own and only passes those
 * names on to the replicator.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.helix.HelixManager;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.participant.statemachine.StateModel;
import com.linkedin.helix.participant.statemachine.StateModelInfo;
import com.linkedin.helix.participant.statemachine.Transition;

import org.apache.log4j.Logger;

@StateModelInfo(states = "{'LEADER', 'STANDBY'}", initialState = "STANDBY")
public class DataConsumerStateModel extends StateModel
{
  private static Logger LOG = Logger.getLogger(DataConsumerStateModel.class);
  /**
   * The replicator does all starting and stopping of forwarders; this model only decides when,
   * based on the transition.
   */
  final EspressoDataReplicator _replicator;
  final HelixManager _helixManager;

  public DataConsumerStateModel(EspressoDataReplicator dataReplicator, HelixManager helixManager)
  {
    _replicator = dataReplicator;
    _helixManager = helixManager;
  }

  @Transition(to = "DROPPED", from = "OFFLINE")
  public void onBecomeDroppedFromOFFLINE(Message task,
                                         NotificationContext context) throws Exception
  {
    LOG.info("Becoming DROPPED from OFFLINE " + task.getPartitionName());
  }

  @Transition(to = "STANDBY", from = "OFFLINE")
  public void onBecomeSTANDBYFromOFFLINE(Message task,
                                         NotificationContext context) throws Exception
  {
    LOG.info("Becoming STANDBY from OFFLINE " + task.getPartitionName());
  }

  @Transition(to = "OFFLINE", from = "STANDBY")
  public void onBecomeOFFLINEFromSTANDBY(Message task,
                                         NotificationContext context) throws Exception
  {
    LOG.info("Becoming OFFLINE from STANDBY " + task.getPartitionName());
  }

  @Transition(to = "STANDBY", from = "LEADER")
  public void onBecomeSTANDBYFromLEADER(Message task,
                                        NotificationContext context) throws Exception
  {
    LOG.info("Becoming STANDBY from LEADER " + task.getPartitionName());
    String resourceName = task.getResourceName();
    // Forwarding for the partition stops when this replica gives up leadership; the second log
    // line is reached only if the shutdown call returns without throwing.
    _replicator.shutdownPartitionDataForwarder(resourceName, task.getPartitionName());
    LOG.info("Became STANDBY for partition " + task.getPartitionName());
  } 

  @Transition(to = "LEADER", from = "STANDBY")
  public void onBecomeLEADERFromSTANDBY(Message task,
                                        NotificationContext context) throws Exception
  {
    LOG.info("Becoming LEADER from STANDBY " + task.getPartitionName());
    // The forwarder starts only on the STANDBY to LEADER transition, so a partition forwards data
    // only while this replica holds LEADER; if the start throws, the exception leaves this handler
    // before the "Became LEADER" line.
    _replicator.startPartitionDataForwarder(task.getResourceName(),task.getPartitionName());
    LOG.info("Became LEADER for partition " + task.getPartitionName());
  }


  @Transition(to = "OFFLINE", from = "ERROR")
  public void onBecomeOFFLINEFromERROR(Message task,
                                       NotificationContext context) throws Exception
  {
    LOG.info("Becoming OFFLINE from ERROR " + task.getPartitionName());
    // The forwarder is also shut down on leaving ERROR, so a partition that failed while it may
    // still have had a forwarder running returns to OFFLINE without one.
    _replicator.shutdownPartitionDataForwarder(task.getResourceName(), task.getPartitionName());
    LOG.info("Became OFFLINE for partition " + task.getPartitionName());
  }

  /**
   * Takes the names directly rather than from a message and shuts the forwarder down the same way
   * the transition handlers above do.
   */
  public void reset(String resourceName, String partitionName)
  {
    LOG.info("Reset statemodel " + partitionName);
    _replicator.shutdownPartitionDataForwarder(resourceName, partitionName);
    LOG.info("Reset statemodel done " + partitionName);
  }
}
