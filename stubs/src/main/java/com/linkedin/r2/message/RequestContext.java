// Stand-in for LinkedIn's com.linkedin.r2.message.RequestContext (r2 transport): local attributes of one request.
package com.linkedin.r2.message;

import java.util.HashMap;
import java.util.Map;

public class RequestContext
{
  private final Map<String, Object> _localAttrs = new HashMap<String, Object>();

  public void putLocalAttr(String key, Object value)
  {
    _localAttrs.put(key, value);
  }

  public Object getLocalAttr(String key)
  {
    return _localAttrs.get(key);
  }
}
