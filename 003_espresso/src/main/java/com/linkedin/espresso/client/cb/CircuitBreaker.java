/*
 * Contract for a request breaker: testBreaker may throw EspressoUnavailableException to refuse a
 * request, and trackResponse records each outcome, whether a response or an error. trip and reset
 * set the state directly, and listeners can be registered.
 */
package com.linkedin.espresso.client.cb;

import com.linkedin.espresso.pub.operations.EspressoClientRequest;
import com.linkedin.espresso.pub.operations.EspressoClientResponse;

public interface CircuitBreaker
{
  boolean isTripped();
  void reset();
  void trip();
  void testBreaker() throws EspressoUnavailableException;
  void trackResponse(EspressoClientRequest request, EspressoClientResponse response);
  void trackResponse(EspressoClientRequest request, Throwable throwable);
  void addListener(CircuitBreakerListener listener);
  void removeListener(CircuitBreakerListener listener);
}
