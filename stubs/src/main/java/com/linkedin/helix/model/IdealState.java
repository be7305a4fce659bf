// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.model;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.linkedin.helix.HelixProperty;
import com.linkedin.helix.ZNRecord;

/**
 * The wanted placement of one resource: map fields partition -&gt; {instance -&gt; state}, in AUTO mode
 * also list fields partition -&gt; preference list (first = master).
 */
public class IdealState extends HelixProperty
{
  public enum IdealStateProperty
  {
    NUM_PARTITIONS, STATE_MODEL_DEF_REF, IDEAL_STATE_MODE, REPLICAS
  }

  public enum IdealStateModeProperty
  {
    AUTO, CUSTOMIZED
  }

  public IdealState(String resourceName)
  {
    super(resourceName);
  }

  public IdealState(ZNRecord record)
  {
    super(record);
  }

  public String getResourceName()
  {
    return _record.getId();
  }

  public Set<String> getPartitionSet()
  {
    if (getIdealStateMode() == IdealStateModeProperty.AUTO && !_record.getListFields().isEmpty())
    {
      return _record.getListFields().keySet();
    }
    return _record.getMapFields().keySet();
  }

  public Map<String, String> getInstanceStateMap(String partitionName)
  {
    return _record.getMapField(partitionName);
  }

  public List<String> getPreferenceList(String partitionName)
  {
    return _record.getListField(partitionName);
  }

  public void setPartitionState(String partitionName, String instanceName, String state)
  {
    Map<String, String> map = _record.getMapField(partitionName);
    if (map == null)
    {
      map = new TreeMap<String, String>();
      _record.setMapField(partitionName, map);
    }
    map.put(instanceName, state);
  }

  public int getNumPartitions()
  {
    String n = _record.getSimpleField(IdealStateProperty.NUM_PARTITIONS.toString());
    return n == null ? -1 : Integer.parseInt(n);
  }

  public void setNumPartitions(int numPartitions)
  {
    _record.setSimpleField(IdealStateProperty.NUM_PARTITIONS.toString(), String.valueOf(numPartitions));
  }

  public String getReplicas()
  {
    return _record.getSimpleField(IdealStateProperty.REPLICAS.toString());
  }

  public void setReplicas(String replicas)
  {
    _record.setSimpleField(IdealStateProperty.REPLICAS.toString(), replicas);
  }

  public String getStateModelDefRef()
  {
    return _record.getSimpleField(IdealStateProperty.STATE_MODEL_DEF_REF.toString());
  }

  public void setStateModelDefRef(String stateModelDefRef)
  {
    _record.setSimpleField(IdealStateProperty.STATE_MODEL_DEF_REF.toString(), stateModelDefRef);
  }

  /** AUTO unless the record says otherwise */
  public IdealStateModeProperty getIdealStateMode()
  {
    String mode = _record.getSimpleField(IdealStateProperty.IDEAL_STATE_MODE.toString());
    return mode == null ? IdealStateModeProperty.AUTO : IdealStateModeProperty.valueOf(mode);
  }

  public void setIdealStateMode(String mode)
  {
    _record.setSimpleField(IdealStateProperty.IDEAL_STATE_MODE.toString(), mode);
  }
}
