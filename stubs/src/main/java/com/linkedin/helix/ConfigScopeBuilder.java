// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

import com.linkedin.helix.ConfigScope.ConfigScopeProperty;

/** Builds a {@link ConfigScope}; the cluster must be given, the participant or resource narrows it. */
public class ConfigScopeBuilder
{
  private String _clusterName;
  private String _participantName;
  private String _resourceName;

  public ConfigScopeBuilder forCluster(String clusterName)
  {
    _clusterName = clusterName;
    return this;
  }

  public ConfigScopeBuilder forParticipant(String participantName)
  {
    _participantName = participantName;
    return this;
  }

  public ConfigScopeBuilder forResource(String resourceName)
  {
    _resourceName = resourceName;
    return this;
  }

  public ConfigScope build()
  {
    if (_clusterName == null)
    {
      throw new HelixException("config scope needs a cluster");
    }
    if (_participantName != null)
    {
      return new ConfigScope(_clusterName, ConfigScopeProperty.PARTICIPANT, _participantName);
    }
    if (_resourceName != null)
    {
      return new ConfigScope(_clusterName, ConfigScopeProperty.RESOURCE, _resourceName);
    }
    return new ConfigScope(_clusterName, ConfigScopeProperty.CLUSTER, _clusterName);
  }
}
