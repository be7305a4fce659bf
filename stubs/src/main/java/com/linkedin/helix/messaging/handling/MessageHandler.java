/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.messaging.handling;

import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;

/**
 * Handles one received message; its result becomes the reply to the sender.
 */
public abstract class MessageHandler
{
  public enum ErrorCode
  {
    ERROR,
    CANCEL,
    TIMEOUT
  }

  public enum ErrorType
  {
    FRAMEWORK,
    INTERNAL
  }

  protected final Message _message;
  protected final NotificationContext _notificationContext;

  public MessageHandler(Message message, NotificationContext context)
  {
    _message = message;
    _notificationContext = context;
  }

  public abstract HelixTaskResult handleMessage() throws InterruptedException;

  public abstract void onError(Exception e, ErrorCode code, ErrorType type);
}
