/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

/** An error of the client. */
public class DatabusClientException extends Exception
{
  private static final long serialVersionUID = 1L;

  public DatabusClientException(String message)
  {
    super(message);
  }

  public DatabusClientException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
