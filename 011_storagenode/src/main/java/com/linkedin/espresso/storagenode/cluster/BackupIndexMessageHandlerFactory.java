/*
 * Binds the shared handler-factory base to the BACKUP_INDEX message type, passing the scheduler
 * engine through unchanged.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;

public class BackupIndexMessageHandlerFactory extends MessageHandlerFactoryBase {

  public static final String MSG_TYPE = BACKUP_INDEX;

  public BackupIndexMessageHandlerFactory(SchedulerEngine schedulerEngine) {
    super(schedulerEngine, MSG_TYPE);
  }
}
