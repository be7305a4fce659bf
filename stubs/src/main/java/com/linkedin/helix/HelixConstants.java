/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

public interface HelixConstants
{
  /**
   * The kinds of cluster changes a listener can be told about.
   */
  enum ChangeType
  {
    IDEAL_STATE,
    CONFIG,
    LIVE_INSTANCE,
    CURRENT_STATE,
    MESSAGE,
    EXTERNAL_VIEW,
    CONTROLLER
  }
}
