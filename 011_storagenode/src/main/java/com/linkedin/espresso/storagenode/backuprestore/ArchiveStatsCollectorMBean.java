package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerStatsCollectorMBean;

/**
 * Standard JMX convention: this interface is named after the implementing class plus "MBean", so
 * renaming either one stops the attributes from being exposed.
 */
public interface ArchiveStatsCollectorMBean extends UtilitySchedulerStatsCollectorMBean {
  /**
   * get average of number archived copies for the specified window size
   */
  public double getAverageNumberOfArchivedCopies();

  /**
   * get 99th percentile of number archived copies for the specified window size
   */
  public double get99PercentileNumberOfArchivedCopies();

  /**
   * get 95th percentile of number archived copies for the specified window size
   */
  public double get95PercentileNumberOfArchivedCopies();

  /**
   * get 90th percentile of number archived copies for the specified window size
   */
  public double get90PercentileNumberOfArchivedCopies();


  /** Epoch UTC milliseconds of the oldest latest backup of a partition */
  public long getOldestLatestBackupUtcMillis();

  /** String form of the partition with the oldest latest backup */
  public String getOldestLatestbackupPartition();

}
