// Stand-in for LinkedIn's com.linkedin.container.ic.factory.IcFinderFactory (container host facility, not served by
// any registry).
package com.linkedin.container.ic.factory;

import com.linkedin.container.ic.api.ICFinder;
import com.linkedin.container.ic.impl.StaticICFinder;
import com.linkedin.util.factory.Factory;
import com.linkedin.util.factory.cfg.ConfigView;

/**
 * Makes the thread-local ICFinder.
 */
public class IcFinderFactory extends Factory<ICFinder, Void>
{
  @Override
  protected ICFinder createInstance(ConfigView view, Void overrides)
  {
    return new StaticICFinder();
  }
}
