// Stand-in for LinkedIn's com.linkedin.r2.message.rest.RestRequestBuilder (r2 transport).
package com.linkedin.r2.message.rest;

import com.linkedin.data.ByteString;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

public class RestRequestBuilder
{
  private final URI _uri;
  private String _method = "GET";
  private final Map<String, String> _headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
  private ByteString _entity = ByteString.empty();

  public RestRequestBuilder(URI uri)
  {
    _uri = uri;
  }

  /** Replaces all headers with the given ones. */
  public RestRequestBuilder setHeaders(Map<String, String> headers)
  {
    _headers.clear();
    _headers.putAll(headers);
    return this;
  }

  public RestRequestBuilder setHeader(String name, String value)
  {
    _headers.put(name, value);
    return this;
  }

  /** Adds a value to a header, comma separated after any value it already has. */
  public RestRequestBuilder addHeaderValue(String name, String value)
  {
    String old = _headers.get(name);
    _headers.put(name, old == null ? value : old + "," + value);
    return this;
  }

  public Map<String, String> getHeaders()
  {
    return _headers;
  }

  public RestRequestBuilder setMethod(String method)
  {
    _method = method;
    return this;
  }

  public RestRequestBuilder setEntity(byte[] entity)
  {
    _entity = ByteString.copy(entity);
    return this;
  }

  public RestRequest build()
  {
    return new RestRequest(_uri, _method, new TreeMap<String, String>(_headers), _entity);
  }
}
