/*
 * Admin tool that rebuilds the set of MASTER instances for the cluster's MasterSlave resources and
 * passes it to UpdateIdealState. The constructor connects a Helix admin manager and opens the
 * high-water-mark store under /<cluster>/PROPERTYSTORE, so it must succeed before either fix
 * method runs. The zk source takes, for each partition, the latest master recorded in that store.
 * The mysql source instead reads per-partition SCNs from each live instance's MySQL, groups
 * instances that host the same partitions, and picks the one whose SCNs are all at least as high
 * as the others'. A dry run is handed to UpdateIdealState and also skips the high-water-mark
 * reset.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.cluster.DefaultMasterHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.PropertyStoreBasedHighwaterMarkStore;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.model.LiveInstance;
import com.linkedin.helix.store.HelixPropertyStore;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FixIdealState
{
  private HelixManager _manager;
  private DefaultMasterHighwaterMarkStore _masterHwmStore;
  private PropertyStoreBasedHighwaterMarkStore _hwmBackingStore;

  public FixIdealState(String zkAddress, String clusterName) throws Exception
  {
    _manager = HelixManagerFactory.getZKHelixManager(clusterName,
                                                     "ADMIN",
                                                     InstanceType.ADMINISTRATOR,
                                                     zkAddress);
    _manager.connect();
    HelixPropertyStore<ZNRecord> zkPropertyStore = new ZkHelixPropertyStore<ZNRecord>(zkAddress,
                                                                                      new ZNRecordSerializer(),
                                                                                      "/" + clusterName + "/PROPERTYSTORE");
    _hwmBackingStore = new PropertyStoreBasedHighwaterMarkStore(zkPropertyStore);
    // Master high-water marks live under /PARTITION_GEN_INFO_V2 inside the property store;
    // fixUsingZK reads them through getLatestMaster, and fixUsingMysql resets them through getPath
    // and the backing store.
    _masterHwmStore = new DefaultMasterHighwaterMarkStore(_hwmBackingStore,
                                                          "/PARTITION_GEN_INFO_V2");
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 3)
    {
      System.err.println("USAGE: FixIdealState <zkAddress> <clusterName> <source(zk|mysql)> [dry_run]");
      System.exit(1);
    }

    String zkAddress = args[0];
    String clusterName = args[1];
    String source = args[2];
    boolean isDryRun = false;
    // dry_run is honoured only as the fourth of exactly four arguments, matched ignoring case; any
    // other fourth argument means a real run.
    if (args.length == 4 && args[3].equalsIgnoreCase("dry_run"))
      isDryRun = true;

    FixIdealState isFixer = new FixIdealState(zkAddress, clusterName);
    if (source.equalsIgnoreCase("zk"))
      isFixer.fixUsingZK(zkAddress, clusterName, isDryRun);
    else if (source.equalsIgnoreCase("mysql"))
      isFixer.fixUsingMysql(zkAddress, clusterName, isDryRun);
    else
      throw new Exception("unrecognized source " + source);
  }

  public void fixUsingMysql(String zkAddress, String clusterName, boolean isDryRun) throws Exception
  {
    PropertyKey.Builder keyBuilder = _manager.getHelixDataAccessor().keyBuilder();
    Map<String, LiveInstance> liveInstances = _manager.getHelixDataAccessor().getChildValuesMap(keyBuilder.liveInstances());
    Map<String, Connection> connectionMap = new HashMap<String, Connection>();
    try
    {
      // One connection per live instance, keyed by instance name, at the host from its instance
      // config and its mysql_port field.
      for (String instance : liveInstances.keySet())
      {
        String mysqlHostPort = getMySqlHostnamePort(instance);
        Connection connection = DriverManager.getConnection("jdbc:mysql://" + mysqlHostPort,
                                                            "rplespresso",
                                                            "PASSWORD_PLACEHOLDER");
        connectionMap.put(instance, connection);
      }
      
      // figure out the groups of same partitions
      Set<String> masterSet = new HashSet<String>();
      // Instances with identical partition sets, counting both MASTER and SLAVE assignments, form
      // one group. Each group contributes exactly one master, the instance whose SCNs dominate the
      // rest.
      Map<Set<Partition>, Set<String>> instanceGroups = getInstanceGroups();
      for (Set<Partition> partitions : instanceGroups.keySet())
      {
        // Copying the set into a list fixes one partition order that is used for every instance's
        // SCN list, so the entries line up index by index.
        List<Partition> partitionsList = new ArrayList<Partition>();
        partitionsList.addAll(partitions);
        String maxInstance = findMaxInstance(connectionMap, instanceGroups.get(partitions), partitionsList);
        masterSet.add(maxInstance);
      }
      System.out.println("New master set = " + masterSet);

      // update the idealstate
      UpdateIdealState isUpdater = new UpdateIdealState(_manager);
      isUpdater.updateMasters(masterSet, isDryRun);

      // update the hwms
      if (!isDryRun)
      {
        // Every partition's high-water-mark node is overwritten with an empty record named by its
        // path, discarding the stored data; a dry run skips this.
        for (Set<Partition> partitions : instanceGroups.keySet())
          for (Partition partition : partitions)
          {
            String path = _masterHwmStore.getPath(partition);
            // reset to an empty record
            _hwmBackingStore.put(path, new ZNRecord(path));
          }
      }
      
      System.out.println("Please run ResetSCNBasedOnBinlog");
    } finally
    {
      // Closes only the connections opened so far, so a failure partway through the opening loop
      // still releases the earlier ones.
      for (String instance : connectionMap.keySet())
        connectionMap.get(instance).close();
    }
  }

  /**
   * finds an instance in the instance set such that every other instance's SCNs are dominated by
   * this instance. If such an instance is not found an exception is thrown.
   *
   */
  private String findMaxInstance(Map<String, Connection> connectionMap,
                                 Set<String> instanceSet,
                                 List<Partition> partitionList) throws Exception
  {
    String maxInstance = null;
    List<EspressoSCN> maxSCNList = null;
    List<List<EspressoSCN>> scnLists = new ArrayList<List<EspressoSCN>>();
    boolean dominatingInstanceFound = false;
    // Pairwise pass: each instance is compared with the current maximum and replaces it when its
    // list dominates. Incomparable pairs leave the maximum unchanged, and SCN lists of different
    // lengths abort at once.
    for (String instance : instanceSet)
    {
      List<EspressoSCN> scnList = getSCNList(connectionMap, partitionList, instance);
      scnLists.add(scnList);
      if (maxInstance == null)
      {
        maxInstance = instance;
        maxSCNList = scnList;
      }
      else
      {
        if (maxSCNList.size() != scnList.size())
          throw new Exception("SCN list size:" + scnList.size() + " for "
                              + instance + " is different from:"
                              + maxSCNList.size() + " for " + maxInstance);
        
        if (isLarger(maxSCNList, scnList))
          dominatingInstanceFound = true;
        else if (isLarger(scnList, maxSCNList))
        {
          dominatingInstanceFound = true;
          maxInstance = instance;
          maxSCNList = scnList;
        }
      }
    }

    // The flag survives only if the final maximum dominates every list, its own included, since
    // isLarger treats equal lists as larger. Example: A [5,7], B [5,6] and C [6,6] keep A as
    // maximum, but C is incomparable with A, so this check fails and the method throws.
    for (List<EspressoSCN> scnList : scnLists)
      if (!isLarger(maxSCNList, scnList))
        dominatingInstanceFound = false;
    
    // A single instance needs no comparison and is returned as is.
    if (instanceSet.size() > 1 && !dominatingInstanceFound)
      throw new Exception("No total ordering found among " + instanceSet);

    return maxInstance;
  }

  private List<EspressoSCN> getSCNList(Map<String, Connection> connectionMap,
                                       List<Partition> partitionList,
                                       String instance)
      throws SQLException
  {

    // Queries the instance's connection for databases named es_ followed by each partition's
    // string form, then orders the results to match partitionList. A partition absent from the
    // returned map gives a null entry at its position.
    List<EspressoSCN> scnList = new ArrayList<EspressoSCN>();
    List<String> dbNames = new ArrayList<String>();
    for (Partition partition : partitionList)
      dbNames.add("es_" + partition.toString());
    Map<Partition, EspressoSCN> scnMap = ResetSCNBasedOnBinlog.getSCN(connectionMap.get(instance),
                                                                      dbNames);
    for (Partition partition : partitionList)
      scnList.add(scnMap.get(partition));
    return scnList;
  }

  /**
   * Looks up the latest master of every MasterSlave partition in the high-water-mark store. One
   * partition without a recorded master aborts before any update, and an instance that masters
   * several partitions appears once in the set.
   */
  public void fixUsingZK(String zkAddress,
                         String clusterName,
                         boolean isDryRun) throws Exception
  {
    Set<String> masterSet = new HashSet<String>();
    Set<Partition> partitions = getPartitions();
    for (Partition partition : partitions)
    {
      String latestMaster = _masterHwmStore.getLatestMaster(partition);
      if (latestMaster == null)
        throw new Exception("Unable to determine master for " + partition + " using hwm store");
      masterSet.add(latestMaster);
    }
    UpdateIdealState isUpdater = new UpdateIdealState(_manager);
    isUpdater.updateMasters(masterSet, isDryRun);
  }

  /**
   * Collects every partition of every ideal state whose state model is MasterSlave, regardless of
   * which instances hold it.
   */
  private Set<Partition> getPartitions()
  {
    Set<Partition> ret = new HashSet<Partition>();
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
        ret.add(Partition.parsePartition(partitionStr));
    }
    return ret;
  }

  /**
   * Builds host:port from the instance config's host name and its mysql_port simple field; a
   * missing field yields the text null as the port.
   */
  public String getMySqlHostnamePort(String instance)
  {
    HelixDataAccessor accessor = _manager.getHelixDataAccessor();
    PropertyKey.Builder keyBuilder = accessor.keyBuilder();
    Map<String, InstanceConfig> map = accessor.getChildValuesMap(keyBuilder.instanceConfigs());
    InstanceConfig instanceConfig = map.get(instance);
    String hostName = instanceConfig.getHostName();
    String mysqlPort = instanceConfig.getRecord().getSimpleField("mysql_port");
    return hostName + ":" + mysqlPort;
  }

  /**
   * Keys are HashSets, which compare by content, so live instances holding the same partitions
   * fall into one group. An instance with no MASTER or SLAVE assignment is grouped under the empty
   * set.
   */
  public Map<Set<Partition>, Set<String>> getInstanceGroups()
  {
    PropertyKey.Builder keyBuilder = _manager.getHelixDataAccessor().keyBuilder();
    Map<String, LiveInstance> liveInstances = _manager.getHelixDataAccessor().getChildValuesMap(keyBuilder.liveInstances());

    Map<Set<Partition>, Set<String>> map = new HashMap<Set<Partition>, Set<String>>();
    for (String instance : liveInstances.keySet())
    {
      Set<Partition> partitions = getPartitions(instance);
      if (!map.containsKey(partitions))
        map.put(partitions, new HashSet<String>());
      map.get(partitions).add(instance);
    }

    return map;
  }

  /**
   * Counts only partitions where the ideal state assigns this instance SLAVE or MASTER, ignoring
   * case; any other state is left out.
   */
  private Set<Partition> getPartitions(String instance)
  {
    Set<Partition> ret = new HashSet<Partition>();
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
        if (instanceStateMap.containsKey(instance))
        {
          String state = instanceStateMap.get(instance);
          if (state.equalsIgnoreCase("SLAVE")
              || state.equalsIgnoreCase("MASTER"))
            ret.add(Partition.parsePartition(partitionStr));
        }
      }
    }
    return ret;
  }

  /**
   * True when l1 is at least as large as l2 at every index. For example, [5,7] over [5,6] is true,
   * while [5,7] and [6,6] are false in both directions, and equal lists count as larger each way.
   * The loop runs over l1's length, so l2 must be at least as long, which findMaxInstance checks
   * first.
   */
  private boolean isLarger(List<EspressoSCN> l1, List<EspressoSCN> l2)
  {
    for (int i = 0; i < l1.size(); i++)
    {
      if (l2.get(i).compareTo(l1.get(i)) > 0)
        return false; // we found a partition in l2 for which the scn is more
                      // than what l1 has
    }

    return true;
  }
}
