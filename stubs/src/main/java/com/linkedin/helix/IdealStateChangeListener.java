/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

import com.linkedin.helix.model.IdealState;

import java.util.List;

public interface IdealStateChangeListener
{
  void onIdealStateChange(List<IdealState> idealState, NotificationContext changeContext);
}
