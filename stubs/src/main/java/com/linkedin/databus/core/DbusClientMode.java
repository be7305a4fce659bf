/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core;

/** How a client consumes: from the relays' buffers, or from a bootstrap snapshot. */
public enum DbusClientMode
{
  ONLINE_CONSUMPTION,
  BOOTSTRAP_SNAPSHOT,
  BOOTSTRAP_CATCHUP
}
