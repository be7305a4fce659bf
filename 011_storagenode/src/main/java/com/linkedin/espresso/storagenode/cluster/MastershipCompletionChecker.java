package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * MasterShipCompletionChecker captures the list of partitions for which a given espresso node
 * is a master, both in the External View and in the Ideal State of the MasterSlave databases.
 * Only when both sets are equal is the node considered ready to accept writes.
 */
class MastershipCompletionChecker 
{
  /**
   * List of partitions for which the node is master in the external view.
   */
  private Set<String> _extViewMasterPartitions = new HashSet<String>();
  /**
   * List of partitions for which the node is master in the ideal state.
   */
  private Set<String> _idealStateMasterPartitions = new HashSet<String>();
 
  /**
   * Creates a master completion checker which collects the master partitions of this instance
   * from the given external views and ideal states.
   * @param myInstanceName name of this instance
   * @param extViewList external views of the cluster resources
   * @param isList ideal states of the cluster resources
   */
  public MastershipCompletionChecker(String myInstanceName, List<ExternalView> extViewList, List<IdealState> isList)
  {
    init(myInstanceName,extViewList, isList);
  }
  
  /**
   * Results accumulate into the existing sets; a second call adds to them rather than replacing
   * them.
   */
  void init(String myInstanceName,List<ExternalView> extViewList, List<IdealState> isList) {
    Set<String> mySatefulDBs = new HashSet<String>();
    for(IdealState ist : isList)
    {
      // Only MasterSlave resources count, and their names also filter the external views below.
      if(ist.getStateModelDefRef().equalsIgnoreCase("MasterSlave"))
      {
        mySatefulDBs.add(ist.getResourceName());

        Set<String> partList = ist.getPartitionSet();
        for(String partition: partList)
        {
          Map<String, String> insStateMap = ist.getInstanceStateMap(partition);
          if (insStateMap.containsKey(myInstanceName))
          {
            if(insStateMap.get(myInstanceName).equals("MASTER"))
            {
              _idealStateMasterPartitions.add(partition);
            }
          }
        }
      }
    }
    
    for(ExternalView extView : extViewList)
    {
      if(!mySatefulDBs.contains(extView.getResourceName()))
        continue;
      for (String resourceKey : extView.getPartitionSet())
      {
        Map<String, String> stateMap = extView.getStateMap(resourceKey);
        // An instance missing from a partition's state map counts as not master there.
        String myStateForPartition = stateMap.get(myInstanceName);
        if ((myStateForPartition != null) && (myStateForPartition.equals("MASTER")))
        {
          getExtViewMasterPartitions().add(resourceKey);
        }
      }
    }
  }

  public boolean isInstanceReadyToAcceptWrites() {
    // Ready only when both sets match exactly. A node that masters nothing in either view is
    // ready. Example: ideal {db_0, db_1} with external {db_0} is not ready.
    return getExtViewMasterPartitions().equals(_idealStateMasterPartitions);
  }
  
  /**
   * Returns the live set, not a copy.
   */
  public Set<String> getExtViewMasterPartitions()
  {
    return _extViewMasterPartitions;
  }
    
  public Set<String> getIdealStateMasterPartitions()
  {
    return _idealStateMasterPartitions;
  }
}
