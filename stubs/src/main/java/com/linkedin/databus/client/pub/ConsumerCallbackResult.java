/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

/** What a consumer's callback answers. */
public enum ConsumerCallbackResult
{
  SUCCESS,
  CHECKPOINT,
  ERROR,
  ERROR_FATAL
}
