// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

/**
 * The one place that maps property types to ZooKeeper (or file store) paths:
 * <ul>
 * <li>cluster level: /c/TYPE[/key...], e.g. /c/IDEALSTATES/db, /c/CONFIGS/PARTICIPANT/host_port</li>
 * <li>instance level: /c/INSTANCES/instance/TYPE[/key...], e.g. /c/INSTANCES/i/CURRENTSTATES/session/db</li>
 * <li>controller level: /c/CONTROLLER/TYPE[/key...], e.g. /c/CONTROLLER/LEADER, /c/CONTROLLER/STATUSUPDATES/SCHEDULER_MSG/id</li>
 * </ul>
 */
public class PropertyPathConfig
{
  /**
   * @param keys for instance-level types the first key is the instance name
   */
  public static String getPath(PropertyType type, String clusterName, String... keys)
  {
    StringBuilder sb = new StringBuilder("/").append(clusterName);
    int start = 0;
    switch (type.getType())
    {
    case INSTANCE:
      sb.append('/').append(PropertyType.INSTANCES).append('/').append(keys[0]);
      start = 1;
      break;
    case CONTROLLER:
      sb.append('/').append(PropertyType.CONTROLLER);
      break;
    default:
      break;
    }
    sb.append('/').append(type.getSegment());
    for (int i = start; i < keys.length; i++)
    {
      if (keys[i] != null)
      {
        sb.append('/').append(keys[i]);
      }
    }
    return sb.toString();
  }
}
