/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.participant.statemachine;

import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.model.Message;

import org.apache.log4j.Logger;

/**
 * The state of one partition on a participant. Subclasses mark their transition methods with
 * {@link Transition}; the StateMachineEngine calls them with (Message, NotificationContext).
 * Every partition starts OFFLINE.
 */
public abstract class StateModel
{
  private static final Logger LOG = Logger.getLogger(StateModel.class);

  public static final String DEFAULT_INITIAL_STATE = "OFFLINE";

  protected volatile String _currentState = DEFAULT_INITIAL_STATE;

  public String getCurrentState()
  {
    return _currentState;
  }

  public void updateState(String newState)
  {
    _currentState = newState;
  }

  /**
   * Called after a transition method threw; the partition is then in ERROR.
   */
  public void rollbackOnError(Message message, NotificationContext context, StateTransitionError error)
  {
    LOG.error("Default rollback method invoked on error", error.getException());
  }

  /**
   * Called when the participant leaves the cluster (disconnect or lost session); the partition is then OFFLINE.
   */
  public void reset()
  {
    LOG.warn("Default reset method invoked. the participant left the cluster or lost its session");
  }
}
