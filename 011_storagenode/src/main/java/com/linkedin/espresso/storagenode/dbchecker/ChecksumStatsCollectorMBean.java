/*
 * Exposes the checksum error count alongside the inherited scheduler statistics.
 */
package com.linkedin.espresso.storagenode.dbchecker;

import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerStatsCollectorMBean;

public interface ChecksumStatsCollectorMBean extends UtilitySchedulerStatsCollectorMBean {
  public int getChecksumErrorsCount();
}
