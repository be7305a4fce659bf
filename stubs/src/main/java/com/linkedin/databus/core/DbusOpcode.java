/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core;

/** What a change event does to its key. */
public enum DbusOpcode
{
  UPSERT,
  DELETE
}
