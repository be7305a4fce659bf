// Stand-in for LinkedIn's com.linkedin.r2.message.rest.RestRequest (r2 transport): an HTTP request, built by
// RestRequestBuilder.
package com.linkedin.r2.message.rest;

import com.linkedin.data.ByteString;

import java.net.URI;
import java.util.Collections;
import java.util.Map;

public final class RestRequest
{
  private final URI _uri;
  private final String _method;
  private final Map<String, String> _headers;
  private final ByteString _entity;

  RestRequest(URI uri, String method, Map<String, String> headers, ByteString entity)
  {
    _uri = uri;
    _method = method;
    _headers = Collections.unmodifiableMap(headers);
    _entity = entity;
  }

  public URI getURI()
  {
    return _uri;
  }

  public String getMethod()
  {
    return _method;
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
    return _method + " " + _uri + " " + _headers + " (" + _entity.length() + " bytes)";
  }
}
