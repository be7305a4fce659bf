package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;

import java.util.HashMap;
import java.util.Map;

/**
 * One high-water mark record of a partition: the SCN it was taken at, who wrote it, in which
 * cluster session and when. It is kept as a flat string map, the form it has in the property store.
 */
public abstract class HighwaterMarkEntry
{
  protected final Map<String, String> _map;

  protected HighwaterMarkEntry(Partition partition,
                               EspressoSCN scn,
                               String updater,
                               String sessionID,
                               long timestamp)
  {
    _map = new HashMap<String, String>();
    _map.put("Partition", partition.toString());
    _map.put("SCN", scn.toString());
    if (updater != null)
    {
      _map.put("Updater", updater);
    }
    if (sessionID != null)
    {
      _map.put("SessionID", sessionID);
    }
    _map.put("Timestamp", String.valueOf(timestamp));
  }

  protected HighwaterMarkEntry(Map<String, String> map)
  {
    _map = new HashMap<String, String>(map);
  }

  public Partition getPartition()
  {
    return Partition.parsePartition(_map.get("Partition"));
  }

  public EspressoSCN getSCN()
  {
    return EspressoSCN.parseSCN(_map.get("SCN"));
  }

  public String getUpdater()
  {
    return _map.get("Updater");
  }

  public String getSessionID()
  {
    return _map.get("SessionID");
  }

  public long getTimestamp()
  {
    return Long.parseLong(_map.get("Timestamp"));
  }

  public abstract String getMaster();

  /**
   * @return the fields as stored
   */
  public Map<String, String> getMap()
  {
    return _map;
  }

  @Override
  public String toString()
  {
    return _map.toString();
  }
}
