/*
 * Interface following the JMX standard-MBean naming pattern, implemented by
 * UtilitySchedulerStatsCollector, exposing outcome counters, success-latency statistics, current,
 * next and last-error job details, and a reset operation. Counter getters return per-sample
 * counts, and durations are computed against wall-clock time at the moment of the call.
 */
package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.monitoring.mbean.Description;

public interface UtilitySchedulerStatsCollectorMBean
{
  int getStartedCount();

  int getSuccessCount();

  int getErrorCount();

  int getAbortedCount();

  int getRetryCount();

  int getOnDemandTaskCount();

  int getTimeoutTaskCount();

  int getDisabledCount();

  double getMeanSuccessJobTime();

  double get90PercSuccessJobTime();

  double get95PercSuccessJobTime();

  double get99PercSuccessJobTime();

  String getCurrentPartition();

  long getCurrentJobDuration();

  int getCurrentJobPercentage();

  String getCurrentJobState();

  String getNextPartition();

  String getLastErrorPartition();

  double getLastErrorJobDuration();

  int getLastErrorJobPercentage();

  boolean getIsRunning();

  /**
   * Clears every counter, the latency window and all job info, but not the running flag.
   */
  @Description("Reset all counters and latencies. PLEASE be Careful.")
  public void resetAll();
}
