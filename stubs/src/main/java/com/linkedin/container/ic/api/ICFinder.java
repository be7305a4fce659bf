// Stand-in for LinkedIn's com.linkedin.container.ic.api.ICFinder (container host facility, not served by any
// registry).
package com.linkedin.container.ic.api;

/**
 * Finds the invocation context of the current thread.
 */
public interface ICFinder
{
  /** @return the current thread's IC, made empty if it has none */
  IC findCurrent();

  /** Drops the current thread's IC. */
  void removeCurrent();
}
