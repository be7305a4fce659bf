package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerStatsCollectorMBean;

/**
 * BackupStatsCollectorMBean to track backup metrics
 */
public interface BackupStatsCollectorMBean extends UtilitySchedulerStatsCollectorMBean
{
  /**
   * Get the number of full backups run
   */
  int getFullBackupCount();

  /**
   * Get the number of incremental backups run
   */
  int getIncrementalBackupCount();
}
