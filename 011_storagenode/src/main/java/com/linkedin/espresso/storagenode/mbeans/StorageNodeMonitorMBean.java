/*
 * Combines the simple and server monitor views and adds the index-store mismatch count.
 */
package com.linkedin.espresso.storagenode.mbeans;

public interface StorageNodeMonitorMBean extends SimpleMonitorMBean, StorageNodeServerMonitorMBean {
  public long getIndexStoreMismatchCount();

}
