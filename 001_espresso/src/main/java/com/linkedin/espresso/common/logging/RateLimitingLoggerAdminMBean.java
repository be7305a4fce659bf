package com.linkedin.espresso.common.logging;

import java.util.List;

/**
 * A JMX interface to the rate limiting capabilities of the Espresso RateLimitingLogger class.
 * You can change the time window and maximum number of messages per time window on
 * a per-logger or category basis.
 */
public interface RateLimitingLoggerAdminMBean
{
  /**
   * Changes the window time and maximum number of messages per time window on a per-logger or per-category basis.
   * 
   * @param category Matches on the start of the logger name.  For example "com.linkedin.espresso.differentiator.differentiator" will
   *                 trigger the rate limit for all classes within the differentiator category.
   * @param windowDurationMillis Time window for rate limits, parsed as a timespan string.
   * @param maxMessagesPerWindow The maximum number of messages allowed for within the time window before they are suppressed.  This should
   * be set according to the rate of messages expected.
   */
  public void setWindow(String category, String windowDurationMillis, int maxMessagesPerWindow);

  /**
   * Enables or disables rate limiting on a per-logger or per-category basis.
   * 
   * @param category Matches on the beginning of the logger name.  For example "com.linkedin.espresso.differentiator.differentiator" will
   *                 trigger the rate limit for all classes within the differentiator category.
   * @param rateLimitingEnabled true to enable, false to disable rate limiting.
   */
  public void setRateLimitingEnabled(String category, boolean rateLimitingEnabled);

  /**
   * Sets the logging level on a particular logger.  This overrides the log4j.properties settings.
   *
   * @param category the loggers affected
   * @param level the logging level to set.
   */
  public void setLoggerLevel(String category, String level);

  /**
   * Returns a List of the Rate Limited Loggers with the classname and their current rate limiting settings.
   */
  public List<String> getLoggersByName();
}
