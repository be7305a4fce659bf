// Stand-in for LinkedIn's com.linkedin.healthcheck.pub.sensor.AbstractSensor (health-check/ingraphs monitoring host,
// not served by any registry).
package com.linkedin.healthcheck.pub.sensor;

import com.linkedin.healthcheck.pub.SensorAttribute;

import java.util.Map;
import java.util.Set;

/**
 * A named sensor whose attributes the monitoring host reads.
 */
public abstract class AbstractSensor
{
  private final String _name;
  private final String _type;
  private final Set<String> _tags;
  private final Map<String, Set<String>> _attributeTags;

  public AbstractSensor(String name, String type, Set<String> tags, Map<String, Set<String>> attributeTags)
  {
    _name = name;
    _type = type;
    _tags = tags;
    _attributeTags = attributeTags;
  }

  public String getName()
  {
    return _name;
  }

  public String getType()
  {
    return _type;
  }

  public Set<String> getTags()
  {
    return _tags;
  }

  public Map<String, Set<String>> getAttributeTagMap()
  {
    return _attributeTags;
  }

  public abstract long getLastResetTime();

  public abstract void reset();

  /** @return the named attribute, or null */
  public abstract SensorAttribute getAttribute(String name);

  public abstract SensorAttribute[] getAttributes();

  public abstract Set<String> getAttributeTags(String name);
}
