/*
 * Wraps one request and reports its type, giving UNKNOWN when the wrapped request is null.
 */
package com.linkedin.espresso.common.api;

public class RequestContext {
  private final EspressoRequest _request;
  
  public RequestContext(EspressoRequest request) {
    _request = request;
  }
  
  public EspressoRequest.Type getType() {
    if (_request == null) {
      return EspressoRequest.Type.UNKNOWN;
    } else {
      return _request.getType();
    }
  }
}
