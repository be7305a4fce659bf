/*
 * Sends one Helix message to the participant replicas of a partition that are in a requested
 * state, and returns how many messages went out. Callers supply the message type, subtype, target
 * state and async callback. The timeout is fixed when the messenger is constructed.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.ClusterMessagingService;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.messaging.AsyncCallback;
import com.linkedin.helix.model.Message;

import java.util.UUID;

import org.apache.log4j.Logger;

public class ClusterMessenger {

  private final ClusterMessagingService _messagingService;
  /**
   * Passed unchanged as the timeout argument of every send.
   */
  private final int _timeoutMilliseconds;
  
  private static Logger LOG = Logger.getLogger(ClusterMessenger.class);

  public ClusterMessenger(ClusterMessagingService messagingService, int timeoutMilliseconds)
  {
    _messagingService = messagingService;
    _timeoutMilliseconds = timeoutMilliseconds;
  }

  public int sendMessage(Partition p, String messageType, String msgSubType, PartitionState state,
      AsyncCallback callback)
  {
    // A random UUID gives each message its own id.
    Message requestBackupUriRequest = new Message(messageType, UUID.randomUUID()
        .toString());
    requestBackupUriRequest.setMsgSubType(msgSubType);
    requestBackupUriRequest.setMsgState(Message.MessageState.NEW);
    Criteria recipientCriteria = new Criteria();
    // The wildcard instance name, narrowed by resource, partition and state, targets every replica
    // of this partition in that state. The sender is not excluded, so it can receive its own
    // message.
    recipientCriteria.setInstanceName("*");
    recipientCriteria.setRecipientInstanceType(InstanceType.PARTICIPANT);
    recipientCriteria.setResource(p.getDbName());
    // The partition id is sent as its decimal string, so 7 becomes "7".
    recipientCriteria.setPartition(String.valueOf(p.getPartitionId()));
    recipientCriteria.setSessionSpecific(true);
    recipientCriteria.setPartitionState(state.getState());
    recipientCriteria.setSelfExcluded(false);

    int sentMessageCount =
        _messagingService.send(recipientCriteria,
                               requestBackupUriRequest,
                               callback,
                               _timeoutMilliseconds);

    LOG.info("Sent Message Count " + sentMessageCount);
    return sentMessageCount;
  }
}
