package com.linkedin.espresso.common.api;

/**
 * Synchronous shutdown interface.
 */
public interface SyncShutdownable {
  /**
   * Returns only once shutdown has finished, not merely when it has been requested.
   */
  void shutdownSynchronously();
}
