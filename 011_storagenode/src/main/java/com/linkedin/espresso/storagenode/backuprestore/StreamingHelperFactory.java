/*
 * Chooses the StreamingHelper implementation from cluster mode and node configuration. STATIC mode
 * gets the local-disk SingleNodeStreamer. Otherwise NFSStreamer is used when NFS backups are
 * enabled, and EspressoClusterStreamer with the cluster manager and ZooKeeper address in the
 * remaining case. Each choice receives the node's configured compression thread count.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.backuprestore.BackupPathResolver;
import com.linkedin.espresso.container.impl.EspressoServerContainer;
import com.linkedin.espresso.storagenode.StorageNode;
import com.linkedin.espresso.storagenode.cluster.ClusterManagerAdmin;
import com.linkedin.espresso.storagenode.cluster.ClusterStateCoordinator;

public class StreamingHelperFactory {

  public static StreamingHelper getStreamingHelper(StorageNode.StaticConfig nodeCfg,
                                                   EspressoServerContainer.StaticConfig containerCfg,
                                                   ClusterStateCoordinator clusterView,
                                                   BackupPathResolver resolver) throws StreamingException {
    int numThreads = nodeCfg.getNumCompressionThreads();
    // The mode check comes before the NFS flag, so STATIC mode writes to local disk even when NFS
    // backups are enabled.
    if (clusterView.getMode() == ClusterManagerAdmin.Mode.STATIC) {
      return new SingleNodeStreamer(resolver, nodeCfg.getNumCompressionThreads());
    } else if (nodeCfg.getNfsBackups()) {
      return new NFSStreamer(nodeCfg.getNfsConfig(), resolver.getBackupType(), numThreads);
    } else {
      return new EspressoClusterStreamer(resolver, clusterView.getClusterManager(), numThreads,
              nodeCfg.getClusterManagerAdmin().getZkAddress());
    }
  }
}
