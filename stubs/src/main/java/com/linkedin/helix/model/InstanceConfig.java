// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.model;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import com.linkedin.helix.HelixProperty;
import com.linkedin.helix.ZNRecord;

/**
 * The config of one participant, /c/CONFIGS/PARTICIPANT/&lt;instance&gt;; the participant config scope
 * (mysql_port, admin_port, ...) keeps its simple fields in the same record.
 */
public class InstanceConfig extends HelixProperty
{
  public enum InstanceConfigProperty
  {
    HELIX_HOST, HELIX_PORT, HELIX_ENABLED, HELIX_DISABLED_PARTITION
  }

  public InstanceConfig(String instanceName)
  {
    super(instanceName);
  }

  public InstanceConfig(ZNRecord record)
  {
    super(record);
  }

  public String getInstanceName()
  {
    return _record.getId();
  }

  public String getHostName()
  {
    return _record.getSimpleField(InstanceConfigProperty.HELIX_HOST.toString());
  }

  public void setHostName(String hostName)
  {
    _record.setSimpleField(InstanceConfigProperty.HELIX_HOST.toString(), hostName);
  }

  public String getPort()
  {
    return _record.getSimpleField(InstanceConfigProperty.HELIX_PORT.toString());
  }

  public void setPort(String port)
  {
    _record.setSimpleField(InstanceConfigProperty.HELIX_PORT.toString(), port);
  }

  /** enabled unless the record says "false" */
  public boolean getInstanceEnabled()
  {
    return !"false".equals(_record.getSimpleField(InstanceConfigProperty.HELIX_ENABLED.toString()));
  }

  public void setInstanceEnabled(boolean enabled)
  {
    _record.setSimpleField(InstanceConfigProperty.HELIX_ENABLED.toString(), String.valueOf(enabled));
  }

  /** disabled partitions, partition -&gt; "false"; empty when none */
  public Map<String, String> getDisabledPartitionMap()
  {
    Map<String, String> map = _record.getMapField(InstanceConfigProperty.HELIX_DISABLED_PARTITION.toString());
    return map == null ? Collections.<String, String> emptyMap() : map;
  }

  public boolean getInstanceEnabledForPartition(String partitionName)
  {
    return !getDisabledPartitionMap().containsKey(partitionName);
  }

  public void setInstanceEnabledForPartition(String partitionName, boolean enabled)
  {
    String key = InstanceConfigProperty.HELIX_DISABLED_PARTITION.toString();
    Map<String, String> map = _record.getMapField(key);
    if (map == null)
    {
      map = new TreeMap<String, String>();
      _record.setMapField(key, map);
    }
    if (enabled)
    {
      map.remove(partitionName);
    }
    else
    {
      map.put(partitionName, "false");
    }
  }
}
