/*
 * Plain mutable holder of the settings a cluster check reads: the database name, the storage node
 * and relay cluster names with their ZooKeeper addresses, two user/password pairs, the databus
 * client port, the retry timing and whether the database is indexed. Values are stored exactly as
 * set, with no validation and no defaults.
 */
package com.linkedin.espresso.tools.cluster;

/**
 * Settings of a cluster check: the database, the storage node and relay clusters with their ZooKeeper
 * addresses, MySQL credentials, the databus client port and the retry interval/timeout (seconds).
 */
public class ClusterInfo
{
  /**
   * Every string field is null until its setter is called.
   */
  private String _dbName;
  private String _storageNodeClusterName;
  private String _storageNodeZookeeperAddress;
  private String _relayClusterName;
  private String _relayZookeeperAddress;
  private String _masterUser;
  private String _masterPassword;
  private String _rplUser;
  private String _rplPassword;
  /**
   * Held as text; nothing here checks that it is a valid port number.
   */
  private String _dbusClientPort;
  /**
   * Interval and timeout are text too; per the class comment they mean seconds, but nothing here
   * parses or bounds them.
   */
  private String _retryInterval;
  private String _retryTimeout;
  /**
   * False until setIndexed is called.
   */
  private boolean _indexed;

  public String getDbName()
  {
    return _dbName;
  }

  public void setDbName(String dbName)
  {
    _dbName = dbName;
  }

  public String getStorageNodeClusterName()
  {
    return _storageNodeClusterName;
  }

  public void setStorageNodeClusterName(String storageNodeClusterName)
  {
    _storageNodeClusterName = storageNodeClusterName;
  }

  public String getStorageNodeZookeeperAddress()
  {
    return _storageNodeZookeeperAddress;
  }

  public void setStorageNodeZookeeperAddress(String storageNodeZookeeperAddress)
  {
    _storageNodeZookeeperAddress = storageNodeZookeeperAddress;
  }

  public String getRelayClusterName()
  {
    return _relayClusterName;
  }

  public void setRelayClusterName(String relayClusterName)
  {
    _relayClusterName = relayClusterName;
  }

  public String getRelayZookeeperAddress()
  {
    return _relayZookeeperAddress;
  }

  public void setRelayZookeeperAddress(String relayZookeeperAddress)
  {
    _relayZookeeperAddress = relayZookeeperAddress;
  }

  public String getMasterUser()
  {
    return _masterUser;
  }

  public void setMasterUser(String masterUser)
  {
    _masterUser = masterUser;
  }

  public String getMasterPassword()
  {
    return _masterPassword;
  }

  public void setMasterPassword(String masterPassword)
  {
    _masterPassword = masterPassword;
  }

  public String getRplUser()
  {
    return _rplUser;
  }

  public void setRplUser(String rplUser)
  {
    _rplUser = rplUser;
  }

  public String getRplPassword()
  {
    return _rplPassword;
  }

  public void setRplPassword(String rplPassword)
  {
    _rplPassword = rplPassword;
  }

  public String getDbusClientPort()
  {
    return _dbusClientPort;
  }

  public void setDbusClientPort(String dbusClientPort)
  {
    _dbusClientPort = dbusClientPort;
  }

  public String getRetryInterval()
  {
    return _retryInterval;
  }

  public void setRetryInterval(String retryInterval)
  {
    _retryInterval = retryInterval;
  }

  public String getRetryTimeout()
  {
    return _retryTimeout;
  }

  public void setRetryTimeout(String retryTimeout)
  {
    _retryTimeout = retryTimeout;
  }

  /**
   * Unlike the other getters, this returns a primitive, so an unset value reads as false rather
   * than null.
   */
  public boolean getIndexed()
  {
    return _indexed;
  }

  public void setIndexed(boolean indexed)
  {
    _indexed = indexed;
  }
}
