package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.storagenode.cluster.ClusterManagerAdmin;
import com.linkedin.espresso.storagenode.cluster.EspressoRebalancer;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.store.PropertyStoreException;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;

public class RepairHWMEntry
{
  public static Logger _LOG = Logger.getLogger(RepairHWMEntry.class);
  private final String _clusterName;
  private HelixManager _manager;
  private ZkHelixPropertyStore<ZNRecord> _propertyStore;
  ZNRecord _masterHwmInfo = null;
  Map<String, ZNRecord> _slaveHwmInfo = new HashMap<String, ZNRecord>();

  public RepairHWMEntry(String zkAdress, String clusterName) throws Exception
  {
    _clusterName = clusterName;
    _manager = HelixManagerFactory.getZKHelixManager(_clusterName, "ADMIN",
                                                     InstanceType.ADMINISTRATOR,
                                                     zkAdress);
    _manager.connect();

    _propertyStore = _manager.getHelixPropertyStore();
  }

  public void close()
  {
    _manager.disconnect();
  }

  private void repairAllDatabases() throws PropertyStoreException
  {
    List<String> dbNames = _manager.getClusterManagmentTool().getResourcesInCluster(_clusterName);

    for(String dbName: dbNames)
    {
      repairDatabase(dbName);
    }
  }

