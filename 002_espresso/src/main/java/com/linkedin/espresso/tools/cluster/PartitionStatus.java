/*
 * Value holder pairing a partition with its local and global SCNs, with a toString that renders
 * all three in braces for status messages.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;

/*
 *
 * Class to maintain the partition specific status messages.
 *
 */
class PartitionStatus
{
  Partition partition;
  EspressoSCN localSCN;
  EspressoSCN globalSCN;

  public PartitionStatus(Partition partition,
                         EspressoSCN localSCN,
                         EspressoSCN globalSCN)
  {
    this.partition = partition;
    this.localSCN = localSCN;
    this.globalSCN = globalSCN;
  }

  @Override
  public String toString()
  {
    // Calls toString on each field directly, so all three fields must be non-null or this throws
    // NullPointerException.
    return String.format("{%s, localSCN=%s, globalSCN=%s}",
                         partition.toString(),
                         localSCN.toString(),
                         globalSCN.toString());
  }
}
