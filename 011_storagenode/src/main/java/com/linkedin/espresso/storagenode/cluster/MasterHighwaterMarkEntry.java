package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;

import java.util.Map;

/**
 * The record a new master writes when it starts a generation of a partition: the start SCN of the
 * new generation ({@link #getSCN()}), the end of the previous one as the new master saw it, and the
 * previous and new masters.
 */
public class MasterHighwaterMarkEntry extends HighwaterMarkEntry
{
  public MasterHighwaterMarkEntry(Partition partition,
                                  EspressoSCN prevGenerationEnd,
                                  EspressoSCN newGenerationStart,
                                  String prevMaster,
                                  String master,
                                  String sessionID,
                                  long timestamp)
  {
    super(partition, newGenerationStart, master, sessionID, timestamp);
    _map.put("Master", master);
    if (prevMaster != null)
    {
      _map.put("PrevMaster", prevMaster);
    }
    if (prevGenerationEnd != null)
    {
      _map.put("PrevGenerationEnd", prevGenerationEnd.toString());
    }
  }

  public MasterHighwaterMarkEntry(Map<String, String> map)
  {
    super(map);
  }

  public EspressoSCN getPrevGenerationEnd()
  {
    return EspressoSCN.parseSCN(_map.get("PrevGenerationEnd"));
  }

  @Override
  public String getMaster()
  {
    return _map.get("Master");
  }

  public String getPrevMaster()
  {
    return _map.get("PrevMaster");
  }
}
