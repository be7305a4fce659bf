/*
 * Declares the monitoring view for replication: mean, minimum, maximum and percentile replication
 * latency, an SCN maximum, and SCN skip and duplicate-delivery counts.
 */
package com.linkedin.espresso.storagenode.mbeans;

public interface StorageNodeReplicationMonitorMBean extends SimpleMonitorMBean
{
  double getMeanReplicationLatency();

  double getMaxReplicationLatency();

  double getMinReplicationLatency();

  double getPercentileReplicationLatency(int perc);

  double get99ReplicationLatency();

  double get95ReplicationLatency();

  long getMaxScn();

  long getNumScnSkipsCount();

  long getNumScnDupDeliveriesCount();
}
