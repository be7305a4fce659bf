/*
 * Batch latency and size statistics that DataReplicatorMonitor computes from its windowed
 * GaugeMonitors.
 */
package com.linkedin.espresso.DataReplicator.monitoring;

public interface DRMonitoringGauges
{
  long get95ForwardingLatency();

  long getAvgBatchSize();

  long get95ReplicatorE2ELatency();

  long getMaxReplicatorE2ELatency();
}
