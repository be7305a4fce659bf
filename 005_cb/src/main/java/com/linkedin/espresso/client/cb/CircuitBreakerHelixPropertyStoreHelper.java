/*
 * Builds a ZooKeeper-backed Helix property store rooted at a per-cluster, per-group path, and
 * reads and writes the one record that holds a circuit breaker's tripped flag. That record lives
 * at CB_PROPERTY relative to the store root. Its id is also CB_PROPERTY, and the flag is kept as
 * the text of its CB_FIELD simple field.
 */
package com.linkedin.espresso.client.cb;

import com.google.common.collect.Lists;
import com.linkedin.helix.AccessOption;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.store.HelixPropertyStore;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

import java.util.List;

public class CircuitBreakerHelixPropertyStoreHelper
{

  public static final String CB_PROPERTY = "/breaker_tripped";
  public static final String CB_FIELD = "trip";
  public static final String DEFAULT_PROPERTY_STORE = "PROPERTYSTORE";

  public static HelixPropertyStore<ZNRecord> getPropertyStore(String zkAddress, String clusterName, String groupName)
  {
    // For cluster "c" and group "g" the root is "/c/PROPERTYSTORE/g", and that root is also the
    // only subscribed path.
    String root = String.format("/%s/%s/%s", clusterName, DEFAULT_PROPERTY_STORE, groupName);
    List<String> subscribedPaths = Lists.newArrayList(root);
    ZkHelixPropertyStore<ZNRecord> helixPropStore =
        new ZkHelixPropertyStore<ZNRecord>(zkAddress, new ZNRecordSerializer(), root, subscribedPaths);
    return helixPropStore;
  }

  /**
   * Overwrites the flag only when a record already exists; when get returns null it writes nothing
   * and returns false.
   */
  public static boolean changeValueIfExistsInPropertyStore(HelixPropertyStore<ZNRecord> propertyStore, boolean isTripped)
  {
    ZNRecord record = propertyStore.get(CB_PROPERTY, null, 0);
    if (null == record)
    {
      return false;
    }
    else
    {
      ZNRecord newRecord = createTrippedRecord(isTripped);
      propertyStore.set(CB_PROPERTY, newRecord, AccessOption.PERSISTENT);
      return true;
    }
  }

  public static ZNRecord createTrippedRecord(boolean isTripped)
  {
    ZNRecord znRecord = new ZNRecord(CB_PROPERTY);
    znRecord.setSimpleField(CB_FIELD, Boolean.toString(isTripped));
    return znRecord;
  }


}
