package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerStatsCollectorMBean;

/**
 * Interface for cluster state information
 */
public interface ClusterStateMonitorMBean extends UtilitySchedulerStatsCollectorMBean {
  /**
   * get an int representing if replication setup failed
   * @return 1 if replication setup failed, 0 otherwise
   */
  public int getIsReplicationSetupError();

  /**
   * get lag in seconds
   * @return lag in seconds
   */
  public long getSlaveLagSeconds();

  /**
   * @return seconds the slave's read side is behind the master.
   */
  public double getSlaveReadSecondBehindMaster();

  /**
   * @return seconds the slave's exec side is behind the master.
   */
  public double getSlaveExecSecondBehindMaster();

  /**
   * @return time taken by Read Catchup phase.
   */
  public double getSlaveReadCatchupSeconds();

  /**
   * @return time taken by Exec Catchup phase.
   */
  public double getSlaveExecCatchupSeconds();
}
