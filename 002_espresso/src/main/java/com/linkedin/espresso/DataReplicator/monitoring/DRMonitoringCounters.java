/*
 * Per-partition counters that DataReplicatorMonitor pulls on demand, adding them up or counting
 * the partitions where they are positive.
 */
package com.linkedin.espresso.DataReplicator.monitoring;

public interface DRMonitoringCounters
{
  long getDbusEventCount();

  long getDbusEventByteCount();

  long getForwardedBatchCount();

  long getPendingDataSize();

  /**
   * The monitor only checks whether this is above zero.
   */
  int getExternalErrorPartitions();

  int getNumberOfPartitionsNeedBootstrap();
}
