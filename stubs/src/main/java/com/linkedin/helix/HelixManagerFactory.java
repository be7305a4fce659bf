/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

import com.linkedin.helix.manager.file.DynamicFileHelixManager;
import com.linkedin.helix.manager.zk.ZKHelixManager;
import com.linkedin.helix.store.file.FilePropertyStore;

/**
 * Makes the managers through which processes join a cluster.
 */
public final class HelixManagerFactory
{
  private HelixManagerFactory()
  {
  }

  /**
   * @param instanceName may be null for a SPECTATOR
   */
  public static HelixManager getZKHelixManager(String clusterName, String instanceName, InstanceType type,
                                               String zkAddress) throws Exception
  {
    return new ZKHelixManager(clusterName, instanceName, type, zkAddress);
  }

  public static HelixManager getDynamicFileHelixManager(String clusterName, String instanceName, InstanceType type,
                                                        FilePropertyStore<ZNRecord> store)
  {
    return new DynamicFileHelixManager(clusterName, instanceName, type, store);
  }
}
