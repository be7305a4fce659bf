/*
 * Builds one EspressoStorageStateModel per state-unit key, each sharing this factory's coordinator
 * and replication flag. getStateModelForPartition rebuilds the key from a database name and
 * partition number and looks the model up through the base class, so lookups match only if they
 * use the same key format as the keys the models were created with.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.participant.statemachine.StateModel;
import com.linkedin.helix.participant.statemachine.StateModelFactory;

import org.apache.log4j.Logger;

public class EspressoStorageStateModelFactory extends StateModelFactory<StateModel>
{
  private static Logger LOG = Logger.getLogger(EspressoStorageStateModelFactory.class);
  private final ClusterStateCoordinator _clusterStateCoordinator;
  private final boolean _replicationMaster;

  public EspressoStorageStateModelFactory(ClusterStateCoordinator clusterStateCoordinator, boolean replicationMaster)
  {
    _clusterStateCoordinator = clusterStateCoordinator;
    _replicationMaster = replicationMaster;
  }

  public ClusterStateCoordinator getClusterStateCoordinator()
  {
    return _clusterStateCoordinator;
  }

  public StateModel getStateModelForPartition(String dbName, int partition)
  {
    return getStateModel(createStateUnit(dbName, partition));
  }

  private String createStateUnit(String dbName, int partition)
  {
    // For example, database "db" and partition 3 give the key "db_3".
    return dbName + "_" + String.valueOf(partition);
  }

  @Override
  public StateModel createNewStateModel(String stateUnitKey)
  {
    LOG.info("EspressoStorageStateModelFactory.createNewStateModel(): "+ stateUnitKey);
    return new EspressoStorageStateModel(stateUnitKey, _clusterStateCoordinator, _replicationMaster);
  }

}
