/*
 * Registers handlers for checksum-generation messages, which the base factory maps to
 * MySqlChecksumMessageHandler.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;

public class MySqlChecksumMessageHandlerFactory extends MessageHandlerFactoryBase {
  public static String MSG_TYPE = MessageHandlerFactoryBase.MYSQL_CHECKSUM_GEN;
  public MySqlChecksumMessageHandlerFactory(SchedulerEngine engine) {
    super(engine,MSG_TYPE);
  }
}
