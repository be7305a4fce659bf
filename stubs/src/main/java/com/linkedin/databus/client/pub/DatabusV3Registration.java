/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

/** A consumer registered for some subscriptions. */
public interface DatabusV3Registration
{
  void start() throws DatabusClientException;

  CheckpointPersistenceProvider getCheckpoint();

  RegistrationId getId();

  /** The lowest and highest SCN that the relays have for the subscriptions. */
  RelayFindMaxSCNResult fetchMaxSCN(FetchMaxSCNRequest request) throws InterruptedException;

  /** Waits until the consumer has seen the SCN found by fetchMaxSCN. */
  RelayFlushMaxSCNResult flush(RelayFindMaxSCNResult fetchSCNResult, FlushRequest flushRequest)
      throws InterruptedException;

  DeregisterResult deregister();
}
