/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

import com.linkedin.helix.model.LiveInstance;

import java.util.List;

public interface LiveInstanceChangeListener
{
  void onLiveInstanceChange(List<LiveInstance> liveInstances, NotificationContext changeContext);
}
