// Stand-in for LinkedIn's com.linkedin.r2.transport.common.bridge.client.TransportClient (r2 transport): the wire
// level client that a TransportClientFactory makes; it reports every response it receives as a success.
package com.linkedin.r2.transport.common.bridge.client;

import com.linkedin.common.callback.Callback;
import com.linkedin.common.util.None;
import com.linkedin.r2.message.RequestContext;
import com.linkedin.r2.message.rest.RestRequest;
import com.linkedin.r2.message.rest.RestResponse;

public interface TransportClient
{
  void restRequest(RestRequest request, RequestContext requestContext, Callback<RestResponse> callback);

  void shutdown(Callback<None> callback);
}
