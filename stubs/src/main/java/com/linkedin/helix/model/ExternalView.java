// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.model;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.linkedin.helix.HelixProperty;
import com.linkedin.helix.ZNRecord;

/** The current placement of one resource as the controller sees it: partition -&gt; {instance -&gt; state}. */
public class ExternalView extends HelixProperty
{
  public ExternalView(String resourceName)
  {
    super(resourceName);
  }

  public ExternalView(ZNRecord record)
  {
    super(record);
  }

  public String getResourceName()
  {
    return _record.getId();
  }

  public Set<String> getPartitionSet()
  {
    return _record.getMapFields().keySet();
  }

  public Map<String, String> getStateMap(String partitionName)
  {
    return _record.getMapField(partitionName);
  }

  public void setStateMap(String partitionName, Map<String, String> stateMap)
  {
    _record.setMapField(partitionName, stateMap);
  }

  public void setState(String partitionName, String instanceName, String state)
  {
    Map<String, String> map = _record.getMapField(partitionName);
    if (map == null)
    {
      map = new TreeMap<String, String>();
      _record.setMapField(partitionName, map);
    }
    map.put(instanceName, state);
  }
}
