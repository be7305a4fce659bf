// Stand-in for LinkedIn's com.linkedin.healthcheck.pub.spring.SensorRegistry (health-check/ingraphs monitoring host,
// not served by any registry). Sensors are only kept, nothing polls them.
package com.linkedin.healthcheck.pub.spring;

import com.linkedin.healthcheck.pub.sensor.AbstractSensor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sensors known to the monitoring host, by description.
 */
public class SensorRegistry
{
  private final Map<String, AbstractSensor> _sensors = new ConcurrentHashMap<String, AbstractSensor>();

  public void registerSensor(String description, AbstractSensor sensor)
  {
    _sensors.put(description, sensor);
  }

  public Map<String, AbstractSensor> getSensors()
  {
    return _sensors;
  }
}
