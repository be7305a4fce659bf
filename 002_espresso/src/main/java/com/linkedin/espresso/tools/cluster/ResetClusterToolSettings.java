/*
 * Mutable settings for resetting storage-node and relay clusters, with the drop-database choice
 * defaulting to NONE and preset user names.
 */
package com.linkedin.espresso.tools.cluster;

class ResetClusterToolSettings
{
  public String storageNodeZookeeperAddress;
  public String relayZookeeperAddress;
  public String storageNodeClusterName;
  public String relayClusterName;
  public DropDbOperation _dropDBOperation = DropDbOperation.NONE;
  public String masterUser = "espresso";
  public String masterPassword = "<password>";
  public String rplUser = "espresso";
  public String rplPassword = "<password>";
}
