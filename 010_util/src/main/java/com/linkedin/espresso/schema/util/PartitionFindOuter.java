/*
 * Maps a key to its partition number offline, using the same hash-based partition manager with an
 * FNV hash function that the service-side code uses. String and long keys are both wrapped in
 * SimplePartitionKeyImpl.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.common.api.PartitionManager;
import com.linkedin.espresso.common.api.SimplePartitionKeyImpl;
import com.linkedin.espresso.common.hash.FnvHashFunction;
import com.linkedin.espresso.schema.impl.HashBasedPartitionManagerImpl;

/**
 * Simple class to help us get offline version of algorithm for finding
 * partitions.
 */
public class PartitionFindOuter {

  public static int partitionFinder(int numPartitions, String key) {
    // A null string key returns -1 instead of reaching the partition manager.
    if (key == null) {
      return -1;
    }
    final PartitionManager manager = getPartitionManager(numPartitions);
    return manager.getPartitionId(new SimplePartitionKeyImpl(key));
  }

  public static int partitionFinder(int numPartitions, long key) {
    final PartitionManager manager = getPartitionManager(numPartitions);
    return manager.getPartitionId(new SimplePartitionKeyImpl(key));
  }

  /**
   * Builds a new manager on every call; nothing is cached between lookups.
   */
  private static HashBasedPartitionManagerImpl getPartitionManager(int numPartitions) {
    return new HashBasedPartitionManagerImpl(numPartitions, new FnvHashFunction());
  }

  // Prints the keys among 0..299 that land in partition 2 of 128.
  public static void main(String[] args) {
    for (int i = 0; i < 300; i++) {
      int pid = partitionFinder(128, String.valueOf(i));
      
      if (pid == 2) {
        System.out.println("Partition = " + i);
      }
    }
  }
}
