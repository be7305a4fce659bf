// Stand-in for LinkedIn's com.linkedin.container.ic.impl.InternalIC (container host facility, not served by any
// registry).
package com.linkedin.container.ic.impl;

import com.linkedin.container.ic.api.IC;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An IC holding its one-way values in a map.
 */
public class InternalIC implements IC
{
  private final Map<String, String> _oneWayValues = new LinkedHashMap<String, String>();

  @Override
  public String getOneWayValue(String name)
  {
    return _oneWayValues.get(name);
  }

  @Override
  public void setOneWayValue(String name, String value)
  {
    _oneWayValues.put(name, value);
  }

  public Map<String, String> getOneWayValues()
  {
    return _oneWayValues;
  }
}
