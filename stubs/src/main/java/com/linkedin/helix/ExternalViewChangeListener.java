/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

import com.linkedin.helix.model.ExternalView;

import java.util.List;

public interface ExternalViewChangeListener
{
  void onExternalViewChange(List<ExternalView> externalViewList, NotificationContext changeContext);
}
