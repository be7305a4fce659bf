/*
 * JMX view of the storage node's inconsistent-SCN counter.
 */
package com.linkedin.espresso.storagenode.mbeans;

public interface StorageNodeConsistencyMonitorMBean {

  public long getInconsistentSCNCount();

  public void resetAll();

  public void shutdown();
}
