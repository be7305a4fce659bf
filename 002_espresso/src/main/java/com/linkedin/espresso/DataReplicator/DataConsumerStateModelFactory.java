/*
 * Helix factory that gives each state unit a new DataConsumerStateModel, all sharing the single
 * replicator and Helix manager passed in here; the state unit key is not used when the model is
 * built.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.helix.HelixManager;
import com.linkedin.helix.participant.statemachine.StateModel;
import com.linkedin.helix.participant.statemachine.StateModelFactory;

public class DataConsumerStateModelFactory extends StateModelFactory<StateModel>
{
  final EspressoDataReplicator _dataReplicator;
  final HelixManager _helixManager;

  public DataConsumerStateModelFactory(EspressoDataReplicator dataReplicator,
                                       HelixManager helixManager)
  {
    _dataReplicator = dataReplicator;
    _helixManager = helixManager;
  }

  public StateModel createNewStateModel(String stateUnitKey)
  {
    return new DataConsumerStateModel(_dataReplicator,_helixManager);
  }
}
