// Stand-in for LinkedIn's com.linkedin.d2.client.factory.D2DefaultClientFactory (D2 service discovery): makes a
// D2Client over an HTTP transport client; see D2Client for how services are found.
package com.linkedin.d2.client.factory;

import com.linkedin.d2.balancer.D2Client;
import com.linkedin.r2.transport.common.bridge.client.TransportClientAdapter;
import com.linkedin.r2.transport.http.client.HttpClientFactory;
import com.linkedin.util.factory.Factory;
import com.linkedin.util.factory.cfg.ConfigView;

import java.util.Collections;

public class D2DefaultClientFactory extends Factory<D2Client, Object>
{
  @Override
  protected D2Client createInstance(ConfigView configView, Object overrides)
  {
    return new D2Client(new TransportClientAdapter(
        new HttpClientFactory().getClient(Collections.<String, Object>emptyMap())));
  }
}
