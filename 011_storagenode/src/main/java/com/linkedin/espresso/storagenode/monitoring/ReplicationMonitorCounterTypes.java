/*
 * Fixed set of counter categories for skipped and duplicate-delivered SCNs.
 */
package com.linkedin.espresso.storagenode.monitoring;

public enum ReplicationMonitorCounterTypes
{
  NUM_SCN_SKIPS, NUM_SCN_DUP_DELIVERIES;
}
