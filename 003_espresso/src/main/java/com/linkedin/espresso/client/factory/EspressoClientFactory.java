package com.linkedin.espresso.client.factory;

import com.linkedin.container.ic.api.ICFinder;
import com.linkedin.container.ic.factory.IcFinderFactory;
import com.linkedin.d2.balancer.D2Client;
import com.linkedin.d2.client.factory.D2DefaultClientFactory;
import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.client.r2d2impl.R2D2EspressoClient;
import com.linkedin.r2.client.factory.TransportClientFactoryFactory;
import com.linkedin.r2.transport.common.Client;
import com.linkedin.r2.transport.common.TransportClientFactory;
import com.linkedin.util.factory.Factory;
import com.linkedin.util.factory.annotations.Config;
import com.linkedin.util.factory.annotations.Import;
import com.linkedin.util.factory.annotations.Imports;
import com.linkedin.util.factory.annotations.Required;
import com.linkedin.util.factory.cfg.ConfigView;

/**
 * The second type parameter, Overrides, lets a caller supply objects directly instead of having
 * them built from configuration.
 */
public class EspressoClientFactory extends Factory<EspressoClient, EspressoClientFactory.Overrides>
{
  private static final String TRANSPORT_PREFIX = "transport";

  public static class Overrides
  {
    /**
     * Used only when uriPrefix is a d2 URI; any other prefix ignores it.
     */
    public D2Client d2Client;
  }

  @Config
  private static class EspressoClientConfig
  {
    @Required
    String uriPrefix;
  }

  @Override
  @Imports(
      { @Import(clazz = D2DefaultClientFactory.class),
          @Import(clazz = IcFinderFactory.class),
          @Import(clazz = TransportClientFactoryFactory.class, prefix = TRANSPORT_PREFIX)
      })
  protected EspressoClient createInstance(ConfigView configView, Overrides context)
  {
    EspressoClientConfig config = configView.fill(EspressoClientConfig.class);

    final R2D2EspressoClient.Config espressoConfig = new R2D2EspressoClient.Config();
    espressoConfig.setUriPrefix(config.uriPrefix);

    if (config.uriPrefix.startsWith("d2://"))
    {
      if (context.d2Client == null)
      {
        // No D2 client was supplied, so the default factory's bean is cast to the r2 Client type
        // and used.
        espressoConfig.setD2Client((Client) getBean(D2DefaultClientFactory.class));
      }
      else
      {
        espressoConfig.setD2Client(context.d2Client);
      }
    }
    else
    {
      final TransportClientFactory transportClientFactory = getBean(TransportClientFactoryFactory.class,
          configView.getScope().child(TRANSPORT_PREFIX));
      espressoConfig.setTransportClientFactory(transportClientFactory);
    }

    final ICFinder icFinder = getBean(IcFinderFactory.class);
    espressoConfig.setIcFinder(icFinder);

    return new R2D2EspressoClient(espressoConfig);
  }
}
