/*
 * Partition that also carries the backup file path a restore should use. RestoreMessageHandler
 * sets it from the message's USE_BKP_FILE field.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;

public class RestoreMessagePartition extends Partition {
  public final String _backupFilePath;

  //Partition
  public RestoreMessagePartition(String dbName, int partitionId, String backupFilePath){
    super(dbName,partitionId);
    _backupFilePath = backupFilePath;
  }
}
