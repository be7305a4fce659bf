/*
 * Puts an in-memory per-partition cache in front of the default master high-water-mark store's
 * reads.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.ZNRecord;

import java.util.HashMap;
import java.util.Map;

public class CachingMasterHighwaterMarkStore extends DefaultMasterHighwaterMarkStore {

  private Map<Partition, ZNRecord> _cache;

  public CachingMasterHighwaterMarkStore(HighwaterMarkBackingStore<ZNRecord> backingStore, String basePath) {
    super(backingStore, basePath);
    _cache = new HashMap<Partition, ZNRecord>();
  }

  @Override
  public ZNRecord getProperty(Partition partition) throws Exception {
    // containsKey is used instead of a null check on get, so a null record from the backing store
    // is cached and not fetched again. Nothing here evicts or refreshes entries.
    if (_cache.containsKey(partition)) {
      return _cache.get(partition);
    }
    ZNRecord record = super.getProperty(partition);
    _cache.put(partition, record);
    return record;
  }
}
