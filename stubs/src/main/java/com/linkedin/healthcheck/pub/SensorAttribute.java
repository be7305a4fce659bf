// Stand-in for LinkedIn's com.linkedin.healthcheck.pub.SensorAttribute (health-check/ingraphs monitoring host, not
// served by any registry).
package com.linkedin.healthcheck.pub;

import com.linkedin.healthcheck.pub.sensor.AbstractSensor;

import java.util.Set;

/**
 * One value read from a sensor.
 */
public class SensorAttribute
{
  private final AbstractSensor _sensor;
  private final String _name;
  private final Object _value;
  private final Object _type;
  private final Object _metricType;
  private final Set<String> _tags;

  public SensorAttribute(AbstractSensor sensor, String name, Object value, Object type, Object metricType,
                         Set<String> tags)
  {
    _sensor = sensor;
    _name = name;
    _value = value;
    _type = type;
    _metricType = metricType;
    _tags = tags;
  }

  public AbstractSensor getSensor()
  {
    return _sensor;
  }

  public String getName()
  {
    return _name;
  }

  public Object getValue()
  {
    return _value;
  }

  public Object getType()
  {
    return _type;
  }

  public Object getMetricType()
  {
    return _metricType;
  }

  public Set<String> getTags()
  {
    return _tags;
  }

  @Override
  public String toString()
  {
    return _name + "=" + _value;
  }
}
