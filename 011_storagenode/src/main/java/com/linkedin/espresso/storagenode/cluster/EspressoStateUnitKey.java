package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;

/**
 * The cluster manager's name of a partition (state unit), "&lt;db&gt;_&lt;partitionId&gt;", split into
 * its database and partition id.
 */
public class EspressoStateUnitKey extends Partition
{
  public EspressoStateUnitKey(String partitionName)
  {
    super(ClusterUtils.parseDBName(partitionName), ClusterUtils.parsePartitionId(partitionName));
  }

  public String getDBName()
  {
    return getDbName();
  }
}
