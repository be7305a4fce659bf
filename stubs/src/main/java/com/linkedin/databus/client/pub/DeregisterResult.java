/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

/** The outcome of a deregistration. */
public class DeregisterResult
{
  private final Exception _exception;

  public DeregisterResult(Exception exception)
  {
    _exception = exception;
  }

  public boolean isSuccess()
  {
    return _exception == null;
  }

  public Exception getException()
  {
    return _exception;
  }
}
