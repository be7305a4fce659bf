package com.linkedin.espresso.common.api;

/**
 * A partition of an Espresso database. Its string form "&lt;db&gt;_&lt;id&gt;" is the partition
 * (state unit) name used by the cluster manager.
 */
public class Partition
{
  private final String _dbName;
  private final int _partitionId;

  public Partition(String dbName, int partitionId)
  {
    _dbName = dbName;
    _partitionId = partitionId;
  }

  /**
   * Parses "&lt;db&gt;_&lt;id&gt;"; the database name may itself contain '_'.
   */
  public static Partition parsePartition(String str)
  {
    int pos = str.lastIndexOf('_');
    if (pos <= 0)
    {
      throw new IllegalArgumentException("Not a partition name: " + str);
    }
    return new Partition(str.substring(0, pos), Integer.parseInt(str.substring(pos + 1)));
  }

  public String getDbName()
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
    if (!(o instanceof Partition))
    {
      return false;
    }
    Partition other = (Partition) o;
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
