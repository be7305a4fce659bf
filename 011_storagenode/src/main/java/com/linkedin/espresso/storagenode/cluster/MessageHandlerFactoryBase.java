/*
 * Builds Helix message handlers for one message type, choosing the handler class by that type.
 * Each subclass fixes the type by passing one of the protected constants to the constructor.
 * createHandler returns null for messages of any other type. Restore, archive and checksum types
 * each get their own handler, and every other type gets the generic scheduler task handler. All
 * handlers built here share the factory's SchedulerEngine.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.messaging.handling.MessageHandlerFactory;
import com.linkedin.helix.model.Message;

import org.apache.log4j.Logger;

public class MessageHandlerFactoryBase implements MessageHandlerFactory {
  private final SchedulerEngine _engine;
  private static final Logger LOG = Logger.getLogger(MessageHandlerFactoryBase.class);

  private final String _msgType;
  protected static String MYSQL_CHECKSUM_GEN = "MySqlChecksumGenerator";
  protected static String ARCHIVE_INDEX = "ArchiveIndex";
  protected static String ARCHIVE = "Archive";
  protected static String BACKUP_INDEX = "BackupIndex";
  protected static String BACKUP = "Backup";
  protected static String RESTORE_INDEX = "RestoreIndex";
  protected static String RESTORE = "Restore";
  protected static String FAULT_INJECTION = "FaultInjection";
  protected static String BULK_LOAD = "BulkLoad";
  protected static String SCHEMA_OPERATION = "SchemaOperation";

  public MessageHandlerFactoryBase(SchedulerEngine engine, String msgType) {
    this._engine = engine;
    this._msgType = msgType;
  }

  @Override
  public MessageHandler createHandler(Message message, NotificationContext context) {
    if(LOG.isDebugEnabled()) {
      LOG.debug("Creating the handler for message " + message.getMsgId() + ", msgType=" + _msgType);
    }

    // A message whose type is not this factory's type gets null rather than a handler.
    if (!message.getMsgType().equals(_msgType))
      return null;
    if(_msgType.equals(RESTORE) || _msgType.equals(RESTORE_INDEX)){
      return new RestoreMessageHandler(this._engine, message, context);
    }
    else if(_msgType.equals(ARCHIVE) || _msgType.equals(ARCHIVE_INDEX)) {
      return new ArchiveMessageHandler(this._engine,message,context);
    }
    else if(_msgType.equals(MYSQL_CHECKSUM_GEN)) {
      return new MySqlChecksumMessageHandler(this._engine,message,context);
    }
    else {
      return new SchedulerTaskMessageHandler(this._engine, message, context);
    }
  }

  /**
   * The factory keeps no per-message state, so reset has nothing to clear.
   */
  @Override
  public void reset() {
  }

  @Override
  public String getMessageType() {
    return this._msgType;
  }
}
