// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

/**
 * Where a config lives: /c/CONFIGS/CLUSTER/c, /c/CONFIGS/PARTICIPANT/&lt;instance&gt; or
 * /c/CONFIGS/RESOURCE/&lt;resource&gt;; the keys are simple fields of that record.
 */
public class ConfigScope
{
  public enum ConfigScopeProperty
  {
    CLUSTER, PARTICIPANT, RESOURCE
  }

  private final String _clusterName;
  private final ConfigScopeProperty _scope;
  private final String _scopeKey;

  public ConfigScope(String clusterName, ConfigScopeProperty scope, String scopeKey)
  {
    _clusterName = clusterName;
    _scope = scope;
    _scopeKey = scopeKey;
  }

  public String getClusterName()
  {
    return _clusterName;
  }

  public ConfigScopeProperty getScope()
  {
    return _scope;
  }

  /** the instance or resource name; the cluster name for the cluster scope */
  public String getScopeKey()
  {
    return _scopeKey;
  }

  public String getPath()
  {
    return PropertyPathConfig.getPath(PropertyType.CONFIGS, _clusterName, _scope.toString(), _scopeKey);
  }

  @Override
  public String toString()
  {
    return getPath();
  }
}
