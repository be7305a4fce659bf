/*
 * Adapts the cluster's property store to HighwaterMarkBackingStore. Every write and read uses
 * persistent nodes. A write that the property store reports as failed is turned into an exception,
 * so callers never lose a failure silently.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.AccessOption;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.HelixPropertyStore;

import org.I0Itec.zkclient.DataUpdater;

/**
 * Keeps the high-water mark records in the cluster's property store.
 */
public class PropertyStoreBasedHighwaterMarkStore implements HighwaterMarkBackingStore<ZNRecord>
{
  private final HelixPropertyStore<ZNRecord> _propertyStore;

  public PropertyStoreBasedHighwaterMarkStore(HelixPropertyStore<ZNRecord> propertyStore)
  {
    _propertyStore = propertyStore;
  }

  @Override
  public void put(String key, DataUpdater<ZNRecord> updater) throws Exception
  {
    // update applies the updater to the current value. An exception thrown by the updater, such as
    // the master store's compare check, stops the write.
    if (!_propertyStore.update(key, updater, AccessOption.PERSISTENT))
    {
      throw new Exception("Failed to update high-water mark record " + key);
    }
  }

  @Override
  public void put(String key, ZNRecord value) throws Exception
  {
    if (!_propertyStore.set(key, value, AccessOption.PERSISTENT))
    {
      throw new Exception("Failed to write high-water mark record " + key);
    }
  }

  @Override
  public ZNRecord get(String key) throws Exception
  {
    // Passing null as the stat argument means the node's metadata is not collected.
    return _propertyStore.get(key, null, AccessOption.PERSISTENT);
  }
}
