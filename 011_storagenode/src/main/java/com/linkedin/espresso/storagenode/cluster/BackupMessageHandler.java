/*
 * Turns a backup message into the partition a scheduler task should act on, using the message's
 * own partition name.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerMessagingException;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;

public class BackupMessageHandler extends SchedulerTaskMessageHandler {

  public BackupMessageHandler(SchedulerEngine engine, Message message, NotificationContext context) {
    super(engine, message, context);
  }

  @Override
  protected Partition buildPartition(Message message) throws SchedulerMessagingException {
    // For example, "mydb_7" gives database "mydb" and id 7, which is wrapped as a
    // PartitionToProcessOnDemand.
    return new PartitionToProcessOnDemand(ClusterUtils.parseDBName(message.getPartitionName()),
        ClusterUtils.parsePartitionId(message.getPartitionName()));
  }
}
