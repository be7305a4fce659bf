/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

/** How long a flush may wait. */
public class FlushRequest
{
  private final long _timeoutMs;

  public FlushRequest(long timeoutMs)
  {
    _timeoutMs = timeoutMs;
  }

  public long getTimeoutMs()
  {
    return _timeoutMs;
  }
}
