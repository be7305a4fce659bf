// Stand-in for LinkedIn's com.linkedin.util.factory.Factory (LinkedIn's dependency-injection framework, a host
// facility not served by any registry). A plain shell: beans are made on demand by instantiating their factory.
package com.linkedin.util.factory;

import com.linkedin.util.factory.cfg.ConfigView;
import com.linkedin.util.factory.cfg.Scope;
import com.linkedin.util.factory.lifecycle.StartupAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Makes a bean of type T from configuration and overrides O.
 */
public abstract class Factory<T, O>
{
  private Properties _properties = new Properties();
  private final List<StartupAware> _startupAware = new ArrayList<StartupAware>();

  protected abstract T createInstance(ConfigView view, O overrides);

  /**
   * Makes the bean from the given configuration, then tells the startup-aware parties registered while making it.
   */
  public T create(ConfigView view, O overrides)
  {
    _properties = view.getProperties();
    T bean = createInstance(view, overrides);
    for (StartupAware aware : _startupAware)
    {
      aware.notifyStartup();
    }
    return bean;
  }

  protected <B> B getBean(Class<? extends Factory<B, ?>> factoryClass)
  {
    return getBean(factoryClass, Scope.ROOT);
  }

  protected <B> B getBean(Class<? extends Factory<B, ?>> factoryClass, Scope scope)
  {
    Factory<B, ?> factory;
    try
    {
      factory = factoryClass.newInstance();
    }
    catch (ReflectiveOperationException e)
    {
      throw new IllegalStateException("Cannot make factory " + factoryClass.getName(), e);
    }
    return factory.create(new ConfigView(_properties, scope), null);
  }

  protected void registerLifeCycleAware(StartupAware startupAware)
  {
    _startupAware.add(startupAware);
  }
}
