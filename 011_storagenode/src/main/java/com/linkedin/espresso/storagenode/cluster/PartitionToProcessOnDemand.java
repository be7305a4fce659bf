package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;

// Partition subclass marking a partition that is to be processed on demand.
public class PartitionToProcessOnDemand extends Partition {

  /**
   * Adds no state; only the type sets it apart.
   */
  public PartitionToProcessOnDemand(String dbName, int partitionId) {
    super(dbName, partitionId);
  }

}
