/*
 * Binds the shared handler-factory base to the BACKUP message type, passing the scheduler engine
 * through unchanged.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;

public class BackupMessageHandlerFactory extends MessageHandlerFactoryBase{

  public static final String MSG_TYPE = BACKUP;

  public BackupMessageHandlerFactory(SchedulerEngine schedulerEngine) {
    super(schedulerEngine,MSG_TYPE);
  }
}
