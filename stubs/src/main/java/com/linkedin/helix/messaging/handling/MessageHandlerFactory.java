/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.messaging.handling;

import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;

/**
 * Makes the handler for each received message of one type.
 */
public interface MessageHandlerFactory
{
  MessageHandler createHandler(Message message, NotificationContext context);

  String getMessageType();

  void reset();
}
