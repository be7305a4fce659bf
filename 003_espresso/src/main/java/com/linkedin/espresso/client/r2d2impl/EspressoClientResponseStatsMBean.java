package com.linkedin.espresso.client.r2d2impl;

/**
 * Counts are grouped by HTTP status class, 1xx through 5xx. Exceptions are counted apart from
 * status responses. All totals cover every request since the last reset.
 */
public interface EspressoClientResponseStatsMBean
{

  /**
   * Get the count of total number of 1xx responses received by the client for all requests.
   * 
   * @return number of 1xx responses 
   */
  long get1xxResponseCountTotal();
  
  /**
   * Get the count of total number of 2xx responses received by the client for all requests.
   * 
   * @return number of 2xx responses 
   */
  long get2xxResponseCountTotal();
  
  /**
   * Get the count of total number of 3xx responses received by the client for all requests.
   * 
   * @return number of 3xx responses 
   */
  long get3xxResponseCountTotal();

  /**
   * Get the count of total number of 4xx responses received by the client for all requests.
   * 
   * @return number of 4xx responses 
   */
  long get4xxResponseCountTotal();
  
  /**
   * Get the count of total number of 5xx responses received by the client for all requests.
   * 
   * @return number of 5xx responses 
   */
  long get5xxResponseCountTotal();
  
  /**
   * Get number of exceptions received by the client for all requests.
   * 
   * @return number of exceptions 
   */
  long getExceptionResponseCountTotal();
  
  /**
   * Reset the response counts.
   */
  void reset();
}
