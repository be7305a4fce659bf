/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.participant;

import com.linkedin.helix.NotificationContext;

/**
 * Code run by a HelixCustomCodeRunner on the one instance that leads.
 */
public interface CustomCodeCallbackHandler
{
  void onCallback(NotificationContext context);
}
