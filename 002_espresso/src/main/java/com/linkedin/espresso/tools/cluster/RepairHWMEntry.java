/*
 * Command-line repair that rewrites master and slave high-water-mark entries for every MasterSlave
 * resource in a cluster. main connects a Helix admin manager and walks each resource, asking
 * EspressoRebalancer to compute per-partition, per-instance SCNs from the ideal state and instance
 * configs. For each partition it records the instance with the highest SCN as master and writes
 * slave entries that point at it. Both stores share one property-store backing created in the
 * constructor, and the manager stays connected until close is called.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.cluster.ClusterManagerAdmin;
import com.linkedin.espresso.storagenode.cluster.DefaultMasterHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.DefaultSlaveHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.EspressoRebalancer;
import com.linkedin.espresso.storagenode.cluster.MasterHighwaterMarkEntry;
import com.linkedin.espresso.storagenode.cluster.PropertyStoreBasedHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.SlaveHighwaterMarkEntry;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RepairHWMEntry
{
  public static Logger _LOG = Logger.getLogger(RepairHWMEntry.class);
  private final String _clusterName;
  private HelixManager _manager;
  private DefaultMasterHighwaterMarkStore _masterHwmStore;
  private DefaultSlaveHighwaterMarkStore _slaveHwmStore;

  /**
   * Connects at construction, so the instance is usable at once and close must be called to
   * disconnect.
   */
  public RepairHWMEntry(String zkAdress, String clusterName) throws Exception
  {
    _clusterName = clusterName;
    _manager = HelixManagerFactory.getZKHelixManager(_clusterName, "ADMIN",
                                                     InstanceType.ADMINISTRATOR,
                                                     zkAdress);
    _manager.connect();

    PropertyStoreBasedHighwaterMarkStore hwmBackingStore =
        new PropertyStoreBasedHighwaterMarkStore(_manager.getHelixPropertyStore());
    _masterHwmStore = new DefaultMasterHighwaterMarkStore(hwmBackingStore, ClusterManagerAdmin.MASTER_GEN_INFO);
    _slaveHwmStore = new DefaultSlaveHighwaterMarkStore(hwmBackingStore, ClusterManagerAdmin.SLAVE_GEN_INFO);
  }

  public void close()
  {
    _manager.disconnect();
  }

  private void repairAllDatabases() throws Exception
  {
    List<String> dbNames = _manager.getClusterManagmentTool().getResourcesInCluster(_clusterName);

    for(String dbName: dbNames)
    {
      repairDatabase(dbName);
    }
  }

  private void repairDatabase(String dbName) throws Exception
  {
    HelixDataAccessor accessor = _manager.getHelixDataAccessor();
    IdealState idealState = accessor.getProperty(accessor.keyBuilder().idealStates(dbName));
    List<InstanceConfig> configs = accessor.getChildValues(accessor.keyBuilder().instanceConfigs());

    // Resources whose state model is not MasterSlave are logged and skipped without any writes.
    if(!idealState.getStateModelDefRef().equalsIgnoreCase("MasterSlave"))
    {
      _LOG.warn(dbName + " is not a espresso database.");
      return;
    }

    EspressoRebalancer rebalancer = new EspressoRebalancer();
    Set<String> liveInstanceSet = new HashSet<String>();
    List<ZNRecord> configRecords = new ArrayList<ZNRecord>();
    // Every configured instance goes into the live set with no liveness check, so the SCN
    // computation considers all of them.
    for (InstanceConfig config : configs)
    {
      liveInstanceSet.add(config.getRecord().getId());
      configRecords.add(config.getRecord());
    }
    Map<String, Map<String, EspressoSCN>> hwmSCN =
        rebalancer.computeSCNHwm(Arrays.asList(idealState.getRecord()),
                                 configRecords,
                                 liveInstanceSet);
    _LOG.info(hwmSCN);

    Set<String> partitionSet = idealState.getPartitionSet();
    for(String partition: partitionSet)
    {
      Map<String, String> instanceStateMap = idealState.getInstanceStateMap(partition);
      // hwmSCN must hold an entry for every partition in the ideal state, since repairPartition
      // iterates the map it receives.
      repairPartition(dbName, partition, hwmSCN.get(partition), instanceStateMap);
    }
  }

  private void repairPartition(final String dbName,
                               String partition,
                               Map<String, EspressoSCN> hwmSCNMap,
                               Map<String, String> instanceStateMap) throws Exception
  {
    // Picks the instance with the strictly greatest SCN. Starting at -1 means an SCN of 0 still
    // qualifies, and on ties the first instance met in map order is kept. For example, a=10 and
    // b=25 make b the master at 25, while an empty map leaves maxInstance null and nothing is
    // written.
    long maxSCN = -1;
    String maxInstance = null;
    for(String instance: hwmSCNMap.keySet())
    {
      long scn = hwmSCNMap.get(instance).getSCN();
      if(scn > maxSCN)
      {
        maxSCN = scn;
        maxInstance = instance;
      }
    }
    if (maxInstance == null)
    {
      return;
    }

    // the highest SCN starts the master's entry; each slave's entry names that master
    Partition hwmPartition = Partition.parsePartition(partition);
    EspressoSCN masterSCN = new EspressoSCN(maxSCN);
    MasterHighwaterMarkEntry masterEntry =
        _masterHwmStore.prepareNewEntry(hwmPartition, null, masterSCN, null, maxInstance, "NA");
    _LOG.info("Master HWM for " + partition + ": " + masterEntry);
    _masterHwmStore.write(_masterHwmStore.getProperty(hwmPartition), masterEntry);
    // The master chosen above comes from SCNs, not from the MASTER state in the ideal state. Slave
    // entries go only to instances the ideal state marks SLAVE that also have a computed SCN, and
    // each names that master and its SCN.
    for (String instance: instanceStateMap.keySet())
    {
      if (instanceStateMap.get(instance).equalsIgnoreCase("SLAVE") && hwmSCNMap.containsKey(instance))
      {
        SlaveHighwaterMarkEntry slaveEntry = _slaveHwmStore.prepareNewEntry(
            hwmPartition, hwmSCNMap.get(instance), instance, maxInstance, masterSCN, "NA");
        _LOG.info("Slave HWM of " + instance + ": " + slaveEntry);
        _slaveHwmStore.write(instance, slaveEntry);
      }
    }
  }

  public static void main(String[] args) throws Exception
  {
    // Expects the ZooKeeper address, then the cluster name; fewer arguments throw
    // ArrayIndexOutOfBoundsException.
    String zkAdress=args[0];
    String clusterName=args[1];
    RepairHWMEntry repairHWMEntry = new RepairHWMEntry(zkAdress, clusterName);
    repairHWMEntry.repairAllDatabases();
    repairHWMEntry.close();
  }

}
