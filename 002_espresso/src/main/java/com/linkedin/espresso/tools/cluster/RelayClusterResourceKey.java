/*
 * Turns a comma-separated resource key from the relay cluster's external view into storage node,
 * database, partition and role, or builds one from those parts. It serves as a hash map key, with
 * equals and hashCode comparing all five fields by value, including the raw string.
 */
package com.linkedin.espresso.tools.cluster;

public class RelayClusterResourceKey
{
  private final String _unparsedKey;

  private final String _storageNode;
  private final String _db;
  private final String _partition;
  private final String _role;

  /**
   * Needs at least four comma-separated tokens, otherwise indexing throws. For example,
   * "host_1234,mydb,p5_3,MASTER" gives storage node "host" (text before the first underscore), db
   * "mydb", partition "5" ("p5" with its first character dropped) and role "MASTER". A third token
   * that starts with an underscore makes substring(1) throw on the empty string.
   */
  public RelayClusterResourceKey(String unparsedKey)
  {
    this._unparsedKey = unparsedKey;
    String[] rkeyTokens = unparsedKey.split(",");
    this._storageNode = rkeyTokens[0].split("_")[0];
    this._db = rkeyTokens[1];
    this._partition =  rkeyTokens[2].split("_")[0].substring(1);
    this._role = rkeyTokens[3];

  }

  /**
   * Leaves the unparsed key null. Because equals and hashCode include that field, a key built here
   * never equals one parsed from a string, even when all four parts match.
   */
  public RelayClusterResourceKey(String storageNode, String db, String partition, String role)
  {
    this._unparsedKey = null;
    this._storageNode = storageNode;
    this._db = db;
    this._partition = partition;
    this._role = role;
  }

  public String getUnparsedKey()
  {
    return _unparsedKey;
  }

  public String getStorageNode()
  {
    return _storageNode;
  }

  public String getDb()
  {
    return _db;
  }

  public String getPartition()
  {
    return _partition;
  }

  public String getRole()
  {
    return _role;
  }

  /**
   * Folds the five fields with multiplier 31, with null counting as 0. It uses the same fields as
   * equals, so equal keys hash alike.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_db == null) ? 0 : _db.hashCode());
    result = prime * result + ((_partition == null) ? 0 : _partition.hashCode());
    result = prime * result + ((_role == null) ? 0 : _role.hashCode());
    result = prime * result + ((_storageNode == null) ? 0 : _storageNode.hashCode());
    result = prime * result + ((_unparsedKey == null) ? 0 : _unparsedKey.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    RelayClusterResourceKey other = (RelayClusterResourceKey) obj;
    if (_db == null)
    {
      if (other._db != null)
        return false;
    } else if (!_db.equals(other._db))
    {
      return false;
    }

    if (_partition == null)
    {
      if (other._partition != null)
        return false;
    } else if (!_partition.equals(other._partition))
    {
      return false;
    }
    if (_role == null)
    {
      if (other._role != null)
        return false;
    } else if (!_role.equals(other._role))
    {
      return false;
    }
    if (_storageNode == null)
    {
      if (other._storageNode != null)
        return false;
    } else if (!_storageNode.equals(other._storageNode))
    {
      return false;
    }
    if (_unparsedKey == null)
    {
      if (other._unparsedKey != null)
        return false;
    } else if (!_unparsedKey.equals(other._unparsedKey))
    {
      return false;
    }
    return true;
  }

  @Override
  public String toString()
  {
    return "RelayClusterResourceKey [_unparsedKey=" + _unparsedKey + ", _storageNode="
        + _storageNode + ", _db=" + _db + ", _partition=" + _partition + ", _role=" + _role + "]";
  }
}
