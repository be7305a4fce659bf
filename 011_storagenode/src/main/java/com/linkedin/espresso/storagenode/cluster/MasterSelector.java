/*
 * Computes a partition's new instance-to-state assignment from its current one.
 */
package com.linkedin.espresso.storagenode.cluster;

import java.util.Map;

interface MasterSelector
{
  Map<String, String> computeAssignmentForPartition(String partition, Map<String, String> instanceStateMap);
}
