/*
 * Turns the collector's public no-argument getters with numeric return types into sensor
 * attributes, looking them up by reflection on every call. An attribute's name is the getter's
 * name without "get", and its value is read by invoking the getter at that moment.
 * MBeanSensorHelper decides its metric type. Every attribute and the sensor carry the single tag
 * "ingraphs".
 */
package com.linkedin.espresso.common.sensor;

import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.healthcheck.pub.sensor.AbstractSensor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Exposes the numeric getters of a collector (getXyz() gives attribute Xyz) as sensor attributes, in the manner of
 * {@link GenericJmxSensor}.
 */
public class GenericSensor<T extends DataCollector> extends AbstractSensor
{
  private static final Logger LOG = Logger.getLogger(GenericSensor.class);
  private static final Set<String> TAGS = Collections.singleton("ingraphs");

  private final T _collector;

  public GenericSensor(String name, String type, T collector)
  {
    // The sensor's name is the given name prefixed with "Sensor.".
    super("Sensor." + name, type, TAGS, new HashMap<String, Set<String>>());
    _collector = collector;
  }

  public long getLastResetTime()
  {
    // Values are read live and nothing accumulates, so there is no reset point: this returns the
    // current time on every call, and reset does nothing.
    return System.currentTimeMillis();
  }

  public void reset()
  {
  }

  public SensorAttribute getAttribute(String attrib)
  {
    try
    {
      // getMethod finds only public methods, inherited ones included, and the match is
      // case-sensitive: attrib "ReadCount" looks up getReadCount.
      Method getter = _collector.getClass().getMethod("get" + attrib);
      return isAttribute(getter) ? toAttribute(getter) : null;
    }
    catch (NoSuchMethodException e)
    {
      return null;
    }
  }

  public SensorAttribute[] getAttributes()
  {
    List<SensorAttribute> attributes = new ArrayList<SensorAttribute>();
    // getMethods also returns methods inherited from Object, but getClass returns a Class, which
    // is not numeric, so it is filtered out.
    for (Method getter : _collector.getClass().getMethods())
    {
      if (isAttribute(getter))
      {
        SensorAttribute attribute = toAttribute(getter);
        // toAttribute returns null when invoking the getter throws, so a failing getter is left
        // out rather than failing the whole array.
        if (attribute != null)
        {
          attributes.add(attribute);
        }
      }
    }
    return attributes.toArray(new SensorAttribute[attributes.size()]);
  }

  public Set<String> getAttributeTags(String s)
  {
    // A fresh copy, so callers may change the returned set without touching the shared tag set.
    return new HashSet<String>(TAGS);
  }

  private static boolean isAttribute(Method method)
  {
    return method.getName().startsWith("get") && method.getParameterTypes().length == 0
        && MBeanSensorHelper.isNumeric(method.getReturnType().getName());
  }

  private SensorAttribute toAttribute(Method getter)
  {
    // Strips "get": getReadCount gives ReadCount, which is a Counter because it ends in "count".
    String name = getter.getName().substring(3);
    try
    {
      return new SensorAttribute(this, name, getter.invoke(_collector), getter.getReturnType().getName(),
                                 MBeanSensorHelper.metricTypeOf(name), TAGS);
    }
    catch (Exception e)
    {
      LOG.warn("Cannot read " + name + " of " + _collector.getCollectorName(), e);
      return null;
    }
  }
}
