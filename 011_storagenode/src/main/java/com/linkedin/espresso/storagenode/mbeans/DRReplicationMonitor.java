package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.espresso.common.monitoring.GaugeMonitor;

/**
 * This class collect replication data points. The data is consumed by the MBeans to expose various
 * metrics.
 *
 **/
public class DRReplicationMonitor extends DataCollector implements
    DRReplicationMonitorMBean {
  /**
   * Name returned by getCollectorName().
   */
  private static final String COLLECTOR_NAME = "DRReplicationStats";

  private int _windowSize;

  // Keep track of replication latency in ms
  private final GaugeMonitor _replicationLatency;

  /**
   * windowSize sizes the gauge's sample window. A null windowSize throws NullPointerException on
   * unboxing.
   */
  public DRReplicationMonitor(Integer windowSize) {
    _windowSize = windowSize;
    _replicationLatency = new GaugeMonitor("replicationLatency", _windowSize);
  }

  /**
   * Notify the tracker the data
   */
  public void notifyDataSample(Object dataSample) {
    // Anything other than a non-null Long is dropped without notice.
    if (dataSample == null || !(dataSample instanceof Long))
      return;
    // For example, a sample of -5 is recorded as 0, so the minimum never drops below zero.
    long latency = (Long) dataSample;
    // Set floor value to 0
    latency = (latency < 0)? 0 : latency;
    _replicationLatency.notifyValue(latency);
  }

  /**
   * get the average replication latency in ms
   */
  @Override
  public double getMeanReplicationLatency() {
    return _replicationLatency.getMean();
  }

  /**
   * get the min replication latency in ms
   */
  @Override
  public double getMinReplicationLatency() {
    return _replicationLatency.getMin();
  }

  /**
   * get the max replication latency in ms
   */
  @Override
  public double getMaxReplicationLatency() {
    return _replicationLatency.getMax();
  }

  /**
   * get the replication latency for the given percentile in ms
   */
  @Override
  public double getPercentileReplicationLatency(int perc) {
    // perc is a whole percent, matching the 95 and 99 used below.
    return _replicationLatency.getPercentile(perc);
  }

  /**
   * get the replication latency for 95 percentile in ms
   */
  @Override
  public double get95PercentileReplicationLatency(int perc) {
    return _replicationLatency.getPercentile(95);
  }

  /**
   * get the replication latency for 99 percentile in ms
   */
  @Override
  public double get99PercentileReplicationLatency(int perc) {
    return _replicationLatency.getPercentile(99);
  }

  /**
   * Retrieve collector name
   * @return DRReplicationStats
   */
  public String getCollectorName() {
    return COLLECTOR_NAME;
  }
}
