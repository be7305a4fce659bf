package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Partition;

import java.util.LinkedList;

import org.testng.log4testng.Logger;

/**
 * The history and status for a Partition task
 */
public class JobTaskHistory
{
  private static final Logger LOG = Logger.getLogger(JobTaskHistory.class);
  private final Partition _partition;
  private final LinkedList<FinishedJobInfo> _previousJobs;
  private boolean _isOnDemand;
  private int _errorCount = 0;
  private boolean _disabled = false;

  public JobTaskHistory(Partition p)
  {
    _partition = p;
    _previousJobs = new LinkedList<FinishedJobInfo>();
    _isOnDemand = false;
  }

  /**
   * Called after a job finishes (either the scheduled job or an on-demand
   * one).
   * This method updates the error count and other relevant attributes.
   * @param task
   */
  public void reportFinishedJob(FinishedJobInfo task)
  {
    // This check runs only when assertions are enabled. Without them, a job for another partition
    // is recorded here as well.
    assert task.getPartition().equals(_partition) : "This history object only accepts history for Partition " + _partition.toString() + ". Trying to report " + task.getPartition().toString();
    // ERROR and STOP_ERROR both count as a failed run. Only COMPLETE clears the count and the
    // disabled flag. STOP_COMPLETE, INPROGRESS and NOT_STARTED leave both unchanged.
    if(task.getJobStatus()._statusCode == SchedulerTask.StatusCode.ERROR || task.getJobStatus()._statusCode == SchedulerTask.StatusCode.STOP_ERROR)
    {
      _errorCount++;
    }
    else if(task.getJobStatus()._statusCode == SchedulerTask.StatusCode.COMPLETE)
    {
      _disabled = false;
      LOG.info("Removing partition " + _partition.toString() + " from error state after successful execution.");
      _errorCount = 0;
    }

    // This reflects only the most recent report, not whether any earlier job was on demand.
    _isOnDemand = task.isOnDemand();

    // The check comes before the add, so the list never holds more than six jobs. At six it drops
    // the oldest and adds one, staying at six.
    if(_previousJobs.size() > 5)
    {
      _previousJobs.removeFirst();
    }
    _previousJobs.addLast(task);
  }

  /**
   * Indicates whether there has been an error since the last successful run
   * @return
   */
  public boolean isError()
  {
    return _errorCount > 0;
  }

  /**
   * Gets the number of runs for a given partition which have resulted in an error.
   * After a run which completes successfully, this number is reset to 0
   * @return
   */
  public int getCurrentRetryErrorCount()
  {
    return _errorCount;
  }

  public Partition getPartition()
  {
    return _partition;
  }

  public long getLastStartedTime()
  {
    if(_previousJobs.isEmpty())
    {
      // -1 means no job has been reported yet.
      return -1;
    }
    return _previousJobs.getLast().getStartedTime();
  }

  public boolean isOnDemand()
  {
    return _isOnDemand;
  }

  /**
   * Flags the partition as disabled
   */
  public void disable()
  {
    // Stays set until a report with COMPLETE clears it. Errors alone never set it.
    _disabled = true;
  }

  /**
   * Indicates whether the partition has been disabled
   * @return
   */
  public boolean isDisabled()
  {
    return _disabled;
  }

  /**
   * Gets the last task executed
   * @return The task that was last started
   */
  public FinishedJobInfo getLastRunTask()
  {
    // Null when no job has been reported.
    return _previousJobs.peekLast();
  }

  @Override
  public String toString()
  {
    return _partition.toString();
  }
}
