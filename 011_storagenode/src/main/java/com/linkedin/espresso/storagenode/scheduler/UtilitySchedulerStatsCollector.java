/*
 * Collects utility scheduler statistics from samples pushed into notifyDataSample and exposes them
 * through the MBean getters. Each sample overwrites the current job, status and next partition. It
 * also bumps outcome counters held in an array indexed by SchedulerCounters ordinal, and on
 * completion it feeds a latency gauge. One read-write lock guards all this shared state: the
 * sample handler and resetAll take the write lock, and every getter that reads state takes the
 * read lock, so a reader never sees a half-applied sample.
 */
package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.espresso.common.monitoring.GaugeMonitor;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class UtilitySchedulerStatsCollector extends DataCollector implements
    UtilitySchedulerStatsCollectorMBean
{

  /**
   * Each constant's ordinal is its index into _counters, so adding or reordering constants shifts
   * every index; the array length follows values().length on its own.
   */
  public static enum SchedulerCounters
  {
    STARTED, SUCCESS, ERROR, ABORTED, RETRY, ONDEMAND, TIMEOUT, DISABLED;
  }

  protected final ReadWriteLock _lock = new ReentrantReadWriteLock();

  /**
   * Holds elapsed wall time for jobs seen with COMPLETE status, over a window whose size comes
   * from the constructor; all reads and writes happen under _lock.
   */
  protected final GaugeMonitor _jobTime;

  protected static Logger LOG = Logger
      .getLogger(UtilitySchedulerStatsCollector.class);

  /**
   * One slot per SchedulerCounters constant, read and written only under _lock.
   */
  protected final int[] _counters = new int[SchedulerCounters.values().length];

  // Status for the current job
  protected SchedulerTask.TaskStatus _status;

  // Info for the running job. Can be null
  protected JobInstanceInfo _currentJob = null;

  // Info for the most recent job end with errors. Can be null
  protected JobInstanceInfo _lastErrorJob = null;

  // Info for the next job to run . Can be null
  protected Partition _nextJob = null;

  /**
   * Refreshed by every SchedulerStatistics sample, even one with no current task; resetAll leaves
   * it as last reported.
   */
  private boolean _isRunning;

  public UtilitySchedulerStatsCollector(Integer windowSize)
  {
    super();
    this._jobTime = new GaugeMonitor("JOB_LATENCY", windowSize);
    for (int i = 0; i < _counters.length; i++)
    {
      _counters[i] = 0;
    }

  }

  /**
   * Samples of any other type are ignored. Every SchedulerStatistics call counts again, so a job
   * reported INPROGRESS in three samples adds 3 to STARTED; counters are per sample, not per
   * distinct job.
   */
  public void notifyDataSample(Object dataSample)
  {

    if (!(dataSample instanceof SchedulerStatistics))
    {
      return;
    }

    _lock.writeLock().lock();
    try
    {
      SchedulerStatistics stats = (SchedulerStatistics) dataSample;
      this._isRunning = stats.isRunning();
      // With no current task only the running flag changes; current job, status, next partition
      // and all counters keep their previous values.
      if (stats.getCurrentTask() == null)
      {
        return;
      }
      this._currentJob = new JobInstanceInfo(stats.getCurrentTask(),
          stats.getStartTime(), stats.getIsOnDemand());
      this._status = stats.getTaskStatus();
      this._nextJob = stats.getNextTask();

      // A null status is logged and skips the outcome switch, but the retry, disabled, on-demand
      // and timeout flags below are still counted.
      if (this._status == null)
      {
        LOG.info("Status is null on stats request. Partition : "
            + _currentJob.getPartition() + " and Job Start time "
            + _currentJob.getStartedTime());
      }
      else
      {
        // Status codes not listed here change no outcome counter.
        switch (_status._statusCode)
        {
        case COMPLETE:
          _counters[SchedulerCounters.SUCCESS.ordinal()]++;
          // Latency is measured when the COMPLETE sample arrives: a job started at 1000 ms and
          // reported at 4000 ms adds 3000 to the gauge.
          _jobTime.notifyValue(System.currentTimeMillis() - stats.getStartTime());
          break;
        case ERROR:
        case STOP_ERROR:
          _counters[SchedulerCounters.ERROR.ordinal()]++;
          _lastErrorJob = _currentJob;
          break;
        case STOP_COMPLETE:
          _counters[SchedulerCounters.ABORTED.ordinal()]++;
          break;
        case INPROGRESS:
          _counters[SchedulerCounters.STARTED.ordinal()]++;
          break;
        }
      }
      if (stats.getIsRetry())
      {
        _counters[SchedulerCounters.RETRY.ordinal()]++;
      }
      if (stats.isDisabled())
      {
        _counters[SchedulerCounters.DISABLED.ordinal()]++;
      }
      if (stats.getIsOnDemand())
      {
        _counters[SchedulerCounters.ONDEMAND.ordinal()]++;
      }
      if (stats.getTimedOut())
      {
        _counters[SchedulerCounters.TIMEOUT.ordinal()]++;
      }
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public int getSuccessCount()
  {
    return getCounter(SchedulerCounters.SUCCESS.ordinal());

  }

  @Override
  public int getErrorCount()
  {
    return getCounter(SchedulerCounters.ERROR.ordinal());
  }

  @Override
  public int getDisabledCount()
  {
    return getCounter(SchedulerCounters.DISABLED.ordinal());
  }

  @Override
  public int getAbortedCount()
  {
    return getCounter(SchedulerCounters.ABORTED.ordinal());
  }

  @Override
  public int getRetryCount()
  {
    return getCounter(SchedulerCounters.RETRY.ordinal());

  }

  @Override
  public int getOnDemandTaskCount()
  {
    return getCounter(SchedulerCounters.ONDEMAND.ordinal());
  }

  @Override
  public int getTimeoutTaskCount()
  {
    return getCounter(SchedulerCounters.TIMEOUT.ordinal());
  }

  /**
   * Callers pass a SchedulerCounters ordinal, which always lies within _counters.
   */
  private int getCounter(int ordinal)
  {
    _lock.readLock().lock();
    try
    {
      return _counters[ordinal];
    }
    finally
    {
      _lock.readLock().unlock();
    }

  }

  @Override
  public double getMeanSuccessJobTime()
  {
    _lock.readLock().lock();
    try
    {
      return _jobTime.getMean();
    }
    finally
    {
      _lock.readLock().unlock();
    }

  }

  @Override
  public double get95PercSuccessJobTime()
  {
    return getPercentileJobTime(95);
  }

  @Override
  public double get99PercSuccessJobTime()
  {
    return getPercentileJobTime(99);
  }

  @Override
  public double get90PercSuccessJobTime()
  {
    return getPercentileJobTime(90);
  }

  /**
   * i is the percentile, e.g. 95; the value comes from the gauge window, so it reflects only
   * latencies recorded for COMPLETE samples.
   */
  private double getPercentileJobTime(int i)
  {
    _lock.readLock().lock();
    try
    {
      return _jobTime.getPercentile(i);
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public String getCurrentPartition()
  {
    _lock.readLock().lock();
    try
    {
      return _currentJob != null ? _currentJob.getPartition().toString() : null;
    }
    finally
    {
      _lock.readLock().unlock();
    }

  }

  @Override
  public long getCurrentJobDuration()
  {
    _lock.readLock().lock();
    try
    {
      // Stays 0 when no current job is known, as before the first sample or after resetAll;
      // otherwise it runs to now and keeps growing until a new sample replaces _currentJob.
      long duration = 0;
      if (_currentJob != null)
      {
        duration = System.currentTimeMillis() - _currentJob.getStartedTime();
      }
      return duration;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public int getCurrentJobPercentage()
  {
    int perc = 0;
    _lock.readLock().lock();
    try
    {
      if (_status != null)
      {
        perc = (int) _status._percentageDone;
      }
      return perc;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public String getCurrentJobState()
  {
    String code = null;
    _lock.readLock().lock();
    try
    {
      if (_status != null)
      {
        code = _status._statusCode.toString();
      }
      return code;
    }
    finally
    {
      _lock.readLock().unlock();
    }

  }

  @Override
  public String getNextPartition()
  {
    _lock.readLock().lock();
    try
    {
      return _nextJob != null ? _nextJob.toString() : null;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public String getLastErrorPartition()
  {
    _lock.readLock().lock();
    try
    {
      return _lastErrorJob != null ? _lastErrorJob.getPartition().toString()
          : null;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public double getLastErrorJobDuration()
  {
    _lock.readLock().lock();
    try
    {
      // Measured from the error job's start to now, not to when it failed, so it grows with time
      // until another error sample replaces _lastErrorJob.
      return _lastErrorJob != null ? System.currentTimeMillis()
          - _lastErrorJob.getStartedTime() : 0;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public int getLastErrorJobPercentage()
  {
    return 0;
  }

  public String getCollectorName()
  {
    return "SchedulerStatsAggregator";
  }

  @Override
  public int getStartedCount()
  {
    return getCounter(SchedulerCounters.STARTED.ordinal());
  }

  /**
   * Clears counters, the latency window and job info under the write lock, so no sample is counted
   * halfway; _isRunning keeps its last reported value.
   */
  @Override
  public void resetAll()
  {
    _lock.writeLock().lock();
    try
    {
      _jobTime.reset();
      _currentJob = null;
      _lastErrorJob = null;
      _nextJob = null;
      _status = null;
      for (int i = 0; i < _counters.length; i++)
      {
        this._counters[i] = 0;
      }
    }
    finally
    {
      _lock.writeLock().unlock();
    }

  }

  @Override
  public boolean getIsRunning()
  {
    _lock.readLock().lock();
    try
    {
      return _isRunning;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

}
