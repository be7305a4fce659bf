package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.tools.util.HttpRestClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class to issue requests to the various components of the databus system.
 *
 */
public class DatabusServiceRequestHelper
{
  /**
   * Path prefixes appended right after host:port; the two that end in a slash take a further
   * segment appended directly, such as a registration id, or a database name and partition.
   */
  private static final String REGISTRATIONS_URI = "/regops/registrations";
  private static final String REGISTRATION_URI = "/regops/registration/";
  private static final String MAXSCN_URI = "/bufferInfo/inbound/";

  /**
   * Host and port pair; the port is kept as a string, and extractHostPortFromAddress stores -1
   * there when the reply has no port.
   */
  public static class HostPortInfo
  {
    private String host;
    private String port;

    public String getHost()
    {
      return host;
    }

    public void setHost(String host)
    {
      this.host = host;
    }

    public String getPort()
    {
      return port;
    }

    public void setPort(String port)
    {
      this.port = port;
    }

    public HostPortInfo(String host, String port)
    {
      super();
      this.host = host;
      this.port = port;
    }

    public HostPortInfo()
    {
    }

    @Override
    public String toString()
    {
      return "HostPortInfo [host=" + host + ", port=" + port + "]";
    }
  }

  /**
   * One databus client registration as built by getRegInfo; when the client returns no JSON, only
   * regId is set and every other field stays null.
   */
  public static class RegInfo
  {
    private String regId;
    private HostPortInfo currentRelay;
    /**
     * When the reply exists but has no candidateRelays entry, getRegInfo sets an empty list here
     * rather than null.
     */
    private List<HostPortInfo> candidateRelays;
    private String relayPullerStatus;
    /**
     * Each entry carries the partition id as a string and the fixed role SLAVE.
     */
    private List<PartitionRoleEntry> partitions;

    public String getRegId()
    {
      return regId;
    }

    public void setRegId(String regId)
    {
      this.regId = regId;
    }

    public HostPortInfo getCurrentRelay()
    {
      return currentRelay;
    }

    public void setCurrentRelay(HostPortInfo currentRelay)
    {
      this.currentRelay = currentRelay;
    }

    public List<HostPortInfo> getCandidateRelays()
    {
      return candidateRelays;
    }

    public void setCandidateRelays(List<HostPortInfo> candidateRelays)
    {
      this.candidateRelays = candidateRelays;
    }

    public String getRelayPullerStatus()
    {
      return relayPullerStatus;
    }

    public void setRelayPullerStatus(String relayPullerStatus)
    {
      this.relayPullerStatus = relayPullerStatus;
    }

    public List<PartitionRoleEntry> getPartitions()
    {
      return partitions;
    }

    public void setPartitions(List<PartitionRoleEntry> partitions)
    {
      this.partitions = partitions;
    }
  }

  /**
   * Snapshot of a relay's inbound buffer for one partition, as returned by getRelayMaxSCN: the SCN
   * range it holds and the timestamps of its first and latest events.
   */
  public static class BufferStatInfo
  {
    private EspressoSCN minSCN;
    private EspressoSCN maxSCN;
    private long timestampLastEvent;
    private long timestampFirstEvent;

    public EspressoSCN getMinSCN()
    {
      return minSCN;
    }

    public void setMinSCN(EspressoSCN minSCN)
    {
      this.minSCN = minSCN;
    }

    public EspressoSCN getMaxSCN()
    {
      return maxSCN;
    }

    public void setMaxSCN(EspressoSCN maxSCN)
    {
      this.maxSCN = maxSCN;
    }

    public long getTimestampLastEvent()
    {
      return timestampLastEvent;
    }

    public void setTimestampLastEvent(long timestampLastEvent)
    {
      this.timestampLastEvent = timestampLastEvent;
    }

    public long getTimestampFirstEvent()
    {
      return timestampFirstEvent;
    }

    public void setTimestampFirstEvent(long timestampFirstEvent)
    {
      this.timestampFirstEvent = timestampFirstEvent;
    }

    @Override
    public String toString()
    {
      return "BufferStat [minSCN=" + minSCN + ", maxSCN=" + maxSCN + ", timestampLastEvent=" + timestampLastEvent
          + ", timestampFirstEvent=" + timestampFirstEvent + "]";
    }

    /**
     * Argument order is min SCN then max SCN, and latest timestamp then first timestamp;
     * getRelayMaxSCN passes them in that order.
     */
    public BufferStatInfo(EspressoSCN minSCN, EspressoSCN maxSCN, long timestampLastEvent, long timestampFirstEvent)
    {
      super();
      this.minSCN = minSCN;
      this.maxSCN = maxSCN;
      this.timestampLastEvent = timestampLastEvent;
      this.timestampFirstEvent = timestampFirstEvent;
    }
  }

