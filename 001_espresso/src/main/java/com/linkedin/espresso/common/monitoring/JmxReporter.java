/*
 * Builds a JMX object name from the domain, the collector's name and its context tags.
 * reportCollector registers the collector under that name, first removing any MBean already there.
 * unreportCollector removes it only if it is present. Every failure in either method is logged and
 * never thrown to the caller. A name part is quoted only when it holds characters that JMX treats
 * as special.
 */
package com.linkedin.espresso.common.monitoring;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Registers the collectors it is handed as MBeans of the platform MBean server, named
 * "domain:type=collectorName[,tag=value...]", and unregisters them when they are withdrawn. Collectors must be
 * standard MBeans (class X implementing XMBean).
 */
public class JmxReporter<T extends DataCollector> extends AbstractReporter<T>
{
  private static final Logger _log = Logger.getLogger(JmxReporter.class);

  private final String _domain;
  /**
   * The platform server is one per JVM, so any other code in the process using the same name would
   * clash with these MBeans.
   */
  private final MBeanServer _mbeanServer = ManagementFactory.getPlatformMBeanServer();

  public JmxReporter(String domain)
  {
    _domain = domain;
  }

  @Override
  public void reportCollector(CollectorContextTags tags, T collector)
  {
    try
    {
      ObjectName name = getObjectName(tags, collector);
      // Removing the old MBean first means reporting the same collector and tags twice replaces
      // the registration instead of failing because the instance already exists.
      if (_mbeanServer.isRegistered(name))
      {
        _mbeanServer.unregisterMBean(name);
      }
      _mbeanServer.registerMBean(collector, name);
      _log.info("Registered MBean " + name);
    }
    catch (Exception e)
    {
      _log.error("Cannot register MBean of " + collector.getCollectorName() + " [" + tags + "] in " + _domain, e);
    }
  }

  @Override
  public void unreportCollector(CollectorContextTags tags, T collector)
  {
    try
    {
      ObjectName name = getObjectName(tags, collector);
      if (_mbeanServer.isRegistered(name))
      {
        _mbeanServer.unregisterMBean(name);
        _log.info("Unregistered MBean " + name);
      }
    }
    catch (Exception e)
    {
      _log.warn("Cannot unregister MBean of " + collector.getCollectorName() + " [" + tags + "] in " + _domain, e);
    }
  }

  /**
   * @return the name under which the collector with these tags is registered
   */
  public ObjectName getObjectName(CollectorContextTags tags, T collector) throws Exception
  {
    // Example: domain "espresso", collector "Foo" and tag DBName=MyDB give
    // "espresso:type=Foo,DBName=MyDB". Tags are appended in the map's iteration order, which
    // ObjectName equality ignores.
    StringBuilder name = new StringBuilder(_domain).append(":type=").append(quote(collector.getCollectorName()));
    for (Map.Entry<String, String> tag : tags.getTags().entrySet())
    {
      name.append(',').append(tag.getKey()).append('=').append(quote(tag.getValue()));
    }
    return new ObjectName(name.toString());
  }

  private static String quote(String value)
  {
    // A value holding a comma, '=', ':', a double quote, '*', '?' or a newline is quoted. For
    // example, a,b becomes "a,b" with quotes; MyDB is left as it is.
    return value.matches("[^,=:\"*?\\n]*") ? value : ObjectName.quote(value);
  }
}
