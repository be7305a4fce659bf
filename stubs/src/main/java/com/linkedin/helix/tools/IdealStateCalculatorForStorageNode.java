// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.model.IdealState.IdealStateProperty;

/**
 * Deterministic round-robin placement for storage nodes: partition "&lt;resource&gt;_i" has its master on
 * instance i mod n and its slaves on the next instances (at most n-1 of them).
 */
public class IdealStateCalculatorForStorageNode
{
  /**
   * @param replicas the number of slaves per partition
   * @return a record with list fields partition -&gt; preference list (master first) and map fields
   *         partition -&gt; {instance -&gt; masterStateValue|slaveStateValue}
   */
  public static ZNRecord calculateIdealState(List<String> instanceNames, int partitions, int replicas,
                                             String resourceName, String masterStateValue,
                                             String slaveStateValue)
  {
    ZNRecord record = new ZNRecord(resourceName);
    int n = instanceNames.size();
    int slaves = Math.min(replicas, n - 1);
    for (int i = 0; i < partitions && n > 0; i++)
    {
      String partition = resourceName + "_" + i;
      List<String> preferenceList = new ArrayList<String>();
      Map<String, String> stateMap = new TreeMap<String, String>();
      for (int j = 0; j <= slaves; j++)
      {
        String instance = instanceNames.get((i + j) % n);
        preferenceList.add(instance);
        stateMap.put(instance, j == 0 ? masterStateValue : slaveStateValue);
      }
      record.setListField(partition, preferenceList);
      record.setMapField(partition, stateMap);
    }
    record.setSimpleField(IdealStateProperty.NUM_PARTITIONS.toString(), String.valueOf(partitions));
    record.setSimpleField(IdealStateProperty.REPLICAS.toString(), String.valueOf(replicas + 1));
    return record;
  }
}
