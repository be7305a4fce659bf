/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

import com.linkedin.helix.messaging.AsyncCallback;
import com.linkedin.helix.messaging.handling.MessageHandlerFactory;
import com.linkedin.helix.model.Message;

/**
 * Sends messages to the instances a Criteria selects and dispatches the messages this instance receives.
 */
public interface ClusterMessagingService
{
  /**
   * Sends one copy of the message to every recipient; replies go to the callback until timeoutMs.
   * @return the number of messages sent
   */
  int send(Criteria recipientCriteria, Message message, AsyncCallback callbackOnReply, int timeoutMs);

  /**
   * Like send, but returns only when every reply has come back or the time-out has passed.
   */
  int sendAndWait(Criteria recipientCriteria, Message message, AsyncCallback callbackOnReply, int timeoutMs);

  void registerMessageHandlerFactory(String type, MessageHandlerFactory factory);
}
