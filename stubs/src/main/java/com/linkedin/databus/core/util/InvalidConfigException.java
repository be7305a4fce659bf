/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core.util;

/** A configuration that cannot be built. */
public class InvalidConfigException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InvalidConfigException(String message)
  {
    super(message);
  }

  public InvalidConfigException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
