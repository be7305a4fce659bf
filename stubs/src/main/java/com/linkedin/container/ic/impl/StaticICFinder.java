// Stand-in for LinkedIn's com.linkedin.container.ic.impl.StaticICFinder (container host facility, not served by any
// registry).
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.IC;
import com.linkedin.container.ic.api.ICFinder;

/**
 * Keeps one InternalIC per thread, shared by every StaticICFinder.
 */
public class StaticICFinder implements ICFinder
{
  private static final ThreadLocal<InternalIC> CURRENT = new ThreadLocal<InternalIC>();

  @Override
  public IC findCurrent()
  {
    InternalIC ic = CURRENT.get();
    if (ic == null)
    {
      ic = new InternalIC();
      CURRENT.set(ic);
    }
    return ic;
  }

  @Override
  public void removeCurrent()
  {
    CURRENT.remove();
  }
}
