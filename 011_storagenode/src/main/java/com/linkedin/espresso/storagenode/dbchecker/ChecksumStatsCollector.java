/*
 * Gathers scheduler statistics and a running count of checksum errors. It reads and writes behind
 * the read-write lock it inherits. Scheduler samples are handed to the parent under the write
 * lock. Verifier samples only bump the counter when they flag an error. Any other sample type is
 * ignored.
 */
package com.linkedin.espresso.storagenode.dbchecker;

import com.linkedin.espresso.storagenode.scheduler.SchedulerStatistics;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerStatsCollector;
import com.linkedin.espresso.store.dbchecker.ChecksumVerifierStatistics;

// Collects scheduler stats and counts checksum errors reported by the verifier

public class ChecksumStatsCollector extends UtilitySchedulerStatsCollector implements ChecksumStatsCollectorMBean {
  /**
   * Only ever incremented; nothing here resets it.
   */
  private int _checksumErrorsCount;

  public ChecksumStatsCollector(Integer windowSize) {
    super(windowSize);
    _checksumErrorsCount = 0;
  }

  @Override
  public int getChecksumErrorsCount() {
    _lock.readLock().lock();
    try {
      return _checksumErrorsCount;
    } finally {
      _lock.readLock().unlock();
    }
  }

  @Override
  public void notifyDataSample(Object dataSample) {
    if (dataSample instanceof SchedulerStatistics) {
      _lock.writeLock().lock();
      try {
        super.notifyDataSample(dataSample);
      } finally {
        _lock.writeLock().unlock();
      }
    } else if (dataSample instanceof ChecksumVerifierStatistics) {
      _lock.writeLock().lock();
      try {
        ChecksumVerifierStatistics verifierStats = (ChecksumVerifierStatistics) dataSample;
        if (verifierStats.isChecksumError()) {
          _checksumErrorsCount++;
        }
      } finally {
        _lock.writeLock().unlock();
      }
    }
  }

  @Override
  public String getCollectorName() {
    return "ChecksumStatsAggregator";
  }
}
