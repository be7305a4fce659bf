package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.monitoring.GaugeMonitor;
import com.linkedin.espresso.storagenode.scheduler.SchedulerStatistics;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerStatsCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to communicate archive operation related metrics for each partition.
 *
 */
public class ArchiveStatsCollector extends UtilitySchedulerStatsCollector
                            implements ArchiveStatsCollectorMBean  {

  private GaugeMonitor _archivedCopiesGauge;
  private Map<Partition, BackupTimeRecord> _latestBackupTimes;
  private BackupTimeRecord _oldestLatestBackupTime;

  /**
   * windowSize is passed both to the superclass and to the archived-copies gauge, so both keep the
   * same window.
   */
  public ArchiveStatsCollector(Integer windowSize) {
    super(windowSize);
    _archivedCopiesGauge = new GaugeMonitor("ArchiveStats", windowSize);
    _latestBackupTimes = new HashMap<Partition, BackupTimeRecord>();
    _oldestLatestBackupTime = null;
  }


  /**
   * Only SchedulerStatistics and BackupTimeRecord samples are handled; null and other types are
   * dropped before the write lock is taken.
   */
  @Override
  public void notifyDataSample(Object dataSample) {
    if (dataSample == null) {
      return;
    } else if (!(dataSample instanceof SchedulerStatistics) &&
               !(dataSample instanceof BackupTimeRecord)) {
      return;
    }

    _lock.writeLock().lock();
    try {
      if (dataSample instanceof SchedulerStatistics) {
        super.notifyDataSample(dataSample);
        SchedulerStatistics stats = (SchedulerStatistics)dataSample;
        Map<String, String> metrics = stats.getTaskMetricsMap();
        if (metrics == null) {
          // The superclass has already recorded this sample; the finally block still releases the
          // lock on this early return.
          return;
        }
        parseMetrics(metrics);
      } else {
        recordBackupTime((BackupTimeRecord)dataSample);
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  private void parseMetrics(Map<String, String> metrics) {
    reportMetric("ArchivedCopyCount", metrics);
  }

  /**
   * A value that fails to parse is logged and dropped rather than thrown, so one bad sample does
   * not abort notifyDataSample.
   */
  private void reportMetric(String metric, Map<String, String> metrics) {
    String incBackup = metrics.get(metric);
    try {
      if (incBackup != null) {
        int numArchivedCopies = Integer.valueOf(incBackup);
        _archivedCopiesGauge.notifyValue(numArchivedCopies);
      }
    } catch (Throwable t) {
      LOG.warn("Error while reporting metric " + metric + ". Value was " + incBackup, t);
    }
  }
  /**
   * get average number of archived copies for the specified window size
   */
  @Override
  public double getAverageNumberOfArchivedCopies() {
    _lock.readLock().lock();
    try {
      return _archivedCopiesGauge.getMean();
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * get 99th percentile of number of archived copies for the specified window size
   */
  @Override
  public double get99PercentileNumberOfArchivedCopies() {
    return getPercentileNumberOfArchivedCopies(99);
  }

  /**
   * get 95th percentile of number of archived copies for the specified window size
   */
  @Override
  public double get95PercentileNumberOfArchivedCopies() {
    return getPercentileNumberOfArchivedCopies(95);
  }

  /**
   * get 90th percentile of number of archived copies for the specified window size
   */
  @Override
  public double get90PercentileNumberOfArchivedCopies() {
    return getPercentileNumberOfArchivedCopies(90);
  }


  /**
   * perc is a whole percentile such as 99, passed straight to the gauge.
   */
  private double getPercentileNumberOfArchivedCopies(int perc) {
    _lock.readLock().lock();
    try {
      return _archivedCopiesGauge.getPercentile(perc);
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * @return Name of this Collector
   */
  @Override
  public String getCollectorName() {
    return "BackupArchiveStatsAggregator";
  }


  /**
   * Keeps one latest record per partition; a later put replaces the earlier record for that
   * partition.
   */
  private synchronized void recordBackupTime(BackupTimeRecord record) {
    if (record == null) {
      return;
    }
    _latestBackupTimes.put(record.getPartition(), record);

    // Example: the oldest is P1 at 100 and P2 is at 200. If P1 reports 300, P1's record is
    // replaced and the scan below makes P2 at 200 the oldest.
    if (_oldestLatestBackupTime == null || _oldestLatestBackupTime.getUtcMillis() > record.getUtcMillis()) {
      // the oldest latest backup entry so far or there is no latest entry so far
      _oldestLatestBackupTime = record;
    } else if (record.getPartition().equals(_oldestLatestBackupTime.getPartition()) &&
               record.getUtcMillis() != _oldestLatestBackupTime.getUtcMillis()) {
      // a later latest backup for the old oldest latest backup partition
      // update the oldest latest backup entry
      _oldestLatestBackupTime = record;
      // scan for the oldest latest backup
      for (BackupTimeRecord timeRec : _latestBackupTimes.values()) {
        if (_oldestLatestBackupTime.getUtcMillis() > timeRec.getUtcMillis()) {
          _oldestLatestBackupTime = timeRec;
        }
      }
    }
  }

  public static class BackupTimeRecord {
    private final Partition _partition;
    private final long _utcMillis;

    public BackupTimeRecord(Partition partition, long timestamp) {
      _partition = partition;
      _utcMillis = timestamp;
    }

    public Partition getPartition() {
      return _partition;
    }

    public long getUtcMillis() {
      return _utcMillis;
    }
  }

  @Override
  public long getOldestLatestBackupUtcMillis() {
    // 0 means no backup time has been recorded yet.
    if (_oldestLatestBackupTime == null) {
      return 0L;
    }
    return _oldestLatestBackupTime.getUtcMillis();
  }


  @Override
  public String getOldestLatestbackupPartition() {
    if (_oldestLatestBackupTime == null) {
      // "NoBackup" is returned until the first backup time arrives.
      return "NoBackup";
    }
    return _oldestLatestBackupTime.getPartition().toString();
  }
}
