/*
 * Chooses the master replica for a partition from per-partition SCNs. The instances with the
 * highest SCN for the partition win, and ties go to the instance that tops the most partitions.
 * The constructor computes those per-instance counts once from the SCN map through
 * findEligibleMasters. selectMaster narrows the candidates and breaks ties with these counts.
 * computeAssignmentForPartition calls selectMaster only when no eligible instance already holds
 * MASTER, and then rewrites every replica's state as MASTER or SLAVE.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.helix.ZNRecord;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

// This selection algo is based on masters having highest SCN, and if multiple containers have same SCN, one of the replica
// which is master for the maximum number of partitions is chosen
class SCNBasedMasterSelector implements MasterSelector {
  public static Logger logger = Logger.getLogger(SCNBasedMasterSelector.class);

  /**
   * Partition name to (instance name to SCN) for that partition.
   */
  private final Map<String, Map<String, EspressoSCN>> _scnMap;
  /**
   * Only instances in this set can count as a live master or be picked as a new one.
   */
  private Set<String> _eligibleInstanceSet;
  /**
   * Computed once in the constructor, so later changes to the SCN map do not alter these counts.
   */
  private Map<String, Integer> _eligibleMasterCountMap;
  private final Map<String, ZNRecord> _configRecordsMap;

  public SCNBasedMasterSelector(Set<String> eligibleInstanceSet,
      Map<String, ZNRecord> configRecordsMap,
      Map<String, Map<String, EspressoSCN>> scnMap) {
    _eligibleInstanceSet = eligibleInstanceSet;
    _configRecordsMap = configRecordsMap;
    _scnMap = scnMap;
    _eligibleMasterCountMap = computeEligibleMasterCountMap();
  }

  /**
   * For each partition, adds one to every instance that is among that partition's highest-SCN
   * eligible instances. For example, if p0 is topped by {A,B} and p1 by {A}, the result is A=2,
   * B=1. Instances that never reach the top are absent from the map rather than mapped to 0.
   */
  public Map<String, Integer> computeEligibleMasterCountMap()
  {
    Map<String, Integer> map = new HashMap<String, Integer>();
    for (String partition : _scnMap.keySet())
    {
      Map<String, EspressoSCN> instanceScnMap = _scnMap.get(partition);
      Set<String> eligibleMasterSet = findEligibleMasters(_scnMap, instanceScnMap.keySet(),
                                                          _eligibleInstanceSet, instanceScnMap);
      for (String instanceName : eligibleMasterSet)
      {
        if (!_eligibleInstanceSet.contains(instanceName))
          continue;
        
        if (!map.containsKey(instanceName))
        {
          map.put(instanceName, new Integer(0));
        }
        map.put(instanceName, map.get(instanceName) + 1);
      }
    }
    return map;
  }

  /**
   * Returns null, after logging a warning, when no candidate exists. The result is deterministic
   * for a given input because ties are resolved over names in sorted order.
   */
  public String selectMaster(String partition, Map<String, String> instanceStateMap)
  {
    Map<String, EspressoSCN> instanceScnMapForPartition = _scnMap.get(partition);
    Set<String> eligibleMasterSet;
    // With no SCNs for this partition, the candidates are this partition's eligible replicas that
    // top at least one other partition.
    if (instanceScnMapForPartition == null || instanceScnMapForPartition.isEmpty())
    {
      // if SCN map is not populated for this partition, consider the instances that are eligible masters for other partitions
      eligibleMasterSet = new HashSet<String>();
      for (String instanceName : instanceStateMap.keySet())
      {
        Integer count = _eligibleMasterCountMap.get(instanceName);
        if ((_eligibleInstanceSet.contains(instanceName)) && (count != null) && count > 0)
        {
          eligibleMasterSet.add(instanceName);
        }
      }
    }
    else
    {
      eligibleMasterSet = findEligibleMasters(_scnMap, instanceStateMap.keySet(),
                                              _eligibleInstanceSet, instanceScnMapForPartition);
    }

    String master = null;
    if (eligibleMasterSet.size() == 0)
    {
      logger.warn("Cannot find any eligible master for partition:"+partition+" with instanceScnMapForPartition:"+instanceScnMapForPartition+" and liveInstanceSet:"+_eligibleInstanceSet+" and instanceSet:"+instanceStateMap.keySet());
    }
    else if(eligibleMasterSet.size() == 1)
      master = eligibleMasterSet.iterator().next();
    else //more than one instances with same scn
    {
      // find an eligible master, which is eligible as master for max partitions
      TreeSet<String> eligibleMasterSetSorted = new TreeSet<String>(eligibleMasterSet); // to make the choice deterministic
      String instanceEligibleAsMasterForMaxPartitions = null;
      for (String instanceName : eligibleMasterSetSorted)
      {
        Integer count = _eligibleMasterCountMap.get(instanceName);
        if (instanceEligibleAsMasterForMaxPartitions == null)
        {
          if (count != null && count >0)
            instanceEligibleAsMasterForMaxPartitions = instanceName;
        }
        else
        {
          Integer maxCount = _eligibleMasterCountMap.get(instanceEligibleAsMasterForMaxPartitions);
          if (count != null && maxCount != null && count > maxCount)
            instanceEligibleAsMasterForMaxPartitions = instanceName;
        }
      }
      master = (instanceEligibleAsMasterForMaxPartitions != null) ? instanceEligibleAsMasterForMaxPartitions
                                                                  : eligibleMasterSetSorted.first();
    }
    return master;
  }

  /**
   * Walks instanceSet, skipping instances that have no SCN here or are not eligible, and keeps the
   * set of instances tied with the best SCN seen so far. Any strictly higher SCN resets the set.
   * For example, with A=5, B=7, C=7: A gives {A}, B gives {B}, C gives {B,C}. Ties are found with
   * equals and the ordering with compareTo. The scan order of instanceSet decides which instance
   * is the reference for later comparisons.
   */
  public Set<String> findEligibleMasters(Map<String, Map<String, EspressoSCN>> scnMap,
                                         Set<String> instanceSet, Set<String> eligibleInstanceSet,
                                         Map<String, EspressoSCN> instanceScnMapForPartition)
  {
    Set<String> eligibleMasterSet = new HashSet<String>();
    String master = null;
    for (String instanceName : instanceSet)
    {
      if (!instanceScnMapForPartition.containsKey(instanceName) ||
          !eligibleInstanceSet.contains(instanceName))
        continue;

      if(master == null)
      {	
        master = instanceName;
        eligibleMasterSet.clear();
        eligibleMasterSet.add(instanceName);
      }
      else
      {
        if (instanceScnMapForPartition.get(instanceName).equals(instanceScnMapForPartition.get(master)))
          eligibleMasterSet.add(instanceName);

        if (instanceScnMapForPartition.get(instanceName).compareTo(instanceScnMapForPartition.get(master)) > 0 )
        {
          master = instanceName;
          eligibleMasterSet.clear();
          eligibleMasterSet.add(instanceName);
        }
      }
    }
    return eligibleMasterSet;
  }

  @Override
  public Map<String, String> computeAssignmentForPartition(String partition, Map<String, String> instanceStateMap)
  {
    Map<String, String> newInstanceStateMap = new HashMap<String, String>();
    // A MASTER held by an instance outside the eligible set does not count as alive, so a new
    // master is chosen.
    boolean isMasterAlive = false;
    for (String instanceName : instanceStateMap.keySet())
    {
      String instanceState = instanceStateMap.get(instanceName);
      if((instanceState != null && instanceState.equals("MASTER"))
          && _eligibleInstanceSet.contains(instanceName))
        isMasterAlive = true;
    }

    String newMasterInstanceName = null;
    if (!isMasterAlive)
    {
      newMasterInstanceName = selectMaster(partition, instanceStateMap);
    }

    // Every replica in the input except the chosen one is set to SLAVE, including replicas that
    // are not eligible.
    if (newMasterInstanceName != null)
    {
      for (String instanceName : instanceStateMap.keySet())
      {
        if (instanceName.equals(newMasterInstanceName))
          newInstanceStateMap.put(instanceName, "MASTER");
        else
          newInstanceStateMap.put(instanceName, "SLAVE");
      }
    }
    else
      return instanceStateMap;

    return newInstanceStateMap;
  }

}
