/*
 * Stores per-partition replication progress in a Helix ZNRecord. Each partition name is a map
 * field that holds its progress under the PROGRESS key as a decimal string.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.helix.ZNRecord;

import java.util.HashMap;

public class PartitionReplicationProgressRecord extends ZNRecord
{
    public static final String PROGRESS = "PROGRESS";

    public PartitionReplicationProgressRecord(String id)
    {
        super(id);
    }

    public PartitionReplicationProgressRecord(ZNRecord propertyRecord)
    {
        super(propertyRecord);
    }

  /**
   * Creates the partition's map on the first write; later writes overwrite the same key, so only
   * the latest progress is kept.
   */
  public void setPartitionProgress(String partitionName, long progress)
    {
        if (!getMapFields().containsKey(partitionName))
        {
            setMapField(partitionName, new HashMap<String, String>());
        }
        getMapField(partitionName).put(PROGRESS, ""+progress);
    }

    /**
     * Returns -1 when the partition, the key or a parsable number is missing, so callers see one
     * value for "no usable progress".
     */
    public long getPartitionProgress(String partitionName)
    {
        if (getMapFields().containsKey(partitionName) && getMapField(partitionName).containsKey(PROGRESS))
        {
          try
          {
            return Long.parseLong(getMapField(partitionName).get(PROGRESS));
          }
          catch (Exception ex)
          {
            return -1;
          }
        }
        return -1;
    }
}
