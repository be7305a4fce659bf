// Stand-in for LinkedIn's com.linkedin.r2.message.rest.RestException (r2 transport): a response with an error status.
package com.linkedin.r2.message.rest;

import com.linkedin.r2.RemoteInvocationException;

public class RestException extends RemoteInvocationException
{
  private static final long serialVersionUID = 1L;

  private final RestResponse _response;

  public RestException(RestResponse response, String message)
  {
    super(message);
    _response = response;
  }

  public RestException(RestResponse response)
  {
    this(response, "Received error " + response.getStatus() + " from server");
  }

  public RestResponse getResponse()
  {
    return _response;
  }
}
