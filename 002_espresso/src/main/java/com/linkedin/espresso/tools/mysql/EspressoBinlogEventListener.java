/*
 * Receives decoded binlog transactions as callbacks: onBegin, then one call per decoded written,
 * updated or deleted row with its key, resource and Avro text, then onCommit, or onAbort when a
 * server starts a new transaction before committing.
 */
package com.linkedin.espresso.tools.mysql;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;

public interface EspressoBinlogEventListener
{
  public void onBegin(long serverId, long groupId, String dbName, String binlogFileName, long binlogPosition);
  public void onWriteRow(long serverId, PartitionAwareResourceKey key, Resource resource, String avro);
  public void onDeleteRow(long serverId, PartitionAwareResourceKey key, Resource resource, String avro);
  public void onUpdateRow(long serverId, PartitionAwareResourceKey key, Resource beforeResource, String beforeAvro, Resource afterResource, String afterAvro);
  /**
   * EspressoDecoder passes xid 0 for a COMMIT query, and nextBinlogPosition is the header position
   * following the commit event.
   */
  public void onCommit(long serverId, long groupId, long xid, long timestamp, long nextBinlogPosition);
  public void onAbort(long serverId);
}
