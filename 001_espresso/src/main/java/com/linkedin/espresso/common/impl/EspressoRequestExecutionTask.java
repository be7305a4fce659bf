/*
 * Links a request to the Netty channel it arrived on and to the handler that will deal with its
 * response, so the three can be passed around together.
 */
package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.EspressoRequest;

import org.jboss.netty.channel.Channel;

public class EspressoRequestExecutionTask {
  private final EspressoRequest _request;
  private final Channel _channel;
  /**
   * Stays null until setResponseHandler is called; unlike the request and channel, it can be
   * replaced later.
   */
  private EspressoResponseHandler _responseHandler;

  public EspressoRequestExecutionTask(EspressoRequest request, Channel channel) {
    _request = request;
    _channel = channel;
    _responseHandler = null;
  }

  public void setResponseHandler(EspressoResponseHandler espressoResponseHandler) {
    _responseHandler = espressoResponseHandler;
  }

  public EspressoRequest getRequest() {
    return _request;
  }

  public Channel getChannel() {
    return _channel;
  }

  public EspressoResponseHandler getResponseHandler() {
    return _responseHandler;
  }
}
