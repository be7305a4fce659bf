/*
 * Presents the attributes of one MBean on the platform MBean server as health-check sensor
 * attributes. The constructor reads the bean's attributes into a name-to-value map through
 * MBeanSensorHelper. getAttribute refreshes one entry before wrapping it, and getAttributes
 * refreshes the whole map and then wraps every entry. Every attribute carries the same static tag
 * set.
 */
package com.linkedin.espresso.common.sensor;

import com.linkedin.healthcheck.pub.SensorAttribute;
import com.linkedin.healthcheck.pub.sensor.AbstractSensor;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class GenericJmxSensor extends AbstractSensor
{
  public static final Logger LOG = Logger.getLogger(GenericJmxSensor.class);

  private final ObjectName _beanName;
  private final Map<String, MBeanSensorHelper.SensorValue> _sensorAttributeMap;
  /**
   * These are static, so all instances share them. Each constructor adds "ingraphs" to the same
   * set, and because it is a set, the tag appears only once.
   */
  private static Set<String> _tags = (Set<String>) new HashSet<String>();
  private static HashMap<String, Set<String>> _map = new HashMap<String, Set<String>>();
  /**
   * Instance field initializers run after super() returns and before the rest of the constructor
   * body, so this is set before the helper call below uses it.
   */
  MBeanServerConnection _mbeanServer = ManagementFactory.getPlatformMBeanServer();

  public GenericJmxSensor(String name, String type, ObjectName beanName)
  {
    super("Sensor." + name, type, _tags,  _map);
    _tags.add("ingraphs");
    _beanName = beanName;
    _sensorAttributeMap = MBeanSensorHelper.buildSensorValueMapFromJMX(
                                                        _mbeanServer,
                                                        beanName);


  }

  public long getLastResetTime()
  {
    // Returns the current time on every call. reset below does nothing.
    return System.currentTimeMillis();
  }

  public void reset()
  {
  }

  public SensorAttribute getAttribute(String attrib)
  {

    // Unknown names return null without querying the server. Known names are re-read from the bean
    // first, so the value is current.
    if (_sensorAttributeMap.containsKey(attrib))
    {
      MBeanSensorHelper.invokeAttribute(_mbeanServer, _beanName, attrib, _sensorAttributeMap);
      MBeanSensorHelper.SensorValue value = _sensorAttributeMap.get(attrib);
      return new SensorAttribute(this,
                          attrib,
                          value.get_value(),
                          value.get_type(),
                          value.get_metricType(),
                          _tags);
    }
    return null;
  }

  public SensorAttribute[] getAttributes()
  {

    MBeanSensorHelper.refreshSensorValueMapFromJMX(_mbeanServer,
                                                               _beanName,
                                                               _sensorAttributeMap);
    // The array is sized after the refresh, and the loop fills one slot per map key in key-set
    // order. Every attribute is also logged at info level on each call.
    SensorAttribute[] attribList = new SensorAttribute[_sensorAttributeMap.size()];
    int i = 0;
    for (String k : _sensorAttributeMap.keySet())
    {
      MBeanSensorHelper.SensorValue value = _sensorAttributeMap.get(k);
      LOG.info("getAttribute : " + k + " : " + value.get_value().toString());
      attribList[i++] = new SensorAttribute(this,
                                           k,
                                           value.get_value(),
                                           value.get_type(),
                                           value.get_metricType(),
                                           _tags);

    }

    return attribList;
  }


  public Set<String> getAttributeTags(String s)
  {
    // The same shared set is returned whatever attribute name is passed.
    return _tags;
  }
}
