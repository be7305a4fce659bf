// Stand-in for LinkedIn's com.linkedin.r2.client.factory.TransportClientFactoryFactory (r2 transport): makes the
// HTTP TransportClientFactory.
package com.linkedin.r2.client.factory;

import com.linkedin.r2.transport.common.TransportClientFactory;
import com.linkedin.r2.transport.http.client.HttpClientFactory;
import com.linkedin.util.factory.Factory;
import com.linkedin.util.factory.cfg.ConfigView;

public class TransportClientFactoryFactory extends Factory<TransportClientFactory, Object>
{
  @Override
  protected TransportClientFactory createInstance(ConfigView configView, Object overrides)
  {
    return new HttpClientFactory();
  }
}
