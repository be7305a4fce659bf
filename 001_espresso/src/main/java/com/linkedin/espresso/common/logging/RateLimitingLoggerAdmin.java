/*
 * Applies admin changes to every registered rate-limiting logger whose name starts with a given
 * category, and lists the settings of all of them. Each operation walks a live, read-only view of
 * the shared logger registry and calls that logger's own synchronized setters.
 */
package com.linkedin.espresso.common.logging;

import com.linkedin.espresso.common.TimeFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;

public class RateLimitingLoggerAdmin implements RateLimitingLoggerAdminMBean
{
  @Override
  public void setWindow(String category,
                        String windowDuration,
                        int maxMessagesPerWindow)
  {
    // Parsed once before the loop, so each matching logger gets the same duration.
    long windowDurationMillis = TimeFormat.parseTimespanToMillis(windowDuration);
    Collection<RateLimitingLogger> loggers = RateLimitingLogger.getAllRateLimitingLoggers();

    // The setters on RateLimitingLogger are synchronized individually, so no
    // additional locking on the logger is needed here.
    for(RateLimitingLogger logger : loggers)
    {
      // Plain prefix match: category a.b matches a.b.C but also a.bc.
      if(logger.getName().startsWith(category))
      {
        logger.setWindowDurationMillis(windowDurationMillis);
        logger.setMaxMessagesPerWindow(maxMessagesPerWindow);
      }
    }
  }

  @Override
  public void setRateLimitingEnabled(String category, boolean rateLimitingEnabled)
  {
    Collection<RateLimitingLogger> loggers = RateLimitingLogger.getAllRateLimitingLoggers();

    for(RateLimitingLogger rLogger : loggers)
    {
      if(rLogger.getName().startsWith(category))
      {
        rLogger.setRateLimitingEnabled(rateLimitingEnabled);
      }
    }
  }

  @Override
  public void setLoggerLevel(final String category, final String level)
  {
    Collection<RateLimitingLogger> loggers = RateLimitingLogger.getAllRateLimitingLoggers();

    for(RateLimitingLogger logger : loggers)
    {
      if(logger.getName().startsWith(category))
      {
        // log4j's toLevel falls back to the logger's current level when the string is not a known
        // level name, so an unknown name leaves the level as it was.
        logger.setLevel(Level.toLevel(level, logger.getLevel()));
      }
    }
  }

  @Override
  public List<String> getLoggersByName()
  {
    Collection<RateLimitingLogger> loggers = RateLimitingLogger.getAllRateLimitingLoggers();
    List<String> ret = new ArrayList<String>(loggers.size());

    for(RateLimitingLogger logger : loggers)
    {
      ret.add(logger.toString());
    }

    // Each string starts with the same fixed text followed by the logger name, so this sort orders
    // the loggers by name.
    Collections.sort(ret);

    return ret;
  }
}
