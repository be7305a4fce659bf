// Stand-in for LinkedIn's com.linkedin.d2.balancer.D2Client (D2 service discovery, a host facility; no registry
// serves it). Instead of asking ZooKeeper, it finds the HTTP address of service S in the system property "d2.S"
// (e.g. -Dd2.EspressoDB=http://localhost:12918) and sends d2://S/path?query to <address>/path?query.
package com.linkedin.d2.balancer;

import com.linkedin.common.callback.Callback;
import com.linkedin.common.util.None;
import com.linkedin.r2.RemoteInvocationException;
import com.linkedin.r2.message.RequestContext;
import com.linkedin.r2.message.rest.RestRequest;
import com.linkedin.r2.message.rest.RestRequestBuilder;
import com.linkedin.r2.message.rest.RestResponse;
import com.linkedin.r2.transport.common.Client;

import java.net.URI;

public class D2Client implements Client
{
  public static final String SERVICE_PROPERTY_PREFIX = "d2.";

  private final Client _client;

  /**
   * @param client the client that sends the requests once their addresses are resolved
   */
  public D2Client(Client client)
  {
    _client = client;
  }

  @Override
  public void restRequest(RestRequest request, RequestContext requestContext, Callback<RestResponse> callback)
  {
    URI uri = request.getURI();
    String address = System.getProperty(SERVICE_PROPERTY_PREFIX + uri.getHost());
    if (address == null)
    {
      callback.onError(new RemoteInvocationException("No address for d2 service " + uri.getHost() + "; set -D"
          + SERVICE_PROPERTY_PREFIX + uri.getHost() + "=http://host:port"));
      return;
    }
    String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
    RestRequestBuilder builder = new RestRequestBuilder(URI.create(address + uri.getRawPath() + query));
    builder.setMethod(request.getMethod());
    builder.setHeaders(request.getHeaders());
    builder.setEntity(request.getEntity().copyBytes());
    _client.restRequest(builder.build(), requestContext, callback);
  }

  @Override
  public void shutdown(Callback<None> callback)
  {
    _client.shutdown(callback);
  }
}
