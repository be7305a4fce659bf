// Stand-in for LinkedIn's com.linkedin.r2.transport.http.client.HttpClientFactory (r2 transport; no registry serves
// it). Its clients do real HTTP through Apache httpclient 4.2.6, one pooled connection manager per client.
package com.linkedin.r2.transport.http.client;

import com.linkedin.common.callback.Callback;
import com.linkedin.common.util.None;
import com.linkedin.data.ByteString;
import com.linkedin.r2.RemoteInvocationException;
import com.linkedin.r2.message.RequestContext;
import com.linkedin.r2.message.rest.RestRequest;
import com.linkedin.r2.message.rest.RestResponse;
import com.linkedin.r2.transport.common.TransportClientFactory;
import com.linkedin.r2.transport.common.bridge.client.TransportClient;
import com.linkedin.r2.util.NamedThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClientFactory implements TransportClientFactory
{
  public static final String HTTP_REQUEST_TIMEOUT = "http.requestTimeout";
  public static final String HTTP_POOL_SIZE = "http.poolSize";
  public static final String HTTP_MAX_RESPONSE_SIZE = "http.maxResponseSize";

  private final ExecutorService _executor;
  private final boolean _shutdownExecutor;
  private final List<HttpTransportClient> _clients = new ArrayList<HttpTransportClient>();

  public HttpClientFactory()
  {
    this(Executors.newCachedThreadPool(new NamedThreadFactory("R2 HttpClient")), true);
  }

  /**
   * @param callbackExecutor runs the requests and their callbacks
   * @param shutdownExecutor whether shutdown() also shuts the executor down
   */
  public HttpClientFactory(ExecutorService callbackExecutor, boolean shutdownExecutor)
  {
    _executor = callbackExecutor;
    _shutdownExecutor = shutdownExecutor;
  }

  @Override
  public synchronized TransportClient getClient(Map<String, ? extends Object> properties)
  {
    int timeout = getInt(properties, HTTP_REQUEST_TIMEOUT, 10000);
    int poolSize = getInt(properties, HTTP_POOL_SIZE, 200);
    int maxResponseSize = getInt(properties, HTTP_MAX_RESPONSE_SIZE, 1024 * 1024 * 2);
    HttpTransportClient client = new HttpTransportClient(timeout, poolSize, maxResponseSize);
    _clients.add(client);
    return client;
  }

  /**
   * This stub shuts the connection managers down at once and calls back immediately, so requests
   * still in flight fail. r2's factory instead stops taking new requests and lets outstanding ones
   * finish, up to a shutdown timeout, before calling back.
   */
  @Override
  public synchronized void shutdown(Callback<None> callback)
  {
    for (HttpTransportClient client : _clients)
    {
      client._connectionManager.shutdown();
    }
    _clients.clear();
    if (_shutdownExecutor)
    {
      _executor.shutdown();
    }
    callback.onSuccess(None.none());
  }

  private static int getInt(Map<String, ? extends Object> properties, String name, int defaultValue)
  {
    Object value = properties.get(name);
    return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
  }

  /**
   * Sends each request on the factory's executor and reports every response it receives, whatever its status.
   */
  private class HttpTransportClient implements TransportClient
  {
    private final PoolingClientConnectionManager _connectionManager;
    private final DefaultHttpClient _httpClient;
    private final int _maxResponseSize;

    HttpTransportClient(int timeout, int poolSize, int maxResponseSize)
    {
      _connectionManager = new PoolingClientConnectionManager();
      _connectionManager.setMaxTotal(poolSize);
      _connectionManager.setDefaultMaxPerRoute(poolSize);
      HttpParams params = new BasicHttpParams();
      // These timeouts each bound one step: the connect, every socket read and the wait for a
      // pooled connection. A slow request can therefore run longer than the timeout in this stub,
      // while r2's client applies http.requestTimeout to the request as a whole.
      HttpConnectionParams.setConnectionTimeout(params, timeout);
      HttpConnectionParams.setSoTimeout(params, timeout);
      params.setLongParameter(ClientPNames.CONN_MANAGER_TIMEOUT, timeout);
      params.setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, false);
      _httpClient = new DefaultHttpClient(_connectionManager, params);
      _maxResponseSize = maxResponseSize;
    }

    @Override
    public void restRequest(final RestRequest request, RequestContext requestContext,
        final Callback<RestResponse> callback)
    {
      _executor.execute(new Runnable()
      {
        @Override
        public void run()
        {
          RestResponse response;
          try
          {
            response = send(request);
          }
          catch (Exception e)
          {
            callback.onError(new RemoteInvocationException("Failed to get response for " + request.getMethod() + " "
                + request.getURI(), e));
            return;
          }
          callback.onSuccess(response);
        }
      });
    }

    private RestResponse send(RestRequest request) throws IOException
    {
      HttpRequestBase httpRequest = newRequest(request.getMethod(), request.getEntity());
      httpRequest.setURI(request.getURI());
      for (Map.Entry<String, String> header : request.getHeaders().entrySet())
      {
        if (!header.getKey().equalsIgnoreCase("Content-Length"))
        {
          httpRequest.setHeader(header.getKey(), header.getValue());
        }
      }
      HttpResponse httpResponse = _httpClient.execute(httpRequest);
      try
      {
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for (Header header : httpResponse.getAllHeaders())
        {
          String old = headers.get(header.getName());
          headers.put(header.getName(), old == null ? header.getValue() : old + "," + header.getValue());
        }
        return new RestResponse(httpResponse.getStatusLine().getStatusCode(), headers,
            ByteString.copy(readEntity(httpRequest, httpResponse.getEntity())));
      }
      finally
      {
        EntityUtils.consumeQuietly(httpResponse.getEntity());
      }
    }

    private byte[] readEntity(HttpRequestBase httpRequest, HttpEntity entity) throws IOException
    {
      if (entity == null)
      {
        return new byte[0];
      }
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = entity.getContent();
      byte[] buffer = new byte[8192];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer))
      {
        if (out.size() + n > _maxResponseSize)
        {
          httpRequest.abort();
          throw new IOException("Response is larger than the maximum response size " + _maxResponseSize);
        }
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    }

    @Override
    public void shutdown(Callback<None> callback)
    {
      _connectionManager.shutdown();
      callback.onSuccess(None.none());
    }
  }

  private static HttpRequestBase newRequest(final String method, ByteString entity)
  {
    if (entity.length() == 0)
    {
      return new HttpRequestBase()
      {
        @Override
        public String getMethod()
        {
          return method;
        }
      };
    }
    HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase()
    {
      @Override
      public String getMethod()
      {
        return method;
      }
    };
    request.setEntity(new ByteArrayEntity(entity.copyBytes()));
    return request;
  }
}
