/*
 * Binds the shared handler-factory base to the ARCHIVE_INDEX message type, passing the scheduler
 * engine through unchanged.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;

public class ArchiveIndexMessageHandlerFactory extends MessageHandlerFactoryBase {

  public static final String MSG_TYPE = ARCHIVE_INDEX;

  public ArchiveIndexMessageHandlerFactory(SchedulerEngine schedulerEngine) {
    super(schedulerEngine, MSG_TYPE);
  }
}
