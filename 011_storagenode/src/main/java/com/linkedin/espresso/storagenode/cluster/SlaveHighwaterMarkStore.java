/*
 * Storage contract for slave highwater mark entries, kept per instance and partition. Entries can
 * be written, iterated or fetched as the latest one. prepareNewEntry builds an entry from a
 * partition, SCN, updater, master details and update time.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;

import java.util.Iterator;

public interface SlaveHighwaterMarkStore
{
  /**
   * Every store operation declares Exception, so callers must handle backend failures.
   */
  Iterator<SlaveHighwaterMarkEntry> getEntriesIterator(String instanceName, Partition p)
          throws Exception;

  void write(String instanceName, SlaveHighwaterMarkEntry entry)
          throws Exception;

  SlaveHighwaterMarkEntry getLatestEntry(String instanceName, Partition p)
          throws Exception;

  SlaveHighwaterMarkEntry prepareNewEntry(Partition p,
                                          EspressoSCN scn,
                                          String updater,
                                          String master,
                                          EspressoSCN masterStartSCN,
                                          String updateTime);
}
