/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

/** How long to look for the relays' SCNs, and how often to retry. */
public class FetchMaxSCNRequest
{
  private final long _timeoutMs;
  private final int _retries;

  public FetchMaxSCNRequest(long timeoutMs, int retries)
  {
    _timeoutMs = timeoutMs;
    _retries = retries;
  }

  public long getTimeoutMs()
  {
    return _timeoutMs;
  }

  public int getRetries()
  {
    return _retries;
  }
}
