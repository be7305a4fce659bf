/*
 * Builds in-memory indexes of one database resource's partition placement in a Helix storage-node
 * cluster, from both the ideal state (desired) and the external view (actual). parse connects to
 * ZooKeeper as an administrator, fills the fields in a fixed order and always disconnects
 * afterward. The getters only read those fields, so they are meaningful only after parse has run.
 * Each view is indexed three ways: node to (partition, role) list, partition to node-to-role map,
 * and (partition, role) to node list. A MySQL host:port to instance map and a cluster version
 * string are also filled.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.ConfigScopeBuilder;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.HelixManagerFactory;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StorageNodeClusterViewParser
{
  private final ClusterInfo _clusterInfo;
  private final String _dbName;

  /**
   * Holds a node/role pair with value-based, null-tolerant equals and hashCode, so equal pairs
   * collapse as map keys or set members.
   */
  public static class SNRoleEntry
  {
    private String node;
    private String role;

    public String getNode()
    {
      return node;
    }

    public void setNode(String node)
    {
      this.node = node;
    }

    public String getRole()
    {
      return role;
    }

    public void setRole(String role)
    {
      this.role = role;
    }

    public SNRoleEntry(String node, String role)
    {
      this.node = node;
      this.role = role;
    }

    @Override
    public int hashCode()
    {
      // Combines the two fields with the usual multiplier of 31, and a null field contributes 0;
      // this keeps the hash consistent with equals.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((node == null) ? 0 : node.hashCode());
      result = prime * result + ((role == null) ? 0 : role.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      // The exact-class check means an instance of a subclass never equals an SNRoleEntry.
      if (getClass() != obj.getClass())
        return false;
      SNRoleEntry other = (SNRoleEntry) obj;
      if (node == null)
      {
        if (other.node != null)
          return false;
      }
      else if (!node.equals(other.node))
        return false;
      if (role == null)
      {
        if (other.role != null)
          return false;
      }
      else if (!role.equals(other.role))
        return false;
      return true;
    }
  }

  // (storage node : [(partition, role)])
  private Map<String, List<PartitionRoleEntry>> _idsSNToPartitionMap =
      new HashMap<String, List<PartitionRoleEntry>>();

  // (partition : {storage_node : role} )
  private Map<String, Map<String, String>> _idsPartitionToSNRoleMap =
      new HashMap<String, Map<String, String>>();

  // (partition, role) -> (List of nodes)
  private Map<PartitionRoleEntry, List<String>> _idsPartitionRoleToSNMap =
      new HashMap<PartitionRoleEntry, List<String>>();

  /**
   * Keyed by the full instance name taken from the external view, unlike the node list in
   * _evPartitionRoleToSNMap, which stores only the host part.
   */
  private Map<String, List<PartitionRoleEntry>> _evSNToPartitionMap =
      new HashMap<String, List<PartitionRoleEntry>>();

  private Map<String, Map<String, String>> _evPartitionToSNRoleMap =
      new HashMap<String, Map<String, String>>();

  // (partition, role) -> (List of nodes)
  private Map<PartitionRoleEntry, List<String>> _evPartitionRoleToSNMap =
      new HashMap<PartitionRoleEntry, List<String>>();

  // <mysqlhost:port -> SNInstance>
  private Map<String, String> _mysqlHostPortMap = new HashMap<String, String>();

  /**
   * Taken from the ideal state's declared partition count, not from the number of partition
   * entries actually indexed.
   */
  private int _numPartitionsInIS;

  /**
   * Set by parseClusterVersion to either "0.8" or "1.0".
   */
  private String _clusterVersion;

  public String getClusterVersion()
  {
    return _clusterVersion;
  }

  public int getNumPartitionsInIS()
  {
    return _numPartitionsInIS;
  }

  /**
   * Returns the live map, so any change a caller makes alters this parser's state.
   */
  public Map<String, List<PartitionRoleEntry>> getEVSNToPartitionMap()
  {
    return _evSNToPartitionMap;
  }

  public Map<String, Map<String, String>> getEvPartitionToSNRoleMap()
  {
    return _evPartitionToSNRoleMap;
  }

  public Map<PartitionRoleEntry, List<String>> getEvPartitionRoleToSNMap()
  {
    return _evPartitionRoleToSNMap;
  }

  /**
   * With indexed true, no filter is applied and every entry is copied; with false, only roles
   * equal to SLAVE (ignoring case) are kept. Nodes left with no entries are omitted, and the lists
   * are new while the entries are shared with the source map.
   */
  public Map<String, List<PartitionRoleEntry>> getEvSNToSlavePartitionMap(boolean indexed)
  {
    Map<String, List<PartitionRoleEntry>> resultMap =
        new HashMap<String, List<PartitionRoleEntry>>();

    for (Map.Entry<String, List<PartitionRoleEntry>> e : _evSNToPartitionMap.entrySet())
    {
      List<PartitionRoleEntry> slavePartitions = new ArrayList<PartitionRoleEntry>();
      for (PartitionRoleEntry p : e.getValue())
      {
        if (!indexed && !p.getRole().equalsIgnoreCase("SLAVE"))
          continue;
        slavePartitions.add(p);
      }
      if (!slavePartitions.isEmpty())
      {
        resultMap.put(e.getKey(), slavePartitions);
      }

    }
    return resultMap;
  }

  public Map<String, List<PartitionRoleEntry>> getEvSNToSlavePartitionMap()
  {
    return getEvSNToSlavePartitionMap(false);
  }

  /**
   * Same shape as the slave view, but it keeps only ERROR roles (ignoring case); a node with none
   * is absent from the result.
   */
  public Map<String, List<PartitionRoleEntry>> getEVSnToErrorPartitionMap()
  {
    Map<String, List<PartitionRoleEntry>> resultMap =
        new HashMap<String, List<PartitionRoleEntry>>();

    for (Map.Entry<String, List<PartitionRoleEntry>> e : _evSNToPartitionMap.entrySet())
    {
      List<PartitionRoleEntry> slavePartitions = new ArrayList<PartitionRoleEntry>();
      for (PartitionRoleEntry p : e.getValue())
      {
        if (!p.getRole().equalsIgnoreCase("ERROR"))
          continue;
        slavePartitions.add(p);

      }
      if (!slavePartitions.isEmpty())
      {
        resultMap.put(e.getKey(), slavePartitions);
      }

    }
    return resultMap;
  }

  public Map<String, List<PartitionRoleEntry>> getIdsSNToPartitionMap()
  {
    return _idsSNToPartitionMap;
  }

  /**
   * Only stores the configuration; nothing touches ZooKeeper until parse is called.
   */
  public StorageNodeClusterViewParser(ClusterInfo clusterInfo)
  {
    _clusterInfo = clusterInfo;
    _dbName = clusterInfo.getDbName();
  }

  /**
   * The finally block disconnects the manager even when a step throws, though parseIdealState can
   * end the process through System.exit before that point.
   */
  public void parse() throws Exception
  {
    HelixManager zkStorageNodeHelixManager = null;
    try
    {
      zkStorageNodeHelixManager =
          HelixManagerFactory.getZKHelixManager(_clusterInfo.getStorageNodeClusterName(),
                                                "ADMIN",
                                                InstanceType.ADMINISTRATOR,
                                                _clusterInfo.getStorageNodeZookeeperAddress());
      zkStorageNodeHelixManager.connect();
      parseClusterVersion(zkStorageNodeHelixManager);
      parseIdealState(zkStorageNodeHelixManager);
      parseExternalState(zkStorageNodeHelixManager);
      parseMysqlHostPortMap(zkStorageNodeHelixManager);
    }
    finally
    {
      if (null != zkStorageNodeHelixManager)
        zkStorageNodeHelixManager.disconnect();
    }
  }

  private void parseClusterVersion(HelixManager zkStorageNodeHelixManager)
  {
    IdealState idealState =
        zkStorageNodeHelixManager.getClusterManagmentTool()
                                 .getResourceIdealState(_clusterInfo.getStorageNodeClusterName(),
                                                        "PARTICIPANT_LEADER_EspressoRebalancer");
    // If the resource PARTICIPANT_LEADER_EspressoRebalancer exists the version is "0.8", otherwise
    // it is "1.0".
    _clusterVersion = (idealState) == null ? "1.0" : "0.8";
  }

  /**
   * Reads each participant's HELIX_HOST and mysql_port config and keys the instance by
   * "host:port". If two instances report the same pair, the later one replaces the earlier.
   */
  public void parseMysqlHostPortMap(HelixManager zkStorageNodeHelixManager)
  {
    List<String> instancesInCluster =
        zkStorageNodeHelixManager.getClusterManagmentTool()
                                 .getInstancesInCluster(_clusterInfo.getStorageNodeClusterName());

    for (String instance : instancesInCluster)
    {
      ConfigScope cs =
          new ConfigScopeBuilder().forCluster(_clusterInfo.getStorageNodeClusterName())
                                  .forParticipant(instance)
                                  .build();
      Set<String> configs = new HashSet<String>();
      configs.add("HELIX_HOST");
      configs.add("mysql_port");
      Map<String, String> mysqlHostPort =
          zkStorageNodeHelixManager.getClusterManagmentTool().getConfig(cs, configs);
      String hostPort = mysqlHostPort.get("HELIX_HOST") + ":" + mysqlHostPort.get("mysql_port");
      _mysqlHostPortMap.put(hostPort, instance);
    }
  }

  public String getSNInstanceFromMySqlCoords(String mysqlCoords)
  {
    // Returns null for coordinates that no instance reported, including any lookup made before
    // parse.
    return _mysqlHostPortMap.get(mysqlCoords);
  }

  /**
   * Ends the whole process with exit code 1 when the resource has no ideal state, so a missing db
   * name never yields empty maps.
   */
  public void parseIdealState(HelixManager zkStorageNodeHelixManager)
  {
    IdealState idealState =
        zkStorageNodeHelixManager.getClusterManagmentTool()
                                 .getResourceIdealState(_clusterInfo.getStorageNodeClusterName(),
                                                        _dbName);

    if (idealState == null)
    {
      System.out.println("No IdealState. Please check cluster and dbName. cluster = "
          + _clusterInfo.getStorageNodeClusterName() + ", dbName = " + _dbName);
      System.exit(1);
    }

    _numPartitionsInIS = idealState.getNumPartitions();

    Map<String, Map<String, String>> mapField = idealState.getRecord().getMapFields();
    Iterator<String> it = mapField.keySet().iterator();

    while (it.hasNext())
    {
      String partitionKey = it.next();
      // The partition is the second underscore-separated token of the key; for example, "MyDB_12"
      // gives "12", and "a_b_3" gives "b".
      String partition = partitionKey.split("_")[1];

      Map<String, String> storList = mapField.get(partitionKey);

      Map<String, String> snStatusMap = new HashMap<String, String>();
      for (Iterator<String> it2 = storList.keySet().iterator(); it2.hasNext();)
      {
        String host = it2.next();
        String node = host;
        String masSlave = storList.get(node);

        // Lists are created the first time a node is seen, so every key in the map has at least
        // one entry.
        List<PartitionRoleEntry> partitionList = _idsSNToPartitionMap.get(host);
        if (partitionList == null)
        {
          partitionList = new ArrayList<PartitionRoleEntry>();
          _idsSNToPartitionMap.put(host, partitionList);
        }
        partitionList.add(new PartitionRoleEntry(partition, masSlave));

        snStatusMap.put(host, masSlave);

        // Builds a separate key object for the reverse index, so each (partition, role) pair
        // collects every node that holds that role.
        PartitionRoleEntry r = new PartitionRoleEntry(partition, masSlave);
        List<String> nList = _idsPartitionRoleToSNMap.get(r);
        if (null == nList)
        {
          nList = new ArrayList<String>();
          _idsPartitionRoleToSNMap.put(r, nList);
        }
        nList.add(host);
      }
      // Replaces any earlier map stored for the same partition token.
      _idsPartitionToSNRoleMap.put(partition, snStatusMap);
    }
  }

  /**
   * Indexes the external view in the same three ways as parseIdealState. It does not check for a
   * missing view before using it.
   */
  public void parseExternalState(HelixManager zkStorageNodeHelixManager)
  {
    ExternalView ev =
        zkStorageNodeHelixManager.getClusterManagmentTool()
                                 .getResourceExternalView(_clusterInfo.getStorageNodeClusterName(),
                                                          _dbName);

    Map<String, Map<String, String>> mapFields = ev.getRecord().getMapFields();

    Iterator<String> snResourceKeyString = mapFields.keySet().iterator();

    while (snResourceKeyString.hasNext())
    {
      String dbPartition = snResourceKeyString.next();
      String[] toks = dbPartition.split("_");
      String partition = toks[1];

      Map<String, String> storList = mapFields.get(dbPartition);
      Map<String, String> snStatusMap = new HashMap<String, String>();

      Iterator<String> itr = storList.keySet().iterator();

      while (itr.hasNext())
      {
        // The full instance name is the key in the first two indexes, while only the text before
        // its first underscore is added to the reverse index; for example, "host1_12918" is stored
        // there as "host1".
        String serverPort = itr.next();
        toks = serverPort.split("_");
        String host = toks[0];
        String status = storList.get(serverPort);

        List<PartitionRoleEntry> partitionList = _evSNToPartitionMap.get(serverPort);
        if (partitionList == null)
        {
          partitionList = new ArrayList<PartitionRoleEntry>();
          _evSNToPartitionMap.put(serverPort, partitionList);
        }
        partitionList.add(new PartitionRoleEntry(partition, status));

        snStatusMap.put(serverPort, status);

        PartitionRoleEntry r = new PartitionRoleEntry(partition, status);
        List<String> nList = _evPartitionRoleToSNMap.get(r);
        if (null == nList)
        {

          nList = new ArrayList<String>();
          _evPartitionRoleToSNMap.put(r, nList);
        }
        nList.add(host);
      }
      _evPartitionToSNRoleMap.put(partition, snStatusMap);
    }
  }
}