  private void repairDatabase(String dbName) throws PropertyStoreException
  {
    _masterHwmInfo = null; // the master HWM record is per database
    HelixDataAccessor accessor = _manager.getHelixDataAccessor();
    IdealState idealState = accessor.getProperty(accessor.keyBuilder().idealStates(dbName));
    List<InstanceConfig> configs = accessor.getChildValues(accessor.keyBuilder().instanceConfigs());

    if(!idealState.getStateModelDefRef().equalsIgnoreCase("MasterSlave"))
    {
      _LOG.warn(dbName + " is not a espresso database.");
      return;
    }

    EspressoRebalancer rebalancer = new EspressoRebalancer();
    Set<String> liveInstanceSet = new HashSet<String>();
    List<ZNRecord> configRecords = new ArrayList<ZNRecord>();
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
      repairPartition(dbName, partition, hwmSCN.get(partition), instanceStateMap);
    }
  }

  private void repairPartition(final String dbName,
                               String partition,
                               Map<String, EspressoSCN> hwmSCNMap,
                               Map<String, String> instanceStateMap) throws PropertyStoreException
  {
    ZNRecord masterHwmInfo = removeMasterHwmEntry(dbName, partition);
    Map<String, ZNRecord> slaveHwmMap = new HashMap<String, ZNRecord>();
    for (String instance: instanceStateMap.keySet())
    {
      if (instanceStateMap.get(instance).equalsIgnoreCase("SLAVE"))
      {
        ZNRecord slaveHwmInfo = removeSlaveHwmEntry(dbName, partition, instance);
        if(slaveHwmInfo != null)
        {
          slaveHwmMap.put(instance, slaveHwmInfo);
        }

      }
    }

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

    if (masterHwmInfo != null)
    {
      updateMasterHwm(dbName, partition, masterHwmInfo, maxSCN, maxInstance);
    }
    if(slaveHwmMap != null)
    {
      updateSlaveHwm(slaveHwmMap);
    }

  }

  private void updateMasterHwm(final String dbName,
                               String partition,
                               final ZNRecord masterHwmInfo,
                               long maxSCN,
                               String maxInstance) throws PropertyStoreException
  {
    if (maxInstance != null)
    {
    masterHwmInfo.setListField(partition, Arrays.asList(maxSCN + ""));
    masterHwmInfo.setListField(partition + "_instances",
                               Arrays.asList(maxInstance));
    HashMap<String, String> map = new HashMap<String, String>();
    map.put("Partition", partition);
    map.put("Master", maxInstance);
    map.put("SCN", new EspressoSCN(maxSCN).toString());
    map.put("Updater", maxInstance);
    map.put("Session", "NA");
    map.put("Timestamp", System.currentTimeMillis() + "");

    masterHwmInfo.setMapField(partition + "_" + maxSCN + "_" + maxInstance, map);
    }

    _LOG.info("Master HWM for " + partition);
    _LOG.info(new String(new ZNRecordSerializer().serialize(masterHwmInfo)));
    DataUpdater<ZNRecord> masterUpdater = new DataUpdater<ZNRecord>()
    {
      @Override
      public ZNRecord update(ZNRecord partitionHwmInfo)
      {
        return masterHwmInfo;
      }
    };
    _propertyStore.update(ClusterManagerAdmin.getMasterHwmPath(dbName), masterUpdater, 0);

  }

  private void updateSlaveHwm(final Map<String, ZNRecord> slaveHwmMap) throws PropertyStoreException
  {
    _LOG.info("Slave HWM");
    for(final String instance: slaveHwmMap.keySet())
    {
      _LOG.info(slaveHwmMap.get(instance));
      DataUpdater<ZNRecord> slaveUpdater = new DataUpdater<ZNRecord>()
      {
        @Override
        public ZNRecord update(ZNRecord partitionHwmInfo)
        {
          return slaveHwmMap.get(instance);
        }
      };

      _propertyStore.update(ClusterManagerAdmin.getSlaveHwmPath(instance), slaveUpdater, 0);
    }
  }

  private ZNRecord removeSlaveHwmEntry(String dbName, String partition,
                                       String instance) throws PropertyStoreException
  {
    ZNRecord hwmInfo = getSlaveHwmInfo(instance);
    removePartitionEntry(partition, hwmInfo);

    return hwmInfo;
  }

  private ZNRecord removeMasterHwmEntry(String dbName, String partition) throws PropertyStoreException
  {
    ZNRecord hwmInfo = getMasterHwmInfo(dbName);
    removePartitionEntry(partition, hwmInfo);

    return hwmInfo;
  }

  private void removePartitionEntry(String partition, ZNRecord hwmInfo)
  {
    if(hwmInfo == null)
      return;
    Map<String,List<String>> listFields = hwmInfo.getListFields();
    if(listFields != null)
    {
      listFields.remove(partition);
      listFields.remove(partition + "_instances");

      hwmInfo.setListFields(listFields);
    }

    Map<String,Map<String, String>> mapFields = hwmInfo.getMapFields();
    if(mapFields != null)
    {
      Set<String> hwmRecordsToRemove = new HashSet<String>();
      for(String key: mapFields.keySet())
      {
        String partitionVal = mapFields.get(key).get("Partition");
        if(partitionVal != null && partitionVal.equals(partition))
        {
          hwmRecordsToRemove.add(key);
        }
      }

      for(String key: hwmRecordsToRemove)
      {
        mapFields.remove(key);
      }
      hwmInfo.setMapFields(mapFields);
    }
  }

  private ZNRecord getMasterHwmInfo(String dbName) throws PropertyStoreException
  {
    if (_masterHwmInfo == null)
    {
      _masterHwmInfo = _propertyStore.get(ClusterManagerAdmin.getMasterHwmPath(dbName), null, 0);
    }

    return _masterHwmInfo;
  }

  private ZNRecord getSlaveHwmInfo(String instance) throws PropertyStoreException
  {
    if (!_slaveHwmInfo.containsKey(instance))
    {
      _slaveHwmInfo.put(instance, _propertyStore.get(ClusterManagerAdmin.getSlaveHwmPath(instance),
                                                     null,
                                                     0));
    }

    return _slaveHwmInfo.get(instance);
  }

  public static void main(String[] args) throws Exception
  {
    String zkAdress=args[0];
    String clusterName=args[1];
    RepairHWMEntry repairHWMEntry = new RepairHWMEntry(zkAdress, clusterName);
    repairHWMEntry.repairAllDatabases();
    repairHWMEntry.close();
  }

}
