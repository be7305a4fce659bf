/*
 * Counts consistency errors reported through the data-collector interface. notifyDataSample takes
 * the write lock and passes ConsistencyStats samples to addStats, which ticks a rate monitor only
 * when the sample is flagged as a consistency error; other sample types are ignored.
 * getInconsistentSCNCount reads the tick count under the read lock, and resetAll and shutdown
 * clear it under the write lock.
 */
package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.espresso.common.monitoring.RateMonitor;
import com.linkedin.espresso.pub.ConsistencyStats;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StorageNodeConsistencyMonitor extends DataCollector implements StorageNodeConsistencyMonitorMBean {
  private final ReadWriteLock _lock = new ReentrantReadWriteLock();
  /**
   * Started at construction, so ticks are counted from the moment the monitor exists; shutdown
   * stops it.
   */
  private final RateMonitor _inconsistentSCNCounter = new RateMonitor("Inconsistency").start();

  public StorageNodeConsistencyMonitor(Integer windowSize) {
    // windowSize is not used
  }

  /**
   * The caller must already hold the write lock; notifyDataSample is the only caller.
   */
  private void addStats(ConsistencyStats stats) {
    if (stats == null) {
      return;
    }

    if (stats.getIsConsistencyError()) {
      _inconsistentSCNCounter.tick();
    }
  }

  @Override
  public long getInconsistentSCNCount() {
    _lock.readLock().lock();
    try {
      return _inconsistentSCNCounter.getNumTicks();
    } finally {
      _lock.readLock().unlock();
    }
  }

  @Override
  public void resetAll() {
    _lock.writeLock().lock();
    try {
      _inconsistentSCNCounter.reset();
    } finally {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public void shutdown() {
    _lock.writeLock().lock();
    try {
      _inconsistentSCNCounter.reset();
      _inconsistentSCNCounter.stop();
    } finally {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public void notifyDataSample(Object dataSample) {
    _lock.writeLock().lock();
    try {
      if (dataSample instanceof ConsistencyStats) {
        addStats((ConsistencyStats) dataSample);
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public String getCollectorName() {
    return "ConsistencyStats";
  }
}
