package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Partition;

import java.util.Map;

/**
 * Data structure that holds statistics of a task at a point in time.
 */
public class SchedulerStatistics
{
  private final Partition _p;
  private SchedulerTask.TaskStatus _status;
  // Types of task included in this statistics object
  private boolean _onDemand = false;
  private boolean _retry = false;
  // The task that follows the current task
  private Partition _nextP;
  /**
   * Stays 0 until reportJobStatus is called.
   */
  private long _startTime;
  /**
   * Like _onDemand and _retry, this and _disabled only go from false to true. Nothing in this
   * class clears them.
   */
  private boolean _timedOut = false;
  /**
   * Starts as true. reportIsRunning(false) must be called for a job that is not running.
   */
  private boolean _isRunning = true;
  private boolean _disabled = false;

  public SchedulerStatistics(Partition p)
  {
    _p = p;
  }

  public Partition getCurrentTask()
  {
    return _p;
  }

  /**
   * Modifies or sets the value of whether the job is running.
   * This is used to report a job is inprogress but was not
   * started in this run
   * @param isRunning
   */
  public void reportIsRunning(boolean isRunning)
  {
    _isRunning = isRunning;
  }

  public boolean isRunning()
  {
    return _isRunning;
  }

  public void reportJobStatus(SchedulerTask.TaskStatus status, long startTime)
  {
    // Checked only when assertions are enabled.
    assert status._statusCode != null : "Status Code must not be null";
    _status = status;
    _startTime = startTime;
  }

  public SchedulerTask.TaskStatus getTaskStatus()
  {
    return _status;
  }

  public long getStartTime()
  {
    return _startTime;
  }

  public void setOnDemand()
  {
    _onDemand = true;
  }

  public boolean getIsOnDemand()
  {
    return _onDemand;
  }

  public void setRetry()
  {
    _retry = true;
  }

  public boolean getIsRetry()
  {
    return _retry;
  }

  public void setNextTask(Partition p)
  {
    _nextP = p;
  }

  public Partition getNextTask()
  {
    return _nextP;
  }

  public void setTimedOut()
  {
    _timedOut = true;
  }

  public boolean getTimedOut()
  {
    return _timedOut;
  }

  /**
   * Indicates that this Partition is currently disabled
   */
  public void setDisabled()
  {
    _disabled = true;
  }

  /**
   * Indicates whether this Partition is currently disabled
   * @return
   */
  public boolean isDisabled()
  {
    return _disabled;
  }

  public Map<String, String> getTaskMetricsMap()
  {
    // Null before any status is reported, or when the status carries no metrics.
    return _status != null ? _status._taskMetrics : null;
  }
}
