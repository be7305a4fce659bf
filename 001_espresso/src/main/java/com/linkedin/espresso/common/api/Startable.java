package com.linkedin.espresso.common.api;

/**
 * Failures must surface as the thrown Exception so callers can see that start failed.
 */
public interface Startable {
  /**
   * Every class that implements this method had better avoid swallowing
   * exceptions.
   * 
   * @throws Exception
   */
  void start() throws Exception;
}
