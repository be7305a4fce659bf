/*
 * Helix custom-code callback that reruns the rebalancer each time the participant framework fires
 * it. It hands over the data accessor taken from the notification's manager, so each pass reads
 * current cluster state.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.participant.CustomCodeCallbackHandler;

public class EspressoRebalancerCallback implements CustomCodeCallbackHandler
{
  private final EspressoRebalancer _rebalancer;
  
  public  EspressoRebalancerCallback(EspressoRebalancer rebalancer)
  {
    _rebalancer = rebalancer;
  }
  
  @Override
  public void onCallback(NotificationContext context)
  {
    HelixManager manager = context.getManager();
    HelixDataAccessor dataAccessor = manager.getHelixDataAccessor();

    dataAccessor.getChildValues(dataAccessor.keyBuilder().liveInstances());

    _rebalancer.updateResourceIdealStates(dataAccessor);
  }

}
