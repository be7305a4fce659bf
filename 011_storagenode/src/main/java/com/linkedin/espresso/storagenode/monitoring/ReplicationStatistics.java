/*
 * Mutable holder of two counts, duplicate and skipped SCNs, both starting at zero; the setters
 * replace rather than add, and instances are passed to ReplicationStatMonitor.notify.
 */
package com.linkedin.espresso.storagenode.monitoring;

/**
 * Container for replication-related stats. Part of ReplicationStatMonitor
 */
public class ReplicationStatistics
{
  private long _dupScns = 0;
  private long _skippedScns = 0;

  public long getDupScns()
  {
    return _dupScns;
  }

  public void setDupScns(long dupScns)
  {
    _dupScns = dupScns;
  }

  public long getSkippedScns()
  {
    return _skippedScns;
  }

  public void setSkippedScns(long skippedScns)
  {
    _skippedScns = skippedScns;
  }

}
