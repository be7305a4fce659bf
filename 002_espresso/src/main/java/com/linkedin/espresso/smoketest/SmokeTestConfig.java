/*
 * Holds the cluster name, ZooKeeper address and router list that the runner fills in and that each
 * stage reads through its _config field after init.
 */
package com.linkedin.espresso.smoketest;

public class SmokeTestConfig {
  String _zkAddress;
  String _clusterName;
  String _routers;

  public String getZkAddress() {
    return _zkAddress;
  }

  public void setZkAddress(String zkAddress) {
    _zkAddress = zkAddress;
  }

  public String getClusterName() {
    return _clusterName;
  }

  public void setClusterName(String clusterName) {
    _clusterName = clusterName;
  }

  public String getRouters() {
    return _routers;
  }

  public void setRouters(String routers) {
    _routers = routers;
  }

}
