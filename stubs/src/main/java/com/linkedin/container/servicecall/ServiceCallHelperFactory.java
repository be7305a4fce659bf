// Stand-in for LinkedIn's com.linkedin.container.servicecall.ServiceCallHelperFactory (container host facility, not
// served by any registry).
package com.linkedin.container.servicecall;

import com.linkedin.util.factory.Factory;
import com.linkedin.util.factory.cfg.ConfigView;

/**
 * Makes a ServiceCallHelper.
 */
public class ServiceCallHelperFactory extends Factory<ServiceCallHelper, Void>
{
  @Override
  protected ServiceCallHelper createInstance(ConfigView view, Void overrides)
  {
    return new ServiceCallHelper();
  }
}
