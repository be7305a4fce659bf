/*
 * Highwater mark entry for a slave, kept as string key/value pairs in the inherited map. It adds
 * the master's name and the master's start SCN to the base fields.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;

import java.util.Map;

public class SlaveHighwaterMarkEntry extends HighwaterMarkEntry
{

  public SlaveHighwaterMarkEntry(Partition partition,
                                 EspressoSCN scn,
                                 String updater,
                                 String master,
                                 EspressoSCN masterStartSCN,
                                 String sessionID,
                                 long timestamp)
  {
    super(partition, scn, updater, sessionID, timestamp);
    // A null master or start SCN leaves its key out of the map, so getMaster then returns null.
    if (master != null)
    {
      _map.put("Master", master);
    }
    if (masterStartSCN != null)
    {
      _map.put("MasterStartSCN", masterStartSCN.toString());
    }
  }

  /**
   * Rebuilds an entry directly from its stored key/value map.
   */
  public SlaveHighwaterMarkEntry(Map<String, String> map)
  {
    super(map);
  }

  public EspressoSCN getMasterStartSCN()
  {
    // Turns the stored string form of the start SCN back into an SCN.
    return EspressoSCN.parseSCN(_map.get("MasterStartSCN"));
  }

  @Override
  public String getMaster()
  {
    return _map.get("Master");
  }
}
