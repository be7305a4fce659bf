package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.backuprestore.RestoreTask;

/**
 * Store various metrics about a restore's performance.
 */
public class RestoreStats {
  // Durations of the steps ordered by RestoreTask.RestoreSteps enum rank, up to (not including) RESTORE.
  public final long[] _durationsByStep;

  public final Partition _partition;
  /**
   * Timing starts at construction, in wall-clock milliseconds.
   */
  public long _startTicks = System.currentTimeMillis();
  public long _startPreviousStep = _startTicks;
  /**
   * -1 means no step has been recorded yet, so the first recordState stores no duration.
   */
  public int _previousStep = -1;

  public long _duration;
  public long _retries;
  public long _cancellations;
  public boolean _success;
  public boolean _onDemandBackup;
  public String _lastErrorState;
  public String _lastError;

  public RestoreStats(Partition partition) {
    _partition = partition;
    // One slot per step ranked before RESTORE. For example, if RESTORE has ordinal 3, the slots
    // are 0..2. A recorded RESTORE step would then throw ArrayIndexOutOfBoundsException on the
    // next recordState or compute.
    _durationsByStep = new long[RestoreTask.RestoreSteps.RESTORE.ordinal()];
  }

  /**
   * Upon task completion, compute the state duration of the last state and store the total
   * duration since start.
   * @return this
   */
  public RestoreStats compute() {
    // Closes the step still open and sets the total. Calling it again overwrites both with later
    // times.
    long now = System.currentTimeMillis();
    if (_previousStep != -1) {
      _durationsByStep[_previousStep] = now - _startPreviousStep;
    }
    _duration = now - _startTicks;
    return this;
  }

  /**
   * Record the duration of the previous step and start timing the given step.
   * @param step
   */
  public void recordState(RestoreTask.RestoreSteps step) {
    // Recording a step a second time overwrites its slot, keeping only the latest stint's
    // duration.
    long now = System.currentTimeMillis();
    if (_previousStep != -1) {
      _durationsByStep[_previousStep] = now - _startPreviousStep;
    }
    _previousStep = step.ordinal();
    _startPreviousStep = now;
  }
}
