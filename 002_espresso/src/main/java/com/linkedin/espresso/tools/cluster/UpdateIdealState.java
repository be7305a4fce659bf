/*
 * Rewrites the ideal state of every MasterSlave resource in a Helix cluster so that, in each
 * partition, the one instance from a given master set is MASTER and all other instances are SLAVE.
 * Each rewritten record is printed as serialized ZNRecord text and is stored back unless the run
 * is a dry run. main takes the ZooKeeper address, cluster name, comma-separated masters and an
 * optional dry_run flag.
 */
package com.linkedin.espresso.tools.cluster;

import com.google.common.collect.Sets;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.model.IdealState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UpdateIdealState
{
  /**
   * Connected by the address-based constructor; the other constructor uses a manager supplied by
   * the caller exactly as given.
   */
  private HelixManager _manager;

  public UpdateIdealState(String clusterName, String zkAddress) throws Exception
  {
    _manager =
        HelixManagerFactory.getZKHelixManager(clusterName,
                                              "ADMIN",
                                              InstanceType.ADMINISTRATOR,
                                              zkAddress);
    _manager.connect();
  }

  public UpdateIdealState(HelixManager manager) throws Exception
  {
    _manager = manager;
  }

  /**
   * Reads all ideal states at once and handles them one resource at a time, so if a later resource
   * fails the check, the earlier ones have already been stored when this is not a dry run.
   */
  void updateMasters(Set<String> masters, boolean isDryRun) throws Exception
  {
    HelixDataAccessor accessor = _manager.getHelixDataAccessor();
    PropertyKey.Builder keyBuilder = accessor.keyBuilder();
    Map<String, IdealState> idealStates = accessor.getChildValuesMap(keyBuilder.idealStates());
    for (String dbName : idealStates.keySet())
    {
      IdealState is = idealStates.get(dbName);
      // Resources using any other state model are left untouched and are not printed.
      if (!is.getStateModelDefRef().equalsIgnoreCase("MasterSlave"))
      {
        continue;
      }
      Set<String> partitions = is.getPartitionSet();
      for (String partitionStr : partitions)
      {
        Map<String, String> instanceStateMap = is.getInstanceStateMap(partitionStr);

        Set<String> instanceSet = instanceStateMap.keySet();
        // Exactly one of the partition's instances must be in the master set; with instances
        // {a,b,c}, masters {a,d} pass, while masters {a,b} or {d} throw and end the run.
        if (Sets.intersection(instanceSet, masters).size() != 1)
        {
          throw new Exception("For " + partitionStr + " needs to have exactly 1 master");
        }
        // two passes: first make every instance a slave, then promote the master
        for (String instance : instanceStateMap.keySet())
        {
          is.setPartitionState(partitionStr, instance, "SLAVE");
        }
        for (String instance : instanceStateMap.keySet())
        {
          // Every instance was demoted first, so after this loop exactly the one listed instance
          // is MASTER.
          if (masters.contains(instance))
            is.setPartitionState(partitionStr, instance, "MASTER");
        }
      }
      // Printed on every run, so a dry run shows the exact record that would be written.
      System.out.println(dbName
          + "="
          + new String(new ZNRecordSerializer().serialize(is.getRecord())));
      if (!isDryRun)
      {
        PropertyKey key = keyBuilder.idealStates(dbName);
        // Replaces the whole stored ideal state with the modified record.
        _manager.getHelixDataAccessor().setProperty(key, is);
      }
    }
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 3)
    {
      System.err.println("Usage:UpdateIdealState zkAddress clusterName master_list [dry_run]");
      System.exit(1);
    }
    String zkAddress = args[0];
    String clusterName = args[1];
    String[] masters = args[2].split(",");
    boolean isDryRun = false;
    // Dry run is enabled only when there are exactly four arguments and the fourth equals dry_run,
    // ignoring case.
    if (args.length == 4)
    {
      if (args[3].equalsIgnoreCase("dry_run"))
      {
        isDryRun = true;
      }
    }
    // The set removes repeated master names before the one-master check.
    Set<String> masterSet = new HashSet<String>();
    masterSet.addAll(Arrays.asList(masters));
    UpdateIdealState updateIS = new UpdateIdealState(clusterName, zkAddress);
    updateIS.updateMasters(masterSet, isDryRun);
  }
}
