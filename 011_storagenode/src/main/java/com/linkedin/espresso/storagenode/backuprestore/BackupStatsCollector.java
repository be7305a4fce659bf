/*
 * Counts backup samples reported by the scheduler, adding an incremental tally to what the parent
 * collector records. notifyDataSample passes each sample to the parent and then checks its metrics
 * under the write lock. The getters read under the read lock, and full backups are derived from
 * the other two counts rather than counted.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.storagenode.scheduler.SchedulerStatistics;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerStatsCollector;

import java.util.Map;

/**
 * Counts the backups performed, split into incremental and full backups
 */
public class BackupStatsCollector extends UtilitySchedulerStatsCollector implements BackupStatsCollectorMBean
{

  public BackupStatsCollector(Integer windowSize)
  {
    super(windowSize);
  }

  private int _incrementalBackupCount = 0;

  @Override
  public void notifyDataSample(Object dataSample)
  {
    // Other sample types are dropped before locking, so they reach neither the parent nor this
    // tally.
    if (!(dataSample instanceof SchedulerStatistics))
    {
      return;
    }
    _lock.writeLock().lock();
    try
    {
      super.notifyDataSample(dataSample);

      SchedulerStatistics stats = (SchedulerStatistics) dataSample;
      Map<String,String> metrics = stats.getTaskMetricsMap();
      if (metrics == null) {
        LOG.debug("No metrics to report for the backup stats collector");
        return;
      }
      parseMetrics(metrics);
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }


  private void parseMetrics(Map<String,String> metrics) {
    String incBackup = metrics.get("IncrementalBackup");
    // Only a value of "true", in any letter case, counts as incremental; anything else is left to
    // the full count.
    if (incBackup != null
            && Boolean.parseBoolean(incBackup))
    {
        _incrementalBackupCount++;
    }
  }

  @Override
  public int getFullBackupCount()
  {
    _lock.readLock().lock();
    try
    {
      // Full count is the parent's success count minus the incremental count, e.g. 7 and 3 give 4;
      // a result below 1 is reported as 0.
      int cnt = getSuccessCount() - getIncrementalBackupCount();
      return cnt < 1 ? 0 : cnt;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public int getIncrementalBackupCount()
  {
    _lock.readLock().lock();
    try
    {
      return _incrementalBackupCount;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public String getCollectorName()
  {
    return "BackupStatsAggregator";
  }
}
