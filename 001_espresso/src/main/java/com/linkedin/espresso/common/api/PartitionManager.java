package com.linkedin.espresso.common.api;

/**
 * Keeps track of partitions in the whole cluster
 */
public interface PartitionManager {

  /**
   * For a given partition key, generate a partition id
   *
   * @param partitionKey the partitioning key for the resource you want to access
   *         (note: actual implementation may support multiple types of keys)
   *
   * @return an integer from 0 to numPartitions-1 indicating the partition id number 
   *         this key lives on.
   */
  int getPartitionId(PartitionKey partitionKey);

  /**
   * @return Total number of partitions in the cluster.
   */
  int getNumPartitions();

}
