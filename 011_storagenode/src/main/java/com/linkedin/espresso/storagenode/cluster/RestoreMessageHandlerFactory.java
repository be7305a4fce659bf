/*
 * Registers handlers for Restore messages, which the base factory serves with
 * RestoreMessageHandler.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;

public class RestoreMessageHandlerFactory extends MessageHandlerFactoryBase {
  public static final String MSG_TYPE = RESTORE;

  public RestoreMessageHandlerFactory(SchedulerEngine engine) {
    super(engine,MSG_TYPE);
  }
}
