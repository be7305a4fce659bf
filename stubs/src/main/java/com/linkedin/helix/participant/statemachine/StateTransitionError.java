/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.participant.statemachine;

/**
 * What went wrong in a transition, handed to StateModel.rollbackOnError.
 */
public class StateTransitionError
{
  private final Exception _exception;

  public StateTransitionError(Exception exception)
  {
    _exception = exception;
  }

  public Exception getException()
  {
    return _exception;
  }
}
