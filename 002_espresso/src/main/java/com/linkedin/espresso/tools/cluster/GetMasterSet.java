/*
 * Command-line tool that prints the set of instances assigned MASTER in the cluster's ideal
 * states. The constructor connects a Helix admin manager, after which getMasterSet scans every
 * MasterSlave ideal state.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.model.IdealState;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GetMasterSet
{
  private HelixManager _manager;

  /**
   * Takes the cluster name before the ZooKeeper address, the reverse of the command-line order;
   * main swaps them when calling.
   */
  public GetMasterSet(String clusterName, String zkAddress) throws Exception
  {
    _manager = HelixManagerFactory.getZKHelixManager(clusterName,
                                                     "ADMIN",
                                                     InstanceType.ADMINISTRATOR,
                                                     zkAddress);
    _manager.connect();
  }

  /**
   * Reads assignments from ideal states and matches MASTER ignoring case; an instance mastering
   * several partitions or databases appears once.
   */
  Set<String> getMasterSet()
  {
    Set<String> masterSet = new HashSet<String>();
    HelixDataAccessor accessor = _manager.getHelixDataAccessor();
    PropertyKey.Builder keyBuilder = accessor.keyBuilder();
    Map<String, IdealState> idealStates = accessor.getChildValuesMap(keyBuilder.idealStates());
    for (String dbName : idealStates.keySet())
    {
      IdealState is = idealStates.get(dbName);
      if (!is.getStateModelDefRef().equalsIgnoreCase("MasterSlave"))
        continue;
      
      Set<String> partitions = is.getPartitionSet();
      for (String partitionStr : partitions)
      {
        Map<String, String> instanceStateMap = is.getInstanceStateMap(partitionStr);
        for(String  instance : instanceStateMap.keySet())
        {
          String state = instanceStateMap.get(instance);
          if(state.equalsIgnoreCase("MASTER"))
            masterSet.add(instance);
        }
      }
    }
    return masterSet;
  }

  public static void main(String[] args) throws Exception
  {
    // Exactly two arguments are accepted; anything else prints usage and exits with status 1.
    if (args.length != 2)
    {
      System.err.println("USAGE: GetMasterSet <zkAddress> <clusterName>");
      System.exit(1);
    }
    
    String  zkAddress = args[0];
    String clusterName = args[1];
    GetMasterSet gms = new GetMasterSet(clusterName, zkAddress);
    System.out.println(gms.getMasterSet());
  }
}
