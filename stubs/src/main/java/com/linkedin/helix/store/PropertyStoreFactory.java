// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store;

import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.store.zk.ZKPropertyStore;

/** Makes property stores. */
public class PropertyStoreFactory
{
  /** a {@link ZKPropertyStore} below root (a missing leading "/" is added), on its own client */
  public static <T> PropertyStore<T> getZKPropertyStore(String zkAddress, PropertySerializer<T> serializer,
                                                        String root)
  {
    return new ZKPropertyStore<T>(new ZkClient(zkAddress), serializer, root);
  }
}
