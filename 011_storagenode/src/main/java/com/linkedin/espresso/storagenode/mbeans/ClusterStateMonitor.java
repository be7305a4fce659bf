/*
 * Gathers scheduler statistics samples and takes replication health values out of their task
 * metrics map for the MBean getters. notifyDataSample holds the inherited write lock while it
 * updates the replication-error flag, seconds behind master and four lag or catch-up values. Every
 * getter reads under the read lock, so it never sees a half-applied sample. A key missing from a
 * sample leaves the earlier value in place.
 */
package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.storagenode.replication.MySqlSlaveLagMonitor;
import com.linkedin.espresso.storagenode.scheduler.SchedulerStatistics;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerStatsCollector;

import java.util.Map;

/**
 * The ClusterStateMonitor serves as a repository for the cluster's "state". The sensor
 * data being collected are whether replication setup failed and slave lag in seconds
 */
public class ClusterStateMonitor extends UtilitySchedulerStatsCollector implements ClusterStateMonitorMBean {
  /**
   * Name returned by getCollectorName.
   */
  public static final String CLUSTER_STATE_STATS = "ClusterStateStats";

  /**
   * Set from the replicationSetupError metric and cleared by resetAll.
   */
  private Boolean _isReplicationError = false; // boolean value

  // May be different from _slaveLagData.getSlaveReadSecondsBehindMaster().
  private long _secondsBehindMaster = -1;

  /**
   * Holds the read and exec lag and catch-up values; resetAll does not clear it.
   */
  private MySqlSlaveLagMonitor.SlaveLagData _slaveLagData = new MySqlSlaveLagMonitor.SlaveLagData();

  /**
   * The window size is passed unchanged to the parent collector.
   */
  public ClusterStateMonitor(Integer windowSize) {
    super(windowSize);
  }

  /**
   * reset
   */
  @Override
  public void resetAll() {
    super.resetAll();
    // Only the error flag is cleared here; the seconds-behind-master value and the lag data keep
    // their last values.
    _isReplicationError = false;
  }

  /**
   * Notify a data sample
   * @param dataSample
   */
  @Override
  public void notifyDataSample(Object dataSample) {
    _lock.writeLock().lock();
    try {
      // Samples of any other type are ignored completely, including by the parent statistics.
      if (dataSample instanceof SchedulerStatistics) {
        super.notifyDataSample(dataSample);
        SchedulerStatistics stats = (SchedulerStatistics) dataSample;
        Map<String, String> taskMetricsMap = stats.getTaskMetricsMap();
        if (taskMetricsMap != null) {
          if (taskMetricsMap.containsKey("replicationSetupError")) {
            // Boolean.valueOf gives true only for "true" in any letter case; any other text gives
            // false.
            _isReplicationError =
                Boolean.valueOf(taskMetricsMap.get("replicationSetupError"));
          }
          if (taskMetricsMap.containsKey("Seconds_Behind_Master")) {
            // Long.valueOf throws NumberFormatException on non-integer text. The exception leaves
            // this method after the lock is released, and values already applied from this sample
            // stay set.
            _secondsBehindMaster = Long.valueOf(taskMetricsMap.get("Seconds_Behind_Master"));
          }
          if (taskMetricsMap.containsKey("Slave_Read_Seconds_Behind_Master")) {
            // Double.parseDouble throws on text that is not a number, with the same partial-update
            // effect as above.
            double value = Double.parseDouble(taskMetricsMap.get("Slave_Read_Seconds_Behind_Master"));
            _slaveLagData.setSlaveReadSecondsBehindMaster(value);
          }
          if (taskMetricsMap.containsKey("Slave_Exec_Seconds_Behind_Master")) {
            double value = Double.parseDouble(taskMetricsMap.get("Slave_Exec_Seconds_Behind_Master"));
            _slaveLagData.setSlaveExecSecondsBehindMaster(value);
          }
          if (taskMetricsMap.containsKey("Slave_Read_Catchup_Second")) {
            double value = Double.parseDouble(taskMetricsMap.get("Slave_Read_Catchup_Second"));
            _slaveLagData.setSlaveReadCatchupSeconds(value);
          }
          if (taskMetricsMap.containsKey("Slave_Exec_Catchup_Second")) {
            double value = Double.parseDouble(taskMetricsMap.get("Slave_Exec_Catchup_Second"));
            _slaveLagData.setSlaveExecCatchupSeconds(value);
          }
        }
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  /**
   * Retrieve collector name
   * @return cluster state stats
   */
  @Override
  public String getCollectorName() {
    return CLUSTER_STATE_STATS;
  }

  /**
   * get an int representing if replication setup failed
   * @return 1 if replication setup failed, 0 otherwise
   */
  @Override
  public int getIsReplicationSetupError() {
    _lock.readLock().lock();
    try {
      // Turns the flag into 1 or 0 for the MBean.
      return _isReplicationError ? 1 : 0;
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * Returns -1 until some sample has carried Seconds_Behind_Master.
   */
  @Override
  public long getSlaveLagSeconds() {
    _lock.readLock().lock();
    try {
      return _secondsBehindMaster;
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * Reads the value stored from Slave_Read_Seconds_Behind_Master.
   */
  @Override
  public double getSlaveReadSecondBehindMaster() {
    _lock.readLock().lock();
    try {
      return _slaveLagData.getSlaveReadSecondsBehindMaster();
    } finally {
      _lock.readLock().unlock();
    }
  }

  @Override
  public double getSlaveExecSecondBehindMaster() {
    _lock.readLock().lock();
    try {
      return _slaveLagData.getSlaveExecSecondsBehindMaster();
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * Reads the value stored from Slave_Read_Catchup_Second.
   */
  @Override
  public double getSlaveReadCatchupSeconds() {
    _lock.readLock().lock();
    try {
      return _slaveLagData.getSlaveReadCatchupSeconds();
    } finally {
      _lock.readLock().unlock();
    }
  }

  @Override
  public double getSlaveExecCatchupSeconds() {
    _lock.readLock().lock();
    try {
      return _slaveLagData.getSlaveExecCatchupSeconds();
    } finally {
      _lock.readLock().unlock();
    }
  }
}
