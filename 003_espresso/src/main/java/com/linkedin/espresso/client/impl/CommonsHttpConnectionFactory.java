/*
 * Creates HttpConnection objects that all share one DefaultHttpClient over a pooled, thread-safe
 * connection manager. The constructor applies the per-route and total connection limits, the read
 * and connect timeouts and an optional "host:port" proxy. Each createHttpConnection call wraps the
 * shared client in a new CommonsHttpConnection. shutdown closes the pool for every connection made
 * by this factory. Config holds the settings, with defaults of 100 per route, 500 total and 10000
 * ms timeouts.
 */
package com.linkedin.espresso.client.impl;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

@Deprecated
public class CommonsHttpConnectionFactory implements HttpConnectionFactory
{
  /**
   * One pool serves every connection this factory creates, so its limits apply across all of them.
   */
  private final ThreadSafeClientConnManager _connectionManager = new ThreadSafeClientConnManager();
  private final HttpClient _client;

  public CommonsHttpConnectionFactory(Config config)
  {
    this(config.getMaxConnectionsPerRoute(),
        config.getMaxTotalConnections(),
        config.getReadTimeoutMillis(),
        config.getConnectTimeoutMillis(),
        config.getHttpProxy());
  }

  public CommonsHttpConnectionFactory(int maxConnectionsPerRoute, int maxTotalConnections, int readTimeoutMillis,
                                      int connectTimeoutMillis, String httpProxy)
  {
    _connectionManager.setDefaultMaxPerRoute(maxConnectionsPerRoute);
    _connectionManager.setMaxTotal(maxTotalConnections);
    HttpParams params = new BasicHttpParams();
    // SO_TIMEOUT caps the wait for data on an open socket, while CONNECTION_TIMEOUT caps
    // connection setup.
    params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, readTimeoutMillis);
    params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, connectTimeoutMillis);
    if (httpProxy != null && httpProxy.length() != 0)
    {
      try {
        // Splits on the colon, so "h:8080" gives host "h" and port 8080. A missing port raises
        // ArrayIndexOutOfBoundsException, and a non-numeric port raises NumberFormatException;
        // both become the IllegalArgumentException below. Anything after a second colon is
        // ignored.
        String[] hostAndPort = httpProxy.split("\\:");
        HttpHost proxy = new HttpHost(hostAndPort[0], Integer.valueOf(hostAndPort[1]));
        params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
      }
      catch (NumberFormatException ex)
      {
        throw new IllegalArgumentException("Bad httpProxy configuration. Should be host:port.");
      }
      catch (ArrayIndexOutOfBoundsException ex)
      {
        throw new IllegalArgumentException("Bad httpProxy configuration. Should be host:port.");
      }
    }

    _client = new DefaultHttpClient(_connectionManager, params);
  }

  @Override
  public HttpConnection createHttpConnection(String uri, String httpMethod) throws IOException
  {
    // Each call makes a new connection object, but all of them share _client and its pool.
    return new CommonsHttpConnection(_client, uri, httpMethod);
  }

  @Override
  public void shutdown()
  {
    // Closes the pooled connections that every connection from this factory relies on.
    _connectionManager.shutdown();
  }

  /**
   * Mutable settings read once by the Config constructor; changes after construction have no
   * effect on an existing factory.
   */
  public static class Config
  {
    private int _maxConnectionsPerRoute = 100;
    private int _maxTotalConnections = 500;
    private int _readTimeoutMillis = 10000;
    private int _connectTimeoutMillis = 10000;
    /**
     * Null or empty means no proxy; otherwise the value must have the form "host:port".
     */
    private String _httpProxy;

    public void setMaxConnectionsPerRoute(int maxConnectionsPerRoute)
    {
      _maxConnectionsPerRoute = maxConnectionsPerRoute;
    }

    public int getMaxConnectionsPerRoute()
    {
      return _maxConnectionsPerRoute;
    }

    public void setMaxTotalConnections(int maxTotalConnections)
    {
      _maxTotalConnections = maxTotalConnections;
    }

    public int getMaxTotalConnections()
    {
      return _maxTotalConnections;
    }

    public void setReadTimeoutMillis(int readTimeoutMillis)
    {
      _readTimeoutMillis = readTimeoutMillis;
    }

    public int getReadTimeoutMillis()
    {
      return _readTimeoutMillis;
    }

    public void setConnectTimeoutMillis(int connectTimeoutMillis)
    {
      _connectTimeoutMillis = connectTimeoutMillis;
    }

    public int getConnectTimeoutMillis()
    {
      return _connectTimeoutMillis;
    }

    /**
     * Only the proxy accessors are synchronized; the int settings are plain fields.
     */
    public synchronized String getHttpProxy()
    {
      return _httpProxy;
    }

    public synchronized void setHttpProxy(String httpProxy)
    {
      this._httpProxy = httpProxy;
    }
  };
}
