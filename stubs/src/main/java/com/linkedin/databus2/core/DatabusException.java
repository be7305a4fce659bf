/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus2.core;

/** An error of Databus. */
public class DatabusException extends Exception
{
  private static final long serialVersionUID = 1L;

  public DatabusException(String message)
  {
    super(message);
  }

  public DatabusException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
