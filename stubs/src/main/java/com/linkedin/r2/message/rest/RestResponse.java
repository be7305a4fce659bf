// Stand-in for LinkedIn's com.linkedin.r2.message.rest.RestResponse (r2 transport): an HTTP response.
package com.linkedin.r2.message.rest;

import com.linkedin.data.ByteString;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A final class with a public constructor here; in r2, RestResponse is an interface built with
 * RestResponseBuilder.
 */
public final class RestResponse
{
  private final int _status;
  private final Map<String, String> _headers;
  private final ByteString _entity;

  public RestResponse(int status, Map<String, String> headers, ByteString entity)
  {
    _status = status;
    Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    map.putAll(headers);
    _headers = Collections.unmodifiableMap(map);
    _entity = entity;
  }

  public int getStatus()
  {
    return _status;
  }

  /** @return the headers; look-ups ignore the case of the name */
  public Map<String, String> getHeaders()
  {
    return _headers;
  }

  public String getHeader(String name)
  {
    return _headers.get(name);
  }

  public ByteString getEntity()
  {
    return _entity;
  }

  @Override
  public String toString()
  {
    return "RestResponse[" + _status + " " + _headers + " (" + _entity.length() + " bytes)]";
  }
}
