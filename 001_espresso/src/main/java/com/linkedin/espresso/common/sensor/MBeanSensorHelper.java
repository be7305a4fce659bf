package com.linkedin.espresso.common.sensor;

import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Reads the numeric attributes of an MBean as sensor values. An attribute whose name ends in "Count" is a counter,
 * any other a gauge.
 */
public class MBeanSensorHelper
{
  private static final Logger LOG = Logger.getLogger(MBeanSensorHelper.class);

  public static final String COUNTER = "Counter";
  public static final String GAUGE = "Gauge";

  /**
   * The last value read of one attribute, with its Java type name and metric type.
   */
  public static class SensorValue
  {
    private Object _value;
    private final String _type;
    private final String _metricType;

    public SensorValue(Object value, String type, String metricType)
    {
      _value = value;
      _type = type;
      _metricType = metricType;
    }

    public Object get_value()
    {
      return _value;
    }

    public void set_value(Object value)
    {
      _value = value;
    }

    public String get_type()
    {
      return _type;
    }

    public String get_metricType()
    {
      return _metricType;
    }
  }

  private MBeanSensorHelper()
  {
  }

  /**
   * @return "Counter" for a name ending in "count" (any case), else "Gauge"
   */
  public static String metricTypeOf(String attributeName)
  {
    return attributeName.toLowerCase().endsWith("count") ? COUNTER : GAUGE;
  }

  /**
   * @return true for primitive and boxed number types
   */
  public static boolean isNumeric(String typeName)
  {
    return typeName.matches("int|long|double|float|short|byte|java\\.lang\\.(Integer|Long|Double|Float|Short|Byte)");
  }

  /**
   * @return the values of the bean's readable numeric attributes by name; empty if the bean cannot be read
   */
  public static Map<String, SensorValue> buildSensorValueMapFromJMX(MBeanServerConnection server, ObjectName beanName)
  {
    Map<String, SensorValue> values = new HashMap<String, SensorValue>();
    try
    {
      for (MBeanAttributeInfo info : server.getMBeanInfo(beanName).getAttributes())
      {
        if (info.isReadable() && isNumeric(info.getType()))
        {
          values.put(info.getName(), new SensorValue(server.getAttribute(beanName, info.getName()), info.getType(),
                                                     metricTypeOf(info.getName())));
        }
      }
    }
    catch (Exception e)
    {
      LOG.warn("Cannot read the attributes of " + beanName, e);
    }
    return values;
  }

  /**
   * Reads the attribute again into its entry of the map.
   */
  public static void invokeAttribute(MBeanServerConnection server, ObjectName beanName, String attribute,
                                     Map<String, SensorValue> values)
  {
    try
    {
      values.get(attribute).set_value(server.getAttribute(beanName, attribute));
    }
    catch (Exception e)
    {
      LOG.warn("Cannot read attribute " + attribute + " of " + beanName, e);
    }
  }

  /**
   * Reads every attribute of the map again.
   */
  public static void refreshSensorValueMapFromJMX(MBeanServerConnection server, ObjectName beanName,
                                                  Map<String, SensorValue> values)
  {
    for (String attribute : values.keySet())
    {
      invokeAttribute(server, beanName, attribute, values);
    }
  }
}
