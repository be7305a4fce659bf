/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus3.espresso.cmclient;

/** Where the client finds its relays: a relay cluster in the cluster manager. */
public class RelayClusterManagerStaticConfigBuilder
{
  private boolean _enabled;
  private boolean _enableDynamic;
  private String _instanceName;
  private String _relayClusterName;
  private String _relayZkConnectString;
  private String _version;

  public void setEnabled(boolean enabled)
  {
    _enabled = enabled;
  }

  public boolean getEnabled()
  {
    return _enabled;
  }

  public void setEnableDynamic(boolean enableDynamic)
  {
    _enableDynamic = enableDynamic;
  }

  public void setInstanceName(String instanceName)
  {
    _instanceName = instanceName;
  }

  public void setRelayClusterName(String relayClusterName)
  {
    _relayClusterName = relayClusterName;
  }

  public String getRelayClusterName()
  {
    return _relayClusterName;
  }

  public void setRelayZkConnectString(String relayZkConnectString)
  {
    _relayZkConnectString = relayZkConnectString;
  }

  public String getRelayZkConnectString()
  {
    return _relayZkConnectString;
  }

  public void setVersion(String version)
  {
    _version = version;
  }
}
