package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Partition;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * Interface that encapsulates a task to be executed on a Partition.
 *
 * Once a request to the task (even unsuccessfully) is made from a Scheduling Engine
 * it is expected to be in the process of completing until a subsequent call to it is made.
 */
public interface SchedulerTask
{
  /**
   * Gets a descriptor for what this task is
   * @return
   */
  public String getTaskType();

  /**
   * Called to asynchronously start task execution on a Partition. This is a non-blocking call.
   * @param  p   to run this task for
   * @return     future object that, if successful, indicates task has started
   * @throws UtilityTaskException if the task cannot be started
   */
  public Future<TaskStatus> startTaskAsynchronously(Partition p)
  throws UtilityTaskException;

  /**
   * Starts the task and waits until the task has finished before returning.
   * This is a blocking call that may take hours to return.
   * @param p
   * @return
   */
  @Deprecated
  public TaskStatus runTask(Partition p)
  throws UtilityTaskException;

  /**
   * @param p
   * @param readOnly how the status may be fetched; see StatusFetchOption
   * @return  The TaskStatus indicating the current or terminal state of the task that executed on the Partition. If the status is not immediately available in memory,
   *          then it should check the persistent storage, and cache it if found in PersistentStorage.
   *
   * @throws NoSuchTaskException     if there is no current task running in this process and none found in persistent storage
   */
  public TaskStatus getTaskStatus(Partition p, StatusFetchOption readOnly)
  throws NoSuchTaskException;

  /**
   * Called to asynchronously stop a task on a Partition
   * @param p The Partition for which the task should be stopped
   * @return whether the stop request was made
   * @throws UtilityTaskException
   */
  @Deprecated
  public boolean stopTaskAsynchronously(Partition p) throws UtilityTaskException;

  /**
   * @param p The Partition for which the task should be stopped
   * @return Immediately stops any running task on a Partition.
   *  This call blocks until it can confirm that the task has finished.
   * @throws UtilityTaskException
   */
  public TaskStatus stopTask(Partition p) throws UtilityTaskException;

  /**
   * Return the Path for a given partition in the task
   * @param p
   * @return
   */
  public String getPath(Partition p);
  /**
   * Contains information about the status and progress of a task
   */
  public static class TaskStatus
  {
    public StatusCode _statusCode; // status code should never be null
    /**
     * On a 0 to 100 scale. buildCompleteStatus sets it to 100.
     */
    public double _percentageDone;
    public long _timeIntervalInSeconds;
    public String _message;
    public Map<String,String> _taskMetrics;  // in case there are any metrics associated with this task, give its key-value counterparts here

    public static TaskStatus buildErrorStatus(String message)
    {
      // Percentage, interval and metrics stay at 0 or null.
      TaskStatus status = new TaskStatus();
      status._message = message;
      status._statusCode =  StatusCode.ERROR;
      return status;
    }

    public static TaskStatus buildCompleteStatus(String message, long startTimeMillis)
    {
      TaskStatus status = new TaskStatus();
      status._message = message;
      status._percentageDone = 100;
      status._statusCode = StatusCode.COMPLETE;
      // Whole elapsed seconds, truncated. For example, a start 2,500 ms ago gives 2. It uses the
      // wall clock, so a clock change skews it.
      status._timeIntervalInSeconds = (System.currentTimeMillis() - startTimeMillis)/1000;
      return status;
    }
  }

  public static enum StatusCode
  {
    /**
     * JobTaskHistory counts ERROR and STOP_ERROR as failures and resets its count on COMPLETE. The
     * other codes leave the count unchanged.
     */
    COMPLETE, INPROGRESS, STOP_COMPLETE, STOP_ERROR, ERROR, NOT_STARTED
  }

  /**
   * Passed to getTaskStatus to choose whether the task may clean up its internal state once a
   * finished status has been persisted.
   */
  public static enum StatusFetchOption
  {
    /**
     * Indicates that the status communicated must be completely read-only
     * i.e the SchedulerTask implementor may not change the state of the underlying application by calling this method
     */
    READ_ONLY,
    /**
     * The internal task implementation must be notified that the
     * status has been persisted by the engine (including error conditions)
     * so that it can clean up internal state.
     */
    CLEAN_UP_IF_DONE
  }
}
