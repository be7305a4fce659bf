/*
 * Creates bulk-load handlers, giving each one the storage node. The base is given null in place of
 * a scheduler engine.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.StorageNode;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.model.Message;

import org.testng.log4testng.Logger;

public class BulkLoadMessageHandlerFactory extends MessageHandlerFactoryBase {
  private static final Logger LOG = Logger.getLogger(BulkLoadMessageHandlerFactory.class);

  public static final String MSG_TYPE = BULK_LOAD;
  StorageNode _storageNode;

  public BulkLoadMessageHandlerFactory(StorageNode storageNode) {
    super(null, MSG_TYPE);
    _storageNode = storageNode;
  }

  @Override
  public MessageHandler createHandler(Message message, NotificationContext context) {
    LOG.info("Creating handler for message " + message.getMsgId() );
    String type = message.getMsgType();
    // Any other message type yields null, so this factory only builds handlers for BULK_LOAD.
    if (type.equals(MSG_TYPE))
    {
      return new BulkLoadMessageHandler(_storageNode, message, context);
    }
    return null;
  }
}
