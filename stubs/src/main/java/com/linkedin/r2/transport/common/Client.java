// Stand-in for LinkedIn's com.linkedin.r2.transport.common.Client (r2 transport; no registry serves it).
package com.linkedin.r2.transport.common;

import com.linkedin.common.callback.Callback;
import com.linkedin.common.util.None;
import com.linkedin.r2.message.RequestContext;
import com.linkedin.r2.message.rest.RestRequest;
import com.linkedin.r2.message.rest.RestResponse;

/**
 * Sends REST requests. A response with an error status arrives as onError(RestException), a failure to send or
 * receive as onError(RemoteInvocationException).
 */
public interface Client
{
  void restRequest(RestRequest request, RequestContext requestContext, Callback<RestResponse> callback);

  void shutdown(Callback<None> callback);
}
