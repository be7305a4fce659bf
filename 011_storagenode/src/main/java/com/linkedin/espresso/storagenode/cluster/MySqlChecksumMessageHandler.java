/*
 * Turns a checksum-generation message into a MySqlChecksumPartition for the scheduler task handler
 * to run. The partition carries the table name and start key taken from the message's simple
 * fields.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;

public class MySqlChecksumMessageHandler extends SchedulerTaskMessageHandler {
  public static final String TABLE_NAME = "tableName";
  public static final String START_KEY = "startKey";
  public MySqlChecksumMessageHandler(SchedulerEngine engine, Message message, NotificationContext context) {
    super(engine,message,context);
  }

  @Override
  protected Partition buildPartition(Message message){
    // Reads the stored _message rather than the message parameter, and parses both the db name and
    // the partition id from its partition name. A missing startKey or tableName field leaves that
    // property null.
    MySqlChecksumPartition p = new MySqlChecksumPartition(
	ClusterUtils.parseDBName(this._message.getPartitionName()),
	ClusterUtils.parsePartitionId(this._message.getPartitionName()));
    p.setStartKey(this._message.getRecord().getSimpleField(START_KEY));
    p.setTableName(this._message.getRecord().getSimpleField(TABLE_NAME));
    return p;
  }
}
