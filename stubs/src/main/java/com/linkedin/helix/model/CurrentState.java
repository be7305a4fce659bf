// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.model;

import java.util.Map;
import java.util.TreeMap;

import com.linkedin.helix.HelixProperty;
import com.linkedin.helix.ZNRecord;

/**
 * The states of one resource's partitions on one participant session,
 * /c/INSTANCES/i/CURRENTSTATES/session/resource: map fields partition -&gt; {CURRENT_STATE: state}.
 */
public class CurrentState extends HelixProperty
{
  public enum CurrentStateProperty
  {
    SESSION_ID, CURRENT_STATE, STATE_MODEL_DEF
  }

  public CurrentState(String resourceName)
  {
    super(resourceName);
  }

  public CurrentState(ZNRecord record)
  {
    super(record);
  }

  public String getResourceName()
  {
    return _record.getId();
  }

  /** partition -&gt; state */
  public Map<String, String> getPartitionStateMap()
  {
    Map<String, String> map = new TreeMap<String, String>();
    for (Map.Entry<String, Map<String, String>> e : _record.getMapFields().entrySet())
    {
      map.put(e.getKey(), e.getValue().get(CurrentStateProperty.CURRENT_STATE.toString()));
    }
    return map;
  }

  public String getState(String partitionName)
  {
    Map<String, String> map = _record.getMapField(partitionName);
    return map == null ? null : map.get(CurrentStateProperty.CURRENT_STATE.toString());
  }

  public void setState(String partitionName, String state)
  {
    Map<String, String> map = _record.getMapField(partitionName);
    if (map == null)
    {
      map = new TreeMap<String, String>();
      _record.setMapField(partitionName, map);
    }
    map.put(CurrentStateProperty.CURRENT_STATE.toString(), state);
  }

  public String getSessionId()
  {
    return _record.getSimpleField(CurrentStateProperty.SESSION_ID.toString());
  }

  public void setSessionId(String sessionId)
  {
    _record.setSimpleField(CurrentStateProperty.SESSION_ID.toString(), sessionId);
  }

  public String getStateModelDefRef()
  {
    return _record.getSimpleField(CurrentStateProperty.STATE_MODEL_DEF.toString());
  }

  public void setStateModelDefRef(String stateModelDefRef)
  {
    _record.setSimpleField(CurrentStateProperty.STATE_MODEL_DEF.toString(), stateModelDefRef);
  }
}
