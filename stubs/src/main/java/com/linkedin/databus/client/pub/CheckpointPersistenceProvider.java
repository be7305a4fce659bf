/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

import com.linkedin.databus.core.Checkpoint;
import com.linkedin.databus.core.data_model.DatabusSubscription;
import java.io.IOException;
import java.util.List;

/** Keeps the checkpoints of registrations. */
public interface CheckpointPersistenceProvider
{
  void storeCheckpointV3(List<DatabusSubscription> subscriptions, Checkpoint checkpoint, RegistrationId regId)
      throws IOException;

  Checkpoint loadCheckpointV3(List<DatabusSubscription> subscriptions, RegistrationId regId);
}
