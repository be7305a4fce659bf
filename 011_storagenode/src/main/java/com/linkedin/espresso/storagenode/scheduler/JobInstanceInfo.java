package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Partition;

/**
 * Generic information about a scheduler job for a Partition
 */
public class JobInstanceInfo
{
  protected final Partition _partition;
  /**
   * Whether this was scheduled manually, as opposed to on the schedule
   */
  protected final boolean _isOnDemand;
  /**
   * Milliseconds, as given by the caller. JobTaskHistory reads it back through getStartedTime to
   * report the last start.
   */
  protected final long _startTime;

  /**
   * Public constructor
   * @param p
   * @param startTimeMillis the time at which the job was started
   * @param wasOnDemand
   */
  public JobInstanceInfo(Partition p, long startTimeMillis, boolean wasOnDemand)
  {
    _partition = p;
    _isOnDemand = wasOnDemand;
    _startTime = startTimeMillis;
  }

  /**
   * Gets the partition that the task operated on
   * @return
   */
  public Partition getPartition()
  {
    return _partition;
  }

  public long getStartedTime()
  {
    return _startTime;
  }

  /**
   * Indicates whether the operation was manually initiated
   * @return
   */
  public boolean isOnDemand()
  {
    return _isOnDemand;
  }

  @Override
  public String toString()
  {
    // Prints only the partition, so two jobs on the same partition print the same.
    return _partition.toString();
  }
}
