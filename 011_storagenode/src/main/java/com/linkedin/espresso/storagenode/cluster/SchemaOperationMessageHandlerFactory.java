/*
 * Creates a SchemaOperationMessageHandler for each Helix message of the schema-operation type that
 * it is handed. The handler is bound to the storage node and timeout given at construction. The
 * enums name the schema levels and the create and delete operations.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.StorageNode;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.model.Message;

public class SchemaOperationMessageHandlerFactory extends MessageHandlerFactoryBase
{
  public static final String MSG_TYPE = SCHEMA_OPERATION;

  public static enum SchemaType { db, table, document};
  public static enum OperationType { CREATE, DELETE};

  final int _timeout;

  StorageNode _storageNode;

  public SchemaOperationMessageHandlerFactory(StorageNode storageNode, int timeout)
  {
    super(null, MSG_TYPE);
    _storageNode = storageNode;
    _timeout = timeout;
  }
	  
  @Override
  public MessageHandler createHandler(Message message, NotificationContext context)
  {
    if (message.getMsgType().equals(MSG_TYPE))
    {
        return new SchemaOperationMessageHandler(_storageNode, message, context, _timeout);
    }
    // A message of any other type gets no handler.
    return null;
  }
}
