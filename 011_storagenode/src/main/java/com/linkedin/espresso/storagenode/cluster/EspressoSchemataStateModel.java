package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;
import com.linkedin.helix.participant.statemachine.StateModel;
import com.linkedin.helix.participant.statemachine.StateModelInfo;
import com.linkedin.helix.participant.statemachine.Transition;

import org.apache.log4j.Logger;

/**
 * State model of the "schemata" resource: every storage node holds its single partition as MASTER
 * while it is in the cluster. The schemas themselves live in the schema store, so the transitions
 * only record the state.
 */
@StateModelInfo(states = "{'OFFLINE', 'MASTER', 'DROPPED'}", initialState = "OFFLINE")
public class EspressoSchemataStateModel extends StateModel
{
  private static Logger LOG = Logger.getLogger(EspressoSchemataStateModel.class);

  @Transition(to = "MASTER", from = "OFFLINE")
  public void onBecomeMasterFromOffline(Message message, NotificationContext context)
  {
    LOG.info("Schemata becoming master from offline: " + message.getPartitionName());
  }

  @Transition(to = "OFFLINE", from = "MASTER")
  public void onBecomeOfflineFromMaster(Message message, NotificationContext context)
  {
    LOG.info("Schemata becoming offline from master: " + message.getPartitionName());
  }

  @Transition(to = "DROPPED", from = "OFFLINE")
  public void onBecomeDroppedFromOffline(Message message, NotificationContext context)
  {
    LOG.info("Schemata dropped: " + message.getPartitionName());
  }

  @Transition(to = "OFFLINE", from = "ERROR")
  public void onBecomeOfflineFromError(Message message, NotificationContext context)
  {
    LOG.info("Schemata becoming offline from error: " + message.getPartitionName());
  }
}
