/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix;

/**
 * Called by a manager before it joins the cluster; a RuntimeException thrown here aborts connect().
 */
public interface PreConnectCallback
{
  void onPreConnect();
}
