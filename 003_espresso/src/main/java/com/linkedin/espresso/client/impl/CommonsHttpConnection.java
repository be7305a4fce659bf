/*
 * Implements HttpConnection on Apache HttpClient, with one request object per instance. The
 * constructor maps the method name to a request. Body bytes written through getOutputStream are
 * buffered in memory. The request runs lazily on the first getResponseCode call, which attaches
 * the buffer as the entity. After that, response headers and the input stream can be read, and
 * disconnect consumes the entity. Callers must therefore add headers and write the body, then call
 * getResponseCode, then read.
 */
package com.linkedin.espresso.client.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

@Deprecated
public class CommonsHttpConnection extends AbstractHttpConnection
{
  private final HttpUriRequest request;
  private final HttpClient client;
  /**
   * Stays null until getResponseCode executes the request; checkExecuted guards the readers that
   * need it.
   */
  private HttpResponse response;
  /**
   * Created on the first getOutputStream call; if it exists, the request gets a body.
   */
  private ByteArrayOutputStream entityOutputStream;
  private static final Logger _log = Logger.getLogger(CommonsHttpConnection.class);
  private String _uri;

  @Override
  public String getUri()
  {
    return _uri;
  }

  public CommonsHttpConnection(HttpClient client, String uri, String method)
  {
    this.client = client;

    // Only GET, POST, PUT and DELETE are accepted; any other name throws.
    if (method.equals("GET"))
    {
      request = new HttpGet(uri);
    }
    else if (method.equals("POST"))
    {
      request = new HttpPost(uri);
    }
    else if (method.equals("PUT"))
    {
      request = new HttpPut(uri);
    }
    else if (method.equals("DELETE"))
    {
      request = new HttpDelete(uri);
    }
    else
    {
      throw new IllegalArgumentException("Unknown HTTP method: " + method);
    }

    _uri = uri;
  }

  @Override
  public OutputStream getOutputStream()
  {
    if (entityOutputStream == null)
    {
      entityOutputStream = new ByteArrayOutputStream();
    }
    return entityOutputStream;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    checkExecuted();
    return response.getEntity().getContent();
  }

  @Override
  public int getResponseCode() throws IOException
  {
    // The request runs at most once; later calls return the cached status code.
    if (response == null)
    {
      if (entityOutputStream != null)
      {
        // Any caller-set Content-Length is dropped so that the length comes from the byte entity.
        // The cast needs an entity-enclosing request, which among these four is POST or PUT.
        request.removeHeaders("Content-Length");
        ((HttpEntityEnclosingRequest) request)
            .setEntity(new ByteArrayEntity(entityOutputStream.toByteArray()));
      }
      response = client.execute(request);
    }
    return response.getStatusLine().getStatusCode();
  }

  @Override
  public void disconnect()
  {
    checkExecuted();
    try
    {
      // Consuming the entity reads it to the end so the pooled connection can be reused; an
      // IOException is only printed.
      EntityUtils.consume(response.getEntity());
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  protected void addHeaderInternal(String header, String value)
  {
    // Headers added here go on the outgoing request, while getHeaderInternal reads from the
    // response.
    request.addHeader(header, value);
  }

  @Override
  protected String getHeaderInternal(String header)
  {
    checkExecuted();
    // If a header repeats, a warning is logged and the last value is used; for values "a" and "b"
    // this returns "b".
    Header[] headers = response.getHeaders(header);
    if (headers != null && headers.length > 0)
    {
      if (headers.length > 1)
      {
        _log.warn("Header (" + header + ") returned more than once. The last value will be used.");
      }
      return headers[headers.length - 1].getValue();
    }
    else
    {
      return null;
    }
  }

  private void checkExecuted()
  {
    if (response == null)
    {
      throw new IllegalStateException("The HTTP response has not been executed yet");
    }
  }

  @Override
  public Map<String, String> getHeaders()
  {
    Map<String, String> ret = new HashMap<String, String>();
    for (Header header : response.getAllHeaders())
    {
      // put overwrites, so a repeated header name keeps only its last value.
      ret.put(header.getName(), header.getValue());
    }
    return ret;
  }
}
