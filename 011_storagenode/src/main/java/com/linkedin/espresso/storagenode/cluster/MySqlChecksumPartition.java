/*
 * Partition that also carries the table name and start key of a checksum-generation run. Both
 * start null and are set after construction, as MySqlChecksumMessageHandler does.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;

public class MySqlChecksumPartition extends Partition {

  private String _tableName = null;
  private String _startKey = null;

  //Partition
  public MySqlChecksumPartition(String dbName, int partitionId){
    super(dbName,partitionId);
  }

  //Table name
  public String getTableName() {
    return _tableName;
  }
  public void setTableName(String tableName) {
    _tableName = tableName;
  }

  //Start key
  public String getStartKey() {
    return _startKey;
  }
  public void setStartKey(String startKey) {
    _startKey = startKey;
  }
}
