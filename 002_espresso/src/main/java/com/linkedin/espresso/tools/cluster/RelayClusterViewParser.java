/*
 * Connects to the relay cluster through Helix as an administrator and reads one database's ideal
 * state and external view. From these it indexes which relays serve which storage nodes,
 * partitions and roles, then looks up each relay's replication port. parse() drives the sequence
 * and disconnects in a finally block. parseIdealState must run before parseRplPorts, because it
 * fills the relay host set that the port lookup walks. Results accumulate in the parser's maps,
 * which the getters expose directly, and running parse twice appends duplicate entries to the
 * list-valued maps.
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

public class RelayClusterViewParser
{

  private final ClusterInfo _clusterInfo;
  private final String _dbName;

  /**
   * Built from the ideal state: each relay name maps to the full first key tokens (storage node
   * with suffix) and to partition-role labels.
   */
  private Map<String, Set<String>> _idsRelayToSNMap = new HashMap<String, Set<String>>();
  private Map<String, List<String>> _idsRelayToPartitionMap = new HashMap<String, List<String>>();
  /**
   * Built from the external view: each parsed resource key maps to its relay_port-to-state map,
   * with a reverse index from each relay_port string to every key that lists it.
   */
  private Map<RelayClusterResourceKey, Map<String, String>> _evRKToRelayMap = new HashMap<RelayClusterResourceKey, Map<String, String>>();
  private Map<String, List<RelayClusterResourceKey>> _evRelayToRKMap = new HashMap<String, List<RelayClusterResourceKey>>();

  /**
   * Relay names collected from the ideal state; parseRplPorts maps each one to its RPL_DBUS_PORT
   * config value.
   */
  private Set<String> _relayHosts = new HashSet<String>();
  private Map<String, String> _rplPorts = new HashMap<String, String>();

  public RelayClusterViewParser(ClusterInfo clusterInfo)
  {
    _clusterInfo = clusterInfo;
    _dbName = clusterInfo.getDbName();
  }

  /**
   * Scans every external-view key whose role and parsed partition match case-insensitively, and
   * merges their relay_port-to-state maps. The partition must be given in parsed form, e.g. "5"
   * not "p5". If two matching keys list the same relay_port, the one met later in hash order wins.
   * Returns an empty map before parseExternalView has run.
   */
  public Map<String, String> getRelaysForPartitionRole(String role, String partition)
  {
    Map<String, String> result = new HashMap<String, String>();
    for (RelayClusterResourceKey rk : getEvRKToRelayMap().keySet())
    {
      if (role.equalsIgnoreCase(rk.getRole()) && partition.equalsIgnoreCase(rk.getPartition()))
      {
        result.putAll(getEvRKToRelayMap().get(rk));
      }
    }
    return result;
  }
  public void parse() throws Exception
  {
    HelixManager zkRelayHelixManager = null;
    try
    {
      zkRelayHelixManager = HelixManagerFactory.getZKHelixManager(_clusterInfo.getRelayClusterName(),
                                                                   "ADMIN",
                                                                   InstanceType.ADMINISTRATOR,
                                                                   _clusterInfo.getRelayZookeeperAddress());
      zkRelayHelixManager.connect();

      parseIdealState(zkRelayHelixManager);
      parseExternalView(zkRelayHelixManager);
      parseRplPorts(zkRelayHelixManager);
    }
    finally
    {
      if(null != zkRelayHelixManager)
      {
        zkRelayHelixManager.disconnect();
      }
    }
  }

  /**
   * Issues one config read per relay at participant scope; a relay without that config entry is
   * stored with a null port.
   */
  public void parseRplPorts(HelixManager zkRelayHelixManager)
  {
    for (String relay : _relayHosts)
    {
      ConfigScopeBuilder cb = new ConfigScopeBuilder();
      ConfigScope cs = cb.forCluster(_clusterInfo.getRelayClusterName())
                         .forParticipant(relay)
                         .build();

      Set<String> configs = new HashSet<String>();
      configs.add("RPL_DBUS_PORT");

      Map<String, String> rplHostPort = zkRelayHelixManager.getClusterManagmentTool().getConfig(cs, configs);
      _rplPorts.put(relay, rplHostPort.get("RPL_DBUS_PORT"));
    }
  }

  // Get the Ideal View from the relay cluster and parse out the relay names and storage node names for each partition
  public void parseIdealState(HelixManager zkRelayHelixManager)
  {
    // Only the resource named after the configured database is read; the list wraps that single
    // ideal state, so the outer loop runs once.
    IdealState idealState = zkRelayHelixManager.getClusterManagmentTool().getResourceIdealState(
        _clusterInfo.getRelayClusterName(), _dbName);

    List<IdealState> idealStatesList = new ArrayList<IdealState>();
    idealStatesList.add(idealState);

    for (IdealState idS : idealStatesList)
    {
      Map<String, Map<String, String>> mapFields = idS.getRecord().getMapFields();
      for (Iterator<String> snResourceKeyString = mapFields.keySet().iterator(); snResourceKeyString.hasNext();)
      {
        String rkey = snResourceKeyString.next();
        // Each map field is keyed by a resource key and maps relay names to states; only the relay
        // names are used here.
        List<String> relay_list = new ArrayList<String>(mapFields.get(rkey).keySet());

        for (String relay : relay_list)
        {
          Set<String> snSet = _idsRelayToSNMap.get(relay);
          List<String> partitionList = _idsRelayToPartitionMap.get(relay);
          if (snSet == null)
          {
            snSet = new HashSet<String>();
          }
          if (partitionList == null)
          {
            partitionList = new ArrayList<String>();
          }
          // For "host_1234,mydb,p5_3,MASTER" the label is "p5_MASTER", which keeps the first
          // partition character, and the storage node entry is "host_1234" with its suffix, unlike
          // the parsing in RelayClusterResourceKey. Lists keep duplicates; sets do not.
          partitionList.add(rkey.split(",")[2].split("_")[0] + "_" + rkey.split(",")[3]);
          snSet.add(rkey.split(",")[0]);
          _idsRelayToSNMap.put(relay, snSet);
          _idsRelayToPartitionMap.put(relay, partitionList);

          // Also update the relay hosts cumulative staging area
          _relayHosts.add(relay);
        }
      }
    }
  }

  // Get the External View from the relay cluster and parse out the storage node names & roles & partitions to relay names
  public void parseExternalView(HelixManager zkRelayHelixManager)
  {
    ExternalView ev = zkRelayHelixManager.getClusterManagmentTool().getResourceExternalView(
        _clusterInfo.getRelayClusterName(), _dbName);

    // Every map field key must have the four-token form RelayClusterResourceKey expects, otherwise
    // its constructor throws and parsing stops.
    Map<String, Map<String, String>> mapFields = ev.getRecord().getMapFields();
    for (Iterator<String> snResourceKeyString = mapFields.keySet().iterator(); snResourceKeyString.hasNext();)
    {
      String rkey = snResourceKeyString.next();
      RelayClusterResourceKey rKey = new RelayClusterResourceKey(rkey);
      Map<String, String> value_list = mapFields.get(rkey);

      Map<String, String> relayStatusMap = new HashMap<String, String>();

      for(Iterator<String> iter = value_list.keySet().iterator();iter.hasNext();)
      {
        String relay_port = (iter.next()).toString();
        String relay = relay_port.split("_")[0];
        String status =  value_list.get(relay_port);
        // The full relay_port string is kept as the key, both here and in the reverse index, so
        // lookups must use that form rather than the bare relay name.
        relayStatusMap.put(relay_port, status);

        List<RelayClusterResourceKey> rkList = _evRelayToRKMap.get(relay_port);
        if (null == rkList)
        {
          rkList = new ArrayList<RelayClusterResourceKey>();
          _evRelayToRKMap.put(relay_port,rkList);
        }

        rkList.add(rKey);
       }
      // Each distinct raw key becomes its own entry, since the unparsed string takes part in key
      // equality.
      _evRKToRelayMap.put(rKey, relayStatusMap);
    }
  }

  public Map<String, Set<String>> getIdealStateRelayToSNMap()
  {
    return _idsRelayToSNMap;
  }

  /**
   * Returns null for a host not seen in the ideal state or lacking the port config.
   */
  public String getRplPorts(String host)
  {
    return _rplPorts.get(host);
  }

  public Map<String, List<String>> getIdealStateRelayToPartitionMap()
  {
    return _idsRelayToPartitionMap;
  }

  public Map<RelayClusterResourceKey, Map<String, String>> getEvRKToRelayMap()
  {
    return _evRKToRelayMap;
  }

  public Map<String, List<RelayClusterResourceKey>> getEvRelayToRKMap()
  {
    return _evRelayToRKMap;
  }

  public Set<String> getRelayHosts()
  {
    return _relayHosts;
  }

}
