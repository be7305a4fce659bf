// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store;

/** Hears about changes below a subscribed path (paths as the subscriber's store names them). */
public interface HelixPropertyListener
{
  void onDataChange(String path);

  void onDataCreate(String path);

  void onDataDelete(String path);
}
