/*
 * Binds the shared handler-factory base to the ARCHIVE message type, passing the scheduler engine
 * through unchanged.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;

public class ArchiveMessageHandlerFactory extends MessageHandlerFactoryBase {

  public static final String MSG_TYPE = ARCHIVE;

  public ArchiveMessageHandlerFactory(SchedulerEngine schedulerEngine) {
    super(schedulerEngine, MSG_TYPE);
  }
}
