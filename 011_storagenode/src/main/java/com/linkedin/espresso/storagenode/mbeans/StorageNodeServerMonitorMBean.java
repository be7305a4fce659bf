/*
 * Declares read accessors for server latency mean, minimum, maximum and percentiles, with fixed
 * 95th and 99th shortcuts, and a concurrency-level percentile.
 */
package com.linkedin.espresso.storagenode.mbeans;

public interface StorageNodeServerMonitorMBean
{
  double getMeanServerLatency();

  double getMaxServerLatency();

  double getMinServerLatency();

  double getPercentileLatencyServer(int perc);

  double getPercentileConcurrencyLevel(int perc);

  double get99PercentileLatencyServer();

  double get95PercentileLatencyServer();
}
