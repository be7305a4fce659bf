package com.linkedin.espresso.smoketest;

import java.util.HashMap;
import java.util.Map;

/**
 * Named objects (ZooKeeper client, serializer, schema manager...) shared by the stages of a smoke test.
 */
public class SmokeTestContext
{
  private final Map<String, Object> _attributes = new HashMap<String, Object>();

  public void addAttribute(String name, Object value)
  {
    _attributes.put(name, value);
  }

  public Object getAttribute(String name)
  {
    return _attributes.get(name);
  }
}
