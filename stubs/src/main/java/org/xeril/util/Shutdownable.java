// Stand-in for LinkedIn's org.xeril.util.Shutdownable (xeril util library, not served by any registry).
package org.xeril.util;

/**
 * Something that is shut down once and can be waited on until it is down.
 */
public interface Shutdownable
{
  void shutdown();

  /**
   * Starts the shutdown without waiting for it; by default the same as {@link #shutdown()}.
   */
  default void shutdownAsynchronously() throws InterruptedException
  {
    shutdown();
  }

  void waitForShutdown() throws InterruptedException, IllegalStateException;

  void waitForShutdown(long timeout) throws InterruptedException, IllegalStateException, TimeOutException;
}
