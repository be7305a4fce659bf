/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.participant;

import com.linkedin.helix.participant.statemachine.StateModel;
import com.linkedin.helix.participant.statemachine.StateModelFactory;

/**
 * Runs the state transitions a participant is asked for on the state models of the registered factories.
 */
public interface StateMachineEngine
{
  boolean registerStateModelFactory(String stateModelDef, StateModelFactory<? extends StateModel> factory);
}
