package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.schema.api.IndexGranularity;

import java.io.File;

/**
 * Names one Lucene index: the index of a table in a partition, or, at partition-key granularity, of one partition key
 * of that table. The index lives in {@code <root>/<db>/<partitionId>/<table>[/<partitionKey>]}.
 */
public class IndexIdentifier
{
  private final String _dbName;
  private final int _partitionId;
  private final String _tableName;
  private final String _partitionKey;
  private final IndexGranularity _granularity;

  public IndexIdentifier(String dbName, int partitionId, String tableName, String partitionKey,
                         IndexGranularity granularity)
  {
    _dbName = dbName;
    _partitionId = partitionId;
    _tableName = tableName;
    // a partition-granularity index covers all partition keys of the table
    _partitionKey = granularity.getType() == IndexGranularity.Type.PartitionKey ? partitionKey : null;
    _granularity = granularity;
  }

  public Partition getPartition()
  {
    return new Partition(_dbName, _partitionId);
  }

  public String getDbName()
  {
    return _dbName;
  }

  public int getPartitionId()
  {
    return _partitionId;
  }

  public String getTableName()
  {
    return _tableName;
  }

  public String getPartitionKey()
  {
    return _partitionKey;
  }

  public IndexGranularity getGranularity()
  {
    return _granularity;
  }

  /** The directory of the partition's indexes under the index root. */
  public String getPartitionParentPath(String rootDir)
  {
    return rootDir + File.separator + _dbName + File.separator + _partitionId;
  }

  /** The directory of this index under the index root. */
  public String getIndexPath(String rootDir)
  {
    String path = getPartitionParentPath(rootDir) + File.separator + _tableName;
    return _partitionKey == null ? path : path + File.separator + _partitionKey;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof IndexIdentifier))
    {
      return false;
    }
    IndexIdentifier other = (IndexIdentifier) o;
    return _partitionId == other._partitionId && _dbName.equals(other._dbName) && _tableName.equals(other._tableName)
        && (_partitionKey == null ? other._partitionKey == null : _partitionKey.equals(other._partitionKey));
  }

  @Override
  public int hashCode()
  {
    int hash = _dbName.hashCode();
    hash = hash * 31 + _partitionId;
    hash = hash * 31 + _tableName.hashCode();
    return hash * 31 + (_partitionKey == null ? 0 : _partitionKey.hashCode());
  }

  @Override
  public String toString()
  {
    return _dbName + "_" + _partitionId + "/" + _tableName + (_partitionKey == null ? "" : "/" + _partitionKey);
  }
}
