/*
 * Turns an archive message into the partition a scheduler task should act on. The partition comes
 * from the message's ARCHIVE_PARTITION simple field, not from the message's own partition name.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerMessagingException;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;

import org.testng.log4testng.Logger;

public class ArchiveMessageHandler extends SchedulerTaskMessageHandler {

  private static Logger LOG = Logger.getLogger(ArchiveMessageHandler.class);

  public ArchiveMessageHandler(SchedulerEngine engine, Message message, NotificationContext context) {
    super(engine, message, context);
  }

  @Override
  protected Partition buildPartition(Message message) throws SchedulerMessagingException {
    String partitionToBootstrap = _message.getRecord().getSimpleField("ARCHIVE_PARTITION");
    if (partitionToBootstrap != null) {
      // The value is split at its last underscore, so "my_db_3" gives database "my_db" and
      // partition id 3.
      Partition p = new Partition(ClusterUtils.parseDBName(partitionToBootstrap), ClusterUtils.parsePartitionId(partitionToBootstrap));
      return p;
    } else {
      // With no field there is no partition to work on, so the error is logged and thrown instead
      // of returning a partition.
      String msg = "The Field ARCHIVE_PARTITION has not been specified on the message. Don't know what partition to Archive.";
      LOG.error(msg);
      throw new SchedulerMessagingException(msg);
    }
  }

}