  /**
   * Two views of the same subscriptions for one database: each registration id mapped to its
   * partition entries, and each partition entry mapped to the registrations subscribed to it.
   */
  public static class RegsSubscriptionMapInfo
  {
    private Map<String, List<PartitionRoleEntry>> regToPartitionRolesMap;
    private Map<PartitionRoleEntry, List<String>> partitionRolesToRegMap;

    public Map<String, List<PartitionRoleEntry>> getRegToPartitionRolesMap()
    {
      return regToPartitionRolesMap;
    }

    public void setRegToPartitionRolesMap(Map<String, List<PartitionRoleEntry>> regToPartitionRolesMap)
    {
      this.regToPartitionRolesMap = regToPartitionRolesMap;
    }

    public Map<PartitionRoleEntry, List<String>> getPartitionRolesToRegMap()
    {
      return partitionRolesToRegMap;
    }

    public void setPartitionRolesToRegMap(Map<PartitionRoleEntry, List<String>> partitionRolesToRegMap)
    {
      this.partitionRolesToRegMap = partitionRolesToRegMap;
    }

    @Override
    public String toString()
    {
      return "RegSubscriptionInfo [regToPartitionRolesMap=" + regToPartitionRolesMap + ", partitionRolesToRegMap="
          + partitionRolesToRegMap + "]";
    }
  }

  public static BufferStatInfo getRelayMaxSCN(String relayHost, String relayPort, String dbName, String partition)
                          throws Exception
  {
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append("http://").append(relayHost).append(":").append(relayPort);
    urlBuilder.append(MAXSCN_URI).append(dbName).append("/").append(partition);
    BufferStatInfo statsInfo = null;
    HttpRestClient client = new HttpRestClient();
    try
    {
      JSONObject jObj = client.getJSONResponse(urlBuilder.toString());
      if(null != jObj)
      {
        // All four fields are required; getLong throws if any one is missing, which lands in the
        // catch below and yields null.
        long maxScn = jObj.getLong("maxScn");
        long minScn = jObj.getLong("minScn");
        long timestampLatestEvent = jObj.getLong("timestampLatestEvent");
        long timestampFirstEvent = jObj.getLong("timestampFirstEvent");
        statsInfo = new BufferStatInfo(new EspressoSCN(minScn), new EspressoSCN(maxScn), timestampLatestEvent, timestampFirstEvent);
      }
      return statsInfo;
    }
    catch(Exception e)
    {
      System.out.println("***ERROR**** Buffer does not exist(" + partition + ")" + e.toString());
      return null;
    }
  }

  /**
   * Fetches one registration from a databus client at /regops/registration/<regId>. The
   * subscriptions array and relayPullerComponentStatus are required, and a missing one throws out
   * of this method. currentRelay and candidateRelays are optional. Unlike getRelayMaxSCN, failures
   * here propagate to the caller.
   */
  public static RegInfo getRegInfo(String slaveHost, String dbusClientPort, String regId)
                        throws Exception
  {
    RegInfo result = new RegInfo();
    result.setRegId(regId);
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append("http://").append(slaveHost).append(":").append(dbusClientPort);
    urlBuilder.append(REGISTRATION_URI).append(regId);
    HttpRestClient client = new HttpRestClient();
    JSONObject jObj = client.getJSONResponse(urlBuilder.toString());
    if(null != jObj)
    {
      JSONArray subs = jObj.getJSONArray("subscriptions");
      List<PartitionRoleEntry> entries = new ArrayList<PartitionRoleEntry>();
      for (int i=0; i < subs.length(); i++)
      {
        JSONObject sub = subs.getJSONObject(i);
        long partition = sub.getJSONObject("physicalPartition").getLong("id");
        // Every subscribed partition is recorded with role SLAVE; only the numeric id is kept,
        // turned into a string, and the partition name in the reply is dropped.
        PartitionRoleEntry e = new PartitionRoleEntry(new Long(partition).toString(), "SLAVE");
        entries.add(e);
      }
      result.setPartitions(entries);
      JSONObject currRelayObj = null;
      // A missing or non-object currentRelay throws inside getJSONObject; swallowing the exception
      // leaves currRelayObj null, so the current relay stays unset.
      try
      {
        currRelayObj = jObj.getJSONObject("currentRelay");
      } catch (Exception ex) {}
      if(null != currRelayObj)
      {
        HostPortInfo currRelay = extractHostPortFromAddress(currRelayObj);
        if(null != currRelay)
          result.setCurrentRelay(currRelay);
      }
      JSONArray candidateRelaysArr = null;
      // Same optional handling as currentRelay; without this array the list below stays empty.
      try
      {
        candidateRelaysArr = jObj.getJSONArray("candidateRelays");
      } catch (Exception ex) {}
      List<HostPortInfo> candidateRelays = new ArrayList<HostPortInfo>();
      if (null != candidateRelaysArr)
      {
        for ( int i=0; i < candidateRelaysArr.length(); i++)
        {
          // Entries whose address block yields no host are skipped, so the list can be shorter
          // than the array.
          HostPortInfo hp = extractHostPortFromAddress(candidateRelaysArr.getJSONObject(i));
          if(null != hp)
            candidateRelays.add(hp);
        }
      }
      result.setCandidateRelays(candidateRelays);
      String relayPullerStatus = jObj.getString("relayPullerComponentStatus");
      result.setRelayPullerStatus(relayPullerStatus);          
    }
    return result;
  }

