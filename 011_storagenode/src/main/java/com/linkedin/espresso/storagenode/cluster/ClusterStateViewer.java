/*
 * Declares a read view of this node's partition states: per-partition state checks, partition ids
 * grouped by state or database, cluster and instance names, and a key generator. It also records
 * slave high-water marks, either singly or as a string-keyed map of SCNs, and tests whether a
 * partition's state is consistent within a timeout.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.keygenimpl.KeyGenerator;
import com.linkedin.espresso.storagenode.PartitionShutdownHandler;

import java.util.Map;
import java.util.Set;

public interface ClusterStateViewer extends PartitionShutdownHandler {

    public PartitionState getPartitionState(String db, int partId);

    public boolean isMasterForPartition(String dbName, int partId);

    public boolean isSlaveForPartition(String dbName, int partId);

    public boolean isOfflineForPartition(String dbName, int partId);

    public Set<Integer> getMasteredPartitions(String dbName);

    /**
     * Without a resource name, the result maps each string key to its partition ids in the given
     * state.
     */
    public Map<String, Set<Integer>> getPartitionsByState(
        PartitionState state);

    public Set<Integer> getPartitionsByState(String resourceName,
                                             PartitionState state);

    public Map<PartitionState, Set<Integer>> getAllStateForDatabase(String db);

    String getClusterName();

    String getInstanceName();

    KeyGenerator getKeyGenerator();

    public void recordSlaveHwm(Map<String, EspressoSCN> resourcePartitionEspressoSCNs)
        throws Exception;

    public void recordSlaveHwm(String resourceName, Partition partition, EspressoSCN scn)
        throws Exception;

    public boolean isStateConsistent(String dbName, Integer partitionId, EspressoSCN maxWaitSCN,
                                     int timeoutMs, int maxConcurrent);

    public boolean hasState(String resourcePartition);
}
