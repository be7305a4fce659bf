/*
 * A ClusterMessenger that builds its base with no messaging service or timeout and reports -1 from
 * every send without sending anything.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.messaging.AsyncCallback;

/**
 * ClusterMessenger that doesn't send messages.
 */
public class DummyClusterMessenger
        extends ClusterMessenger
{
  public DummyClusterMessenger()
  {
    // The null service is never reached, because sendMessage is overridden below.
    super(null, -1);
  }

  @Override
  public int sendMessage(Partition partition,
                         String messageType,
                         String msgSubType,
                         PartitionState state,
                         AsyncCallback callback)
  {
    // don't send any messages
    return -1;
  }
}
