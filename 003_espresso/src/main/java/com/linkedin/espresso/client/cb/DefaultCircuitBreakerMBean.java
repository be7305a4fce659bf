/*
 * Operations for managing a breaker: read its flag and call counts, or trip and reset it.
 */
package com.linkedin.espresso.client.cb;

public interface DefaultCircuitBreakerMBean
{
  public boolean isTripped();
  public void trip();
  public void reset();
  public String getInterval();
  public int getTotalCalls();
  public int getFailedCalls();
  public double getFailureRate();
}
