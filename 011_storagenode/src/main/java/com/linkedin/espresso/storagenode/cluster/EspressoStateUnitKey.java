package com.linkedin.espresso.storagenode.cluster;

/**
 * The cluster manager's name of a partition (state unit), "&lt;db&gt;_&lt;partitionId&gt;", split into
 * its database and partition id.
 */
public class EspressoStateUnitKey
{
  private final String _dbName;
  private final int _partitionId;

  public EspressoStateUnitKey(String partitionName)
  {
    _dbName = ClusterUtils.parseDBName(partitionName);
    _partitionId = ClusterUtils.parsePartitionId(partitionName);
  }

  public String getDBName()
  {
    return _dbName;
  }

  public int getPartitionId()
  {
    return _partitionId;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof EspressoStateUnitKey))
    {
      return false;
    }
    EspressoStateUnitKey other = (EspressoStateUnitKey) o;
    return _partitionId == other._partitionId && _dbName.equals(other._dbName);
  }

  @Override
  public int hashCode()
  {
    return 31 * _dbName.hashCode() + _partitionId;
  }

  @Override
  public String toString()
  {
    return _dbName + "_" + _partitionId;
  }
}
