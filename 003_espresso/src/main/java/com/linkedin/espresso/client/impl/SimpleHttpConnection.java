/*
 * Wraps one HttpURLConnection, opened in the constructor either directly or through an HTTP proxy
 * named by the espresso-proxy system property. Requests go out with keep-alive and with both input
 * and output enabled. Reads switch to the error stream for failing status codes, and disconnect
 * closes and drains the streams without throwing.
 */
package com.linkedin.espresso.client.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code SimpleHttpConnection} is a basic implementation of {@code HttpConnection}
 */
@Deprecated
public class SimpleHttpConnection extends AbstractHttpConnection
{
  private final HttpURLConnection _con;

  private String _uri;

  @Override
  public OutputStream getOutputStream() throws IOException
  {
    return _con.getOutputStream();
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    // Asking for the code sends the request if it has not been sent; codes from 400 up, e.g. 404
    // or 500, return the error stream so the body of a failed call can still be read.
    int code = getResponseCode();
    if (code >= 400)
      return _con.getErrorStream();

    return _con.getInputStream();
  }

  @Override
  public int getResponseCode() throws IOException
  {
    return _con.getResponseCode();
  }

  @Override
  protected void addHeaderInternal(String header, String value)
  {
    _con.addRequestProperty(header, value);
  }

  @Override
  protected String getHeaderInternal(String header)
  {
    return _con.getHeaderField(header);
  }

  public SimpleHttpConnection(URL url, String method) throws IOException
  {
    Proxy proxy = null;

    String proxyConfig = System.getProperty("espresso-proxy");
    if (proxyConfig != null)
    {
      try
      {
        // proxy format: `host:port`
        String[] tokens = proxyConfig.split(":");
        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(tokens[0], Integer.valueOf(tokens[1])));
      }
      catch (Exception e)
      {
        System.err.println("Bad proxy configuration. " + proxyConfig);
      }
    }

    if (proxy != null)
    {
      _con = (HttpURLConnection) url.openConnection(proxy);
    }
    else
    {
      _con = (HttpURLConnection) url.openConnection();
    }

    _con.addRequestProperty("Connection", "keep-alive");
    _con.setRequestMethod(method);
    _con.setDoOutput(true);
    _con.setDoInput(true);
    this._uri = url.toString();
  }

  @Override
  public String getUri()
  {
    return _uri;
  }

  @Override
  public void disconnect()
  {
    try
    {
      getOutputStream().close();
    }
    catch (Exception e)
    {
    }

    try
    {
      InputStream is = getInputStream();
      // Only bytes already reported as available are read before closing; any exception, including
      // one from a null error stream, is swallowed so disconnect never throws.
      while (is.available() > 0)
        is.read();
      is.close();
    }
    catch (Exception e)
    {
    }
  }

  @Override
  public Map<String, String> getHeaders()
  {
    Map<String, String> ret = new HashMap<String, String>();
    Map<String, List<String>> headers = _con.getHeaderFields();
    for (Map.Entry<String, List<String>> e : headers.entrySet())
    {
      String key = e.getKey();
      List<String> val = e.getValue();
      // Only the first value of each header is kept, so a repeated header such as Set-Cookie loses
      // the rest; the status line, listed under a null key, lands under null in the HashMap.
      ret.put(key, val.get(0));
    }
    return ret;
  }

}
