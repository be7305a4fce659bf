package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.ZNRecord;

import java.util.Iterator;

/**
 * The cluster-wide history of the generations of each partition, newest first.
 */
public interface MasterHighwaterMarkStore
{
  MasterHighwaterMarkEntry getLatestEntry(Partition p)
          throws Exception;

  Iterator<MasterHighwaterMarkEntry> getEntriesIterator(Partition p)
          throws Exception;

  MasterHighwaterMarkEntry prepareNewEntry(Partition p,
                                           EspressoSCN prevGenerationEnd,
                                           EspressoSCN newGenerationStart,
                                           String prevMaster,
                                           String master,
                                           String sessionID)
          throws Exception;

  /**
   * Adds the entry, provided the partition's record is still currentRecord (the one the entry was
   * prepared from).
   */
  void write(ZNRecord currentRecord, MasterHighwaterMarkEntry entry)
          throws Exception;
}
