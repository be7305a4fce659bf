/*
 * Dumps the high-water-mark entries that a Helix-managed cluster keeps in its ZooKeeper property
 * store: master entries per resource or slave entries per instance. The constructor connects an
 * administrator HelixManager and builds one property store rooted at the cluster's PROPERTYSTORE
 * path. A master store and a slave store share that property store but read different sub-paths.
 * The getters enumerate resources, partitions and instances through the manager and join each
 * entry's toString output, one per line. close disconnects the manager and comes after the
 * getters, as in main.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.cluster.ClusterManagerAdmin;
import com.linkedin.espresso.storagenode.cluster.DefaultMasterHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.DefaultSlaveHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.MasterHighwaterMarkEntry;
import com.linkedin.espresso.storagenode.cluster.PropertyStoreBasedHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.SlaveHighwaterMarkEntry;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HwmDumper
{
  private final String _clusterName;

  private HelixManager _manager;
  private ZkHelixPropertyStore<ZNRecord> _propertyStore;
  private DefaultMasterHighwaterMarkStore _masterHwmStore;
  private DefaultSlaveHighwaterMarkStore _slaveHwmStore;

  public HwmDumper(String zkAddress, String clusterName) throws Exception
  {
    _clusterName = clusterName;
    // The manager is connected here, so the getters can be called right after construction, and
    // each instance must be closed.
    _manager =
        HelixManagerFactory.getZKHelixManager(clusterName,
                                              "ADMIN",
                                              InstanceType.ADMINISTRATOR,
                                              zkAddress);
    _manager.connect();

    // The store is rooted at /<clusterName>/PROPERTYSTORE, and the high-water-mark paths below
    // resolve inside that root.
    _propertyStore =
        new ZkHelixPropertyStore<ZNRecord>(zkAddress,
                                      new ZNRecordSerializer(),
                                      "/" + clusterName
                                          + "/PROPERTYSTORE");

    _masterHwmStore = new DefaultMasterHighwaterMarkStore(
        new PropertyStoreBasedHighwaterMarkStore(_propertyStore), "/PARTITION_GEN_INFO_V2");
    _slaveHwmStore = new DefaultSlaveHighwaterMarkStore(
        new PropertyStoreBasedHighwaterMarkStore(_propertyStore), ClusterManagerAdmin.SLAVE_GEN_INFO);
  }

  public void close()
  {
    _manager.disconnect();
  }

  /**
   * Keys are resource names. A MasterSlave resource with no entries still maps to an empty string,
   * while resources with other state models are left out.
   */
  public Map<String, String> getMasterHwmRecords() throws Exception
  {
    List<String> dbNames =
        _manager.getClusterManagmentTool().getResourcesInCluster(_clusterName);
    Map<String, String> ret = new HashMap<String, String>();

    for (String dbName : dbNames)
    {
      HelixDataAccessor accessor = _manager.getHelixDataAccessor();
      IdealState idealState =
          (IdealState) accessor.getProperty(accessor.keyBuilder()
                                            .idealStates(dbName));

      if (!idealState.getStateModelDefRef().equalsIgnoreCase("MasterSlave"))
        continue;

      int numPartitions = idealState.getNumPartitions();
      String hwmRecordStr = "";
      // Partitions are addressed by index. For example, a resource with 4 partitions yields
      // Partition(db,0) through Partition(db,3).
      for (int i = 0; i < numPartitions; ++i)
      {
        Iterator<MasterHighwaterMarkEntry> entriesIterator =
            _masterHwmStore.getEntriesIterator(new Partition(dbName, i));
        while (entriesIterator.hasNext())
        {
          MasterHighwaterMarkEntry entry = entriesIterator.next();
          hwmRecordStr += entry.toString() + "\n";
        }
      }
      ret.put(dbName, hwmRecordStr);
    }
    return ret;
  }

  /**
   * Keys are instance names. Every resource is checked for every instance, whatever its state
   * model.
   */
  public Map<String, String> getSlaveHwmRecords() throws Exception
  {
    List<String> instances =
        _manager.getClusterManagmentTool().getInstancesInCluster(_clusterName);
    List<String> dbNames =
        _manager.getClusterManagmentTool().getResourcesInCluster(_clusterName);
    Map<String, String> ret = new HashMap<String, String>();

    for (String instance : instances)
    {
      String hwmRecordStr = "";
      for (String dbName : dbNames)
      {
        IdealState idealState =
            _manager.getClusterManagmentTool().getResourceIdealState(_clusterName, dbName);
        for (int i = 0; i < idealState.getNumPartitions(); ++i)
        {
          Iterator<SlaveHighwaterMarkEntry> entriesIterator =
              _slaveHwmStore.getEntriesIterator(instance, new Partition(dbName, i));
          while (entriesIterator.hasNext())
          {
            hwmRecordStr += entriesIterator.next().toString() + "\n";
          }
        }
      }
      // An instance is added only when at least one entry was found across all its resources.
      if (hwmRecordStr.length() > 0)
      {
        ret.put(instance, hwmRecordStr);
      }

    }
    return ret;
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length != 3)
    {
      System.err.println("Usage: " + HwmDumper.class.getSimpleName()
          + " zkAddress clusterName master/slave");
      System.exit(1);
    }

    String zkAdress = args[0];
    String clusterName = args[1];
    HwmDumper dumper = new HwmDumper(zkAdress, clusterName);
    Map<String, String> map = null;
    // Any third argument other than slave, in any letter case, selects the master dump.
    if(!args[2].equalsIgnoreCase("slave"))
    {
      map = dumper.getMasterHwmRecords();
    }
    else
    {
      map = dumper.getSlaveHwmRecords();
    }
    // The map is fully built before disconnecting, so printing it after close reads only local
    // data.
    dumper.close();
    System.out.println(map);
  }

}
