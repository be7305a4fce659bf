package com.linkedin.espresso.storagenode.scheduler;

/**
 * Represents a job that has finished
 */
public class FinishedJobInfo extends JobInstanceInfo
{
  private final SchedulerTask.TaskStatus _status;

  /**
   * Public constructor
   * @param info the job that finished
   * @param status the final status of the job
   */
  public FinishedJobInfo(JobInstanceInfo info, SchedulerTask.TaskStatus status)
  {
    // The partition, start time and on-demand flag are copied from the finished job, so the final
    // status is the only state this class adds.
    super(info.getPartition(), info.getStartedTime(), info.isOnDemand());
    _status = status;
  }

  /**
   * Gets the final status with which the job finished
   * @return
   */
  public SchedulerTask.TaskStatus getJobStatus()
  {
    return _status;
  }

}
