/*
 * Registers handlers for RestoreIndex messages, which the base factory serves with
 * RestoreMessageHandler, the same as Restore.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;

public class RestoreIndexMessageHandlerFactory extends MessageHandlerFactoryBase {
  public static final String MSG_TYPE = RESTORE_INDEX;
  public RestoreIndexMessageHandlerFactory(SchedulerEngine engine) {
    super(engine,MSG_TYPE);
  }
}
