/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core.data_model;

/** A physical source of events (a database server); callers subscribe to any. */
public class PhysicalSource
{
  public static final PhysicalSource ANY_PHISYCAL_SOURCE = new PhysicalSource("*");

  private final String _uri;

  public PhysicalSource(String uri)
  {
    _uri = uri;
  }

  @Override
  public String toString()
  {
    return _uri;
  }
}
