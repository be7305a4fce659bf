package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.util.Pair;

import java.util.Collection;

/**
 * Globally, this class is responsible for ensuring:
 * (1) Only one on-demand task is running at a time
 * (2) Only one scheduled task is running at a time
 *
 * These two tasks should be run concurrently since the on demand tasks should not wait for the scheduled task to finish.
 */
public interface SchedulerEngine
{
  /**
   * QuartzTimer uses the name of this type as its timer name. Start/stop messages therefore pick
   * an engine by it, and engines sharing a type cannot be told apart by those messages. It also
   * appears in the timer's log lines.
   */
  public SchedulerType getSchedulerType();

  /**
   * Configures the engine with the task it should run.
   * This must be called before any of the scheduling APIs are invoked
   * @param taskHandler
   */
  public void setTaskHandler(SchedulerTask taskHandler);

  /**
   * Checks to see if a job is running for a Partition and runs the job on that partition if not.
   * This method is called by the task scheduler
   */
  public void checkAndScheduleJob(boolean runFirstExec)
      throws UtilityTaskException;

  /**
   * Adds a partition to the scheduler
   * This method returns immediately
   * @param partitionId
   * @throws UtilityTaskException
   */
  public void addJobSchedule(Partition partitionId)
    throws UtilityTaskException, UtilitySchedulerException;

  /**
   * Removes a partition from the scheduler
   * @param partitionId
   * @throws UtilityTaskException
   */
  public void removeJobSchedule(Partition partitionId)
    throws UtilityTaskException, UtilitySchedulerException;

  /**
   * This schedules a job to be run as the next one
   * @param p
   * @throws UtilityTaskException
   */
  public void runJobNext(Partition p)
    throws UtilityTaskException, UtilitySchedulerException;

  /**
   * Gets the current jobs that will fire next (in the already scheduled queue)
   * @return
   */
  public Partition getNextJob();

  /**
   * Gets the current running job and its state.
   * @return
   */
  public Pair<Partition, SchedulerTask.TaskStatus> getCurrentJob();

  /**
   * Gets the status of the job for a partition
   * @param p
   * @return
   * @throws UtilitySchedulerException
   */
  public SchedulerTask.TaskStatus getJobStatus(Partition p)
    throws UtilitySchedulerException;

  /**
   * Stops a running job
   * @throws UtilityTaskException
   */
  public void stopCurrentJob()
    throws UtilityTaskException, UtilitySchedulerException;

  /**
   * Schedules an on demand job to run first but waits for the current job to finish executing before running.
   */
  public void runJobNow(Partition p)
    throws UtilityTaskException, UtilitySchedulerException;

  /**
   * Stops the current running on demand task cleanly and marks is as STOP_ERROR if it cannot be stopped
   * Invokes the stop method on the specific SchedulerTask
   * @throws UtilityTaskException
   * @throws UtilitySchedulerException
   */
  public void stopOnDemandJobNow(Partition p)
    throws UtilityTaskException, UtilitySchedulerException;

  /**
   * The timeout for operations which are blocking or interrupting
   * @return
   */
  public long getTimeout();

  /**
   * Starts the engine
   */
  public void start();

  /**
   * Stops the engine
   * @throws UtilityTaskException
   */
  public void shutdown() throws UtilityTaskException, UtilitySchedulerException;

  /**
   * Pauses the internal threadpool without interrupting any threads
   */
  public void pause();

  /**
   * Returns a snapshot of the current scheduled tasks. This does not contain the
   * current on-demand task if running.
   * @return
   */
  public Collection<Partition> getScheduledTaskQueue();

  public Collection<Partition> getPriorityTaskQueue();
}
