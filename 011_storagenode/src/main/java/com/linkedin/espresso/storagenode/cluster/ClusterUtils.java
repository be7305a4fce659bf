package com.linkedin.espresso.storagenode.cluster;

public class ClusterUtils {

  /**
   * Parses the DB name from a key of the form dbName_partitionId, splitting at the last "_".
   */
  public static String parseDBName(String stateUnitKey) {
    int partitionNumberPos = stateUnitKey.lastIndexOf("_");
    // Asserts run only with -ea; without them a key with no underscore makes substring(0, -1)
    // throw StringIndexOutOfBoundsException.
    assert(partitionNumberPos > 0);
    return stateUnitKey.substring(0, partitionNumberPos);
  }

  /**
   * Splits at the last underscore, so "my_db_12" gives 12; a non-numeric suffix throws
   * NumberFormatException.
   */
  public static int parsePartitionId(String stateUnitKey) {
    int partitionNumberPos = stateUnitKey.lastIndexOf("_");
    assert(partitionNumberPos > 0);
    return Integer.parseInt(stateUnitKey.substring(partitionNumberPos + 1, stateUnitKey.length()));
  }
}
