/*
 * Declares cluster-level administration for a storage node: adding a database from its schema,
 * dropping one by name, checking one partition's consistency on an instance, and announcing node
 * startup to Helix.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.schema.api.DBSchema;

public interface ClusterAdministrator {

	public void addDatabase(DBSchema dbSchema);

  public void dropDatabase(String dbName);

  public void checkConsistency(String instanceName, Integer partitionId, EspressoSCN maxWaitSCN, int timeoutMs, int maxConcurrent) throws Exception;

  public void notifyHelixStorageNodeStartup() throws Exception;
}
