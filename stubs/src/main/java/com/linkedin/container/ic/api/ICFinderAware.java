// Stand-in for LinkedIn's com.linkedin.container.ic.api.ICFinderAware (container host facility, not served by any
// registry).
package com.linkedin.container.ic.api;

/**
 * Something that is given an ICFinder.
 */
public interface ICFinderAware
{
  void setIcFinder(ICFinder icFinder);
}
