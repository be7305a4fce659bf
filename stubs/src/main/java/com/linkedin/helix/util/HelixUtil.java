// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.util;

import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;

/** Paths of the cluster layout (see {@link PropertyPathConfig}). */
public class HelixUtil
{
  public static String getIdealStatePath(String clusterName)
  {
    return PropertyPathConfig.getPath(PropertyType.IDEALSTATES, clusterName);
  }

  public static String getIdealStatePath(String clusterName, String resourceName)
  {
    return PropertyPathConfig.getPath(PropertyType.IDEALSTATES, clusterName, resourceName);
  }

  public static String getExternalViewPath(String clusterName)
  {
    return PropertyPathConfig.getPath(PropertyType.EXTERNALVIEW, clusterName);
  }

  public static String getExternalViewPath(String clusterName, String resourceName)
  {
    return PropertyPathConfig.getPath(PropertyType.EXTERNALVIEW, clusterName, resourceName);
  }

  public static String getLiveInstancesPath(String clusterName)
  {
    return PropertyPathConfig.getPath(PropertyType.LIVEINSTANCES, clusterName);
  }

  /** /c/INSTANCES/instance/TYPE */
  public static String getInstancePropertyPath(String clusterName, String instanceName, PropertyType type)
  {
    return PropertyPathConfig.getPath(type, clusterName, instanceName);
  }
}
