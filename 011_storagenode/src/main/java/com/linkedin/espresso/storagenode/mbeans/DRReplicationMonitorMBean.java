/*
 * MBean view of replication latency statistics, all in milliseconds. Each getter carries a
 * Description annotation that supplies its attribute description.
 */
package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.monitoring.mbean.Description;

public interface DRReplicationMonitorMBean {
  @Description("Returns the mean replication latency in ms")
  public double getMeanReplicationLatency();

  @Description("Returns the min replication latency in ms")
  public double getMinReplicationLatency();

  @Description("Returns the max replication latency in ms")
  public double getMaxReplicationLatency();

  /**
   * The caller picks the percentile to read.
   */
  @Description("Returns the replication latency for certain percentile in ms")
  public double getPercentileReplicationLatency(int perc);

  @Description("Returns the replication latency for 95 percentile in ms")
  public double get95PercentileReplicationLatency(int perc);

  @Description("Returns the replication latency for 99 certain percentile in ms")
  public double get99PercentileReplicationLatency(int perc);
}