  /**
   * Reads the nested address object and prefers its IP string over hostName when the IP is
   * non-empty. For example, hostName relay1 with a non-empty address gives that address as host,
   * while an empty address falls back to relay1. Both keys must be present, because getString
   * throws on a missing key. A missing port becomes the string -1.
   */
  private static HostPortInfo extractHostPortFromAddress(JSONObject jsonObj)
        throws JSONException
  {
    JSONObject currAddr = jsonObj.getJSONObject("address");
    HostPortInfo hp = null;
    if(null != currAddr)
    {
      String currHost = currAddr.getString("hostName");
      String currIp = currAddr.getString("address");
      String addr = null;
      if ((null != currIp) && (!currIp.isEmpty()))
        addr = currIp;
      else
        addr = currHost;
      long port = -1;
      if(currAddr.has("port"))
        port = currAddr.getLong("port");
      if(null != addr)
      {
        hp = new HostPortInfo();
        hp.setHost(addr);
        hp.setPort(new Long(port).toString());
      }
    }
    return hp;
  }

  /**
   * Lists all registrations on a databus client at /regops/registrations, whose reply maps each
   * registration id to its subscription array. Only subscriptions whose physical partition name
   * equals dbName, ignoring case, are kept. For example, r1 subscribed to MyDB 2 and Other 5, with
   * dbName mydb, gives r1 -> [2/SLAVE] and 2/SLAVE -> [r1]. Registrations with no matching
   * subscription are left out of regToPartitionRolesMap, and with no JSON reply both maps stay
   * null.
   */
  public static RegsSubscriptionMapInfo getRegSubscriptionsInfo(String slaveHost, String dbusClientPort,
                                                                String dbName)
                         throws Exception
  {
    RegsSubscriptionMapInfo result = new RegsSubscriptionMapInfo();
    StringBuilder urlBuilder = new StringBuilder();
    urlBuilder.append("http://").append(slaveHost).append(":").append(dbusClientPort);
    urlBuilder.append(REGISTRATIONS_URI);
    HttpRestClient client = new HttpRestClient();
    JSONObject jObj = client.getJSONResponse(urlBuilder.toString());
    if(null != jObj)
    {
      Map<String, List<PartitionRoleEntry>> regToPartitionRolesMap = new HashMap<String, List<PartitionRoleEntry>>();
      Map<PartitionRoleEntry, List<String>> partitionRolesToRegMap = new HashMap<PartitionRoleEntry, List<String>>();
      Iterator<String> itr = jObj.keys();
      while(itr.hasNext())
      {
        String regId = itr.next();
        JSONArray subs = jObj.getJSONArray(regId);
        List<PartitionRoleEntry> entries = new ArrayList<PartitionRoleEntry>();
        for (int i=0; i < subs.length(); i++)
        {
          JSONObject sub = subs.getJSONObject(i);
          String db = sub.getJSONObject("physicalPartition").getString("name");
          if(dbName.equalsIgnoreCase(db))
          {
            long partition = sub.getJSONObject("physicalPartition").getLong("id");
            PartitionRoleEntry e = new PartitionRoleEntry(new Long(partition).toString(), "SLAVE");
            entries.add(e);
            // Registrations on the same partition share one list only as far as
            // PartitionRoleEntry's equals and hashCode treat entries with the same id and role as
            // equal.
            List<String> regIds = partitionRolesToRegMap.get(e);
            if(null == regIds)
            {
              regIds = new ArrayList<String>();
              partitionRolesToRegMap.put(e, regIds);
            }
            regIds.add(regId);
          }
        }
        if(!entries.isEmpty())
        {
          regToPartitionRolesMap.put(regId, entries);
        }
      }
      result.setPartitionRolesToRegMap(partitionRolesToRegMap);
      result.setRegToPartitionRolesMap(regToPartitionRolesMap);
     }
    return result;
  }

}
