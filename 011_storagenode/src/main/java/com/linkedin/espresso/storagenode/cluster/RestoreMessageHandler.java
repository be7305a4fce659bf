/*
 * Restore handler whose target partition may come from a BOOTSTRAP_PARTITION field instead of the
 * message's own partition name.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerMessagingException;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;

public class RestoreMessageHandler extends SchedulerTaskMessageHandler {
  public static final String BACKUP_FILE_TO_USE = "USE_BKP_FILE";

  public RestoreMessageHandler(SchedulerEngine engine, Message message, NotificationContext context) {
    super(engine, message, context);
  }

  @Override
  protected Partition buildPartition(Message message) throws SchedulerMessagingException {
    Partition p;

    // When BOOTSTRAP_PARTITION is set, its value names the partition to restore and is parsed for
    // the db name and id. When it is absent, the base handler builds the partition.
    String partitionToBootstrap = this._message.getRecord().getSimpleField("BOOTSTRAP_PARTITION");

    if(partitionToBootstrap != null){
      String bkpFileToUse = this._message.getRecord().getSimpleField(BACKUP_FILE_TO_USE);
      // A USE_BKP_FILE field produces a RestoreMessagePartition carrying that backup file path.
      // Without the field, a plain Partition with no file path is built.
      if(bkpFileToUse != null) {
        p = new RestoreMessagePartition(
          ClusterUtils.parseDBName(partitionToBootstrap),
          ClusterUtils.parsePartitionId(partitionToBootstrap),
          bkpFileToUse);
      }
      else {
        p = new Partition(
          ClusterUtils.parseDBName(partitionToBootstrap),
          ClusterUtils.parsePartitionId(partitionToBootstrap));
      }
    }
    else {
      p = super.buildPartition(message);
    }

    return p;
  }
}
