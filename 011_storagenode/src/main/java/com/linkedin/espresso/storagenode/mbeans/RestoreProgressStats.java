/*
 * Holds the partition, the name of the current step and the start tick count of a restore in
 * progress; each field is public, final and set once by the constructor.
 */
package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.api.Partition;

/**
 * Store various metric about a restore's current progress.
 */
public class RestoreProgressStats {
  public final Partition _partition;
  public final String _currentStep;
  public final long _startTicks;

  public RestoreProgressStats(Partition partition, String step, long startTicks) {
    _partition = partition;
    _currentStep = step;
    _startTicks = startTicks;
  }
}
