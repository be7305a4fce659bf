// Stand-in for LinkedIn's com.linkedin.r2.transport.common.bridge.client.TransportClientAdapter (r2 transport):
// makes a TransportClient a Client, turning responses with an error status into RestException.
package com.linkedin.r2.transport.common.bridge.client;

import com.linkedin.common.callback.Callback;
import com.linkedin.common.util.None;
import com.linkedin.r2.message.RequestContext;
import com.linkedin.r2.message.rest.RestException;
import com.linkedin.r2.message.rest.RestRequest;
import com.linkedin.r2.message.rest.RestResponse;
import com.linkedin.r2.transport.common.Client;

public class TransportClientAdapter implements Client
{
  private final TransportClient _client;

  public TransportClientAdapter(TransportClient client)
  {
    _client = client;
  }

  @Override
  public void restRequest(RestRequest request, RequestContext requestContext, final Callback<RestResponse> callback)
  {
    _client.restRequest(request, requestContext, new Callback<RestResponse>()
    {
      @Override
      public void onSuccess(RestResponse response)
      {
        if (response.getStatus() >= 400)
        {
          callback.onError(new RestException(response));
        }
        else
        {
          callback.onSuccess(response);
        }
      }

      @Override
      public void onError(Throwable e)
      {
        callback.onError(e);
      }
    });
  }

  @Override
  public void shutdown(Callback<None> callback)
  {
    _client.shutdown(callback);
  }
}
