/*
 * Receives breaker events: a trip, a reset, or a failed request, reported with either its response
 * or the error thrown.
 */
package com.linkedin.espresso.client.cb;

import com.linkedin.espresso.pub.operations.EspressoClientRequest;
import com.linkedin.espresso.pub.operations.EspressoClientResponse;

public interface CircuitBreakerListener
{
  void breakerTripped();
  void breakerReset();
  void requestFailed(EspressoClientRequest request,
                     EspressoClientResponse response);
  void requestFailed(EspressoClientRequest request,
                     Throwable throwable);
}
