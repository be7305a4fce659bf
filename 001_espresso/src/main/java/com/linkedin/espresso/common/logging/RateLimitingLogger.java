package com.linkedin.espresso.common.logging;

import com.linkedin.espresso.common.TimeFormat;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * A rate limit-aware logging facade with the same interface as Log4j's
 * <a href="http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Logger.html">Logger</a>
 * class. The class rate-limits output that can be sent to Log4j by limiting the maximum number of messages
 * (over all Log4j logging methods) in a time window. If the number of messages exceeds the quota for a given
 * time window, no messages are sent to the underlying logger, and an informational message is printed once per window to indicate the
 * number of messages that were suppressed.
 *
 * Methods are provided that mirror those of Log4j's
 * <a href="http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Logger.html">Logger</a> class.
 *
 * To use the class, invoke the <code>getRateLimitingLogger</code> method with a logger object similar to the way one would
 * use <code>Logger.getLogger()</code>, and log messages as usual on the resulting object.
 * The logger can have a maximum number of messages per time window, and the window duration can be configured
 * on a per logger basis. Rate limiting can be enabled or disabled during runtime via an admin API.
 *
 * Instances must be thread-safe - see method-level documentation.
 */
public class RateLimitingLogger
{
  /**
   * The default time window is ten seconds.
   */
  public static final long DEFAULT_WINDOW_DURATION_MILLIS = 10 * 1000; // 10 seconds

  /**
   * The default max message count per window is 1000.
   */
  public static final int DEFAULT_MAX_MESSAGES_PER_WINDOW = 1000;


  /**
   * One instance per Log4j Logger. Entries are never removed, so the admin bean sees every logger
   * ever requested.
   */
  private static final ConcurrentHashMap<Logger, RateLimitingLogger> _rlloggers =
      new ConcurrentHashMap<Logger, RateLimitingLogger>();

  private final Logger _logger;
  /**
   * Null until the first counted message, or again after reset(). Read and replaced only while
   * holding this instance's monitor.
   */
  private Window _window;
  private long _windowDurationMillis = DEFAULT_WINDOW_DURATION_MILLIS;
  private int _maxMessagesPerWindow = DEFAULT_MAX_MESSAGES_PER_WINDOW;
  /**
   * When false, messages are still counted against the window but none are suppressed.
   */
  private boolean _rateLimitingEnabled = true;

  /**
   * Returns the maximum number of messages allowed for a given time window. This
   * method returns the current value for this logger.
   *
   * This method is thread-safe.
   *
   * @return The max message rate for this logger.
   */
  public synchronized int getMaxMessagesPerWindow()
  {
    return _maxMessagesPerWindow;
  }

  /**
   * Sets the maximum number of messages allowed for a given time window.
   * By default, the maximum number of messages per window is 1000.
   *
   * This method is thread-safe.
   *
   * @param maxMessagesPerWindow is the maximum number of messages to log in a given time window.
   */
  public synchronized void setMaxMessagesPerWindow(int maxMessagesPerWindow)
  {
    _maxMessagesPerWindow = maxMessagesPerWindow;
  }

  /**
   * Returns the window duration for this logger. This method returns the current
   * value for this logger.
   *
   * This method is thread-safe.
   *
   * @return The window duration for this logger.
   */
  public synchronized long getWindowDurationMillis()
  {
    return _windowDurationMillis;
  }

  /**
   * Sets the window duration for this logger.
   * By default, the window duration is 10 seconds.
   *
   * Ensure all units are in millis for consistency.
   *
   * This method is thread-safe.
   *
   * @param windowDurationMillis
   */
  public synchronized void setWindowDurationMillis(long windowDurationMillis)
  {
    _windowDurationMillis = windowDurationMillis;
  }

  /**
   * Query to see if rate limiting is enabled for this logger.
   *
   * @return true if rate limiting is enabled for this logger, false otherwise
   */
  public synchronized boolean isRateLimitingEnabled()
  {
    return _rateLimitingEnabled;
  }

  /**
   * Set the time window to start over
   */
  synchronized void reset()
  {
    // The next counted message opens a fresh window with zero counts. The suppressed count of the
    // dropped window is never reported.
    _window = null;
  }

  /**
   * Sets the rate limit enabled status for this logger. The default is
   * <code>true</code>. When <code>false</code> rate limiting is disabled and all
   * logging methods will behave like the logging methods of the underlying Logger.
   *
   * @param rateLimitingEnabled True to enable or false to disable rate limiting.
   */
  public synchronized void setRateLimitingEnabled(boolean rateLimitingEnabled)
  {
    _rateLimitingEnabled = rateLimitingEnabled;
  }

  /**
   * Returns the rate-limit enabled logger associated with the specified name
   * (typically the fully-qualified class name whose output this logger will manage).
   * Subsequent calls to this method with the same name will return the same object.
   *
   * @param clazz the class whose output is rate limited by the logger
   *
   * @return the rate-limit enabled logger associated with the specified name
   */
  public static RateLimitingLogger getRateLimitingLogger(Class<?> clazz)
  {
    Logger logger = Logger.getLogger(clazz);

    return getRateLimitingLogger(logger);
  }

  /**
   * Returns the rate-limit enabled logger associated with the specified name
   * (typically the fully-qualified class name whose output this logger will manage).
   * Subsequent calls to this method with the same name will return the same object.
   *
   * @param name String fully-qualified class name
   *
   * @return the rate-limit enabled logger associated with the specified name
   */
  public static RateLimitingLogger getRateLimitingLogger(String name)
  {
    Logger logger = Logger.getLogger(name);

    return getRateLimitingLogger(logger);
  }

  /**
   * Returns the rate-limit enabled logger associated with the Log4j instance specified.
   * Subsequent calls to this method with the same Log4j instance will return the same
   * object.
   *
   * @param logger the Log4j logger instance that is rate-limited
   *
   * @return the rate-limit enabled logger associated with the specified Log4j logger
   */
  public static RateLimitingLogger getRateLimitingLogger(Logger logger)
  {
    RateLimitingLogger ret = _rlloggers.get(logger);

    // Two threads can both miss and both build an instance. Reading the map again after
    // putIfAbsent makes every caller return the one that won, so a Logger always maps to a single
    // object.
    if(ret == null)
    {
      _rlloggers.putIfAbsent(logger, new RateLimitingLogger(logger));
      ret = _rlloggers.get(logger);
    }

    return ret;
  }

  public static RateLimitingLogger getRootRateLimitingLogger()
  {
    Logger logger = Logger.getRootLogger();

    return getRateLimitingLogger(logger);
  }

  /**
   * Gets the Log4j logger associated with this object.
   *
   * @return the Log4j logger associated with this object
   */
  public Logger getLogger()
  {
    return _logger;
  }

  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------
  // Methods mirroring those of org.apache.log4j.Category
  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------

  /**
   * Set the level of this Category. If you are passing any of Level.DEBUG,
   * Level.INFO, Level.WARN, Level.ERROR, or Level.FATAL as a
   * parameter, you need to case them as Level.
   */
  public void setLevel(Level level)
  {
    // Goes straight to the shared Log4j Logger, so the change also affects code that logs through
    // the plain Logger of the same name.
    _logger.setLevel(level);
  }

  /**
   * Check whether this category is enabled for a given {@link Level} passed as parameter.
   * <p>See also {@link #isDebugEnabled}.
   */
  public boolean isEnabledFor(Level level)
  {
    return _logger.isEnabledFor(level);
  }

  /**
   Return the assigned Level, if any, for this Category.

   @return Level - the assigned Level, can be null.
   */
  public Level getLevel()
  {
    return _logger.getLevel();
  }

  /**
   * Log a message object with the given log level.
   */
  public void log(Level level, Object message)
  {
    doRateLimitedLog(level, message, null);
  }

  /**
   * Log a message object and a throwable with the given log level.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#log(org.apache.log4j.Priority, java.lang.Object, java.lang.Throwable)"
   * >org.apache.log4j.Category.log(Priority, Object, Throwable)</a>
   *
   * @param level
   * @param message
   * @param throwable
   */
  public void log(Level level, Object message, Throwable throwable)
  {
    doRateLimitedLog(level, message, throwable);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.trace(Object)</code> with the
   * specified parameter to post a log request to log4j. This is convenient
   * because the programmer doesn't have to explicitly import the Level class or
   * understand the log4j internals thus making code more readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#trace(java.lang.Object)"
   * >org.apache.log4j.Category.trace(Object)</a>
   *
   * @param message
   */
  public void trace(Object message)
  {
    doRateLimitedLog(Level.TRACE, message, null);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.trace(Object, Throwable)</code>
   * with the specified parameters to post a log request to log4j. This is
   * convenient because the programmer doesn't have to explicitly import the
   * Level class or understand the log4j internals thus making code more
   * readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#trace(java.lang.Object,%20java.lang.Throwable)"
   * >org.apache.log4j.Category.trace(Object, Throwable)</a>
   *
   * @param message
   * @param throwable
   */
  public void trace(Object message, Throwable throwable)
  {
    doRateLimitedLog(Level.TRACE, message, throwable);
  }

  /**
   * Check if the logger is enabled for the TRACE Level. It is a
   * convenience method to avoid expensive operations (e.g. constructing a
   * large message) for logs.
   */
  public boolean isTraceEnabled()
  {
    return _logger.isEnabledFor(Level.TRACE);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.debug(Object)</code> with the
   * specified parameter to post a log request to log4j. This is convenient
   * because the programmer doesn't have to explicitly import the Level class or
   * understand the log4j internals thus making code more readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#debug(java.lang.Object)"
   * >org.apache.log4j.Category.debug(Object)</a>
   *
   * @param message
   */
  public void debug(Object message)
  {
    doRateLimitedLog(Level.DEBUG, message, null);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.debug(Object, Throwable)</code>
   * with the specified parameters to post a log request to log4j. This is
   * convenient because the programmer doesn't have to explicitly import the
   * Level class or understand the log4j internals thus making code more
   * readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#debug(java.lang.Object,%20java.lang.Throwable)"
   * >org.apache.log4j.Category.debug(Object, Throwable)</a>
   *
   * @param message
   * @param throwable
   */
  public void debug(Object message, Throwable throwable)
  {
    doRateLimitedLog(Level.DEBUG, message, throwable);
  }

  /**
   * Check if the logger is enabled for the DEBUG Level. It is a
   * convenience method to avoid expensive operations (e.g. constructing a
   * large message) for logs.
   */
  public boolean isDebugEnabled()
  {
    return _logger.isEnabledFor(Level.DEBUG);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.info(Object)</code> with the
   * specified parameter to post a log request to log4j. This is convenient
   * because the programmer doesn't have to explicitly import the Level class or
   * understand the log4j internals thus making code more readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#info(java.lang.Object)"
   * >org.apache.log4j.Category.info(Object)</a>
   *
   * @param message
   */
  public void info(Object message)
  {
    doRateLimitedLog(Level.INFO, message, null);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.info(Object, Throwable)</code>
   * with the specified parameters to post a log request to log4j. This is
   * convenient because the programmer doesn't have to explicitly import the
   * Level class or understand the log4j internals thus making code more
   * readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#info(java.lang.Object,%20java.lang.Throwable)"
   * >org.apache.log4j.Category.info(Object, Throwable)</a>
   *
   * @param message
   * @param throwable
   */
  public void info(Object message, Throwable throwable)
  {
    doRateLimitedLog(Level.INFO, message, throwable);
  }

  /**
   * Check if the logger is enabled for the INFO Level. It is a
   * convenience method to avoid expensive operations (e.g. constructing a
   * large message) for logs.
   */
  public boolean isInfoEnabled()
  {
    return _logger.isEnabledFor(Level.INFO);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.warn(Object)</code> with the
   * specified parameter to post a log request to log4j. This is convenient
   * because the programmer doesn't have to explicitly import the Level class or
   * understand the log4j internals thus making code more readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#warn(java.lang.Object)"
   * >org.apache.log4j.Category.warn(Object)</a>
   *
   * @param message
   */
  public void warn(Object message)
  {
    doRateLimitedLog(Level.WARN, message, null);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.warn(Object, Throwable)</code>
   * with the specified parameters to post a log request to log4j. This is
   * convenient because the programmer doesn't have to explicitly import the
   * Level class or understand the log4j internals thus making code more
   * readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#warn(java.lang.Object,%20java.lang.Throwable)"
   * >org.apache.log4j.Category.warn(Object, Throwable)</a>
   *
   * @param message
   * @param throwable
   */
  public void warn(Object message, Throwable throwable)
  {
    doRateLimitedLog(Level.WARN, message, throwable);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.error(Object)</code> with the
   * specified parameter to post a log request to log4j. This is convenient
   * because the programmer doesn't have to explicitly import the Level class or
   * understand the log4j internals thus making code more readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#error(java.lang.Object)"
   * >org.apache.log4j.Category.error(Object)</a>
   *
   * @param message
   */
  public void error(Object message)
  {
    doRateLimitedLog(Level.ERROR, message, null);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.error(Object, Throwable)</code>
   * with the specified parameters to post a log request to log4j. This is
   * convenient because the programmer doesn't have to explicitly import the
   * Level class or understand the log4j internals thus making code more
   * readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#error(java.lang.Object,%20java.lang.Throwable)"
   * >org.apache.log4j.Category.error(Object, Throwable)</a>
   *
   * @param message
   * @param throwable
   */
  public void error(Object message, Throwable throwable)
  {
    doRateLimitedLog(Level.ERROR, message, throwable);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.fatal(Object)</code> with the
   * specified parameter to post a log request to log4j. This is convenient
   * because the programmer doesn't have to explicitly import the Level class or
   * understand the log4j internals thus making code more readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#fatal(java.lang.Object)"
   * >org.apache.log4j.Category.fatal(Object)</a>
   *
   * @param message
   */
  public void fatal(Object message)
  {
    doRateLimitedLog(Level.FATAL, message, null);
  }

  /**
   * If the logger Level is equal to or lower than the level represented by
   * this convenience method, call <code>this.fatal(Object, Throwable)</code>
   * with the specified parameters to post a log request to log4j. This is
   * convenient because the programmer doesn't have to explicitly import the
   * Level class or understand the log4j internals thus making code more
   * readable.
   *
   * Refer to the interface definition on <a href=
   * "http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/Category.html#fatal(java.lang.Object,%20java.lang.Throwable)"
   * >org.apache.log4j.Category.fatal(Object, Throwable)</a>
   *
   * @param message
   * @param throwable
   */
  public void fatal(Object message, Throwable throwable)
  {
    doRateLimitedLog(Level.FATAL, message, throwable);
  }

  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------
  // Private methods
  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------

  private RateLimitingLogger(Logger logger)
  {
    _logger = logger;
  }

  /**
   * Returns true only if the message was handed to Log4j.
   */
  private boolean doRateLimitedLog(Priority level, Object message, Throwable throwable)
  {
    // Messages below the logger's level return here, before any counting, so they never use up
    // quota or open a window.
    if(!_logger.isEnabledFor(level)) return false;

    long now = System.currentTimeMillis();
    Window oldWindow = null;
    boolean shouldLog = true;

    // The Window time for rate limiting should be coarse grained - keep it simple with synchronized.
    synchronized(this)
    {
      if(_window == null)
      {
        _window = new Window(now);
      }
      else if (_window._windowStartTS + _windowDurationMillis <= now)
      {
        oldWindow = _window;
        _window = new Window(now);
      }

      // Counting also happens while rate limiting is disabled. Enabling it mid-window can
      // therefore suppress at once if the count is already over the quota.
      _window._windowMessageCount++;

      // Check if quota exceeded for time window AND if rate limiting is turned on for this logger.
      if(_window._windowMessageCount > _maxMessagesPerWindow && _rateLimitingEnabled)
      {
        _window._suppressedMessageCount++;
        shouldLog = false;
      }
    }

    // The summary is written only when a later message opens a new window. If no message follows,
    // the last window's suppressed count is never written. It is logged directly through _logger,
    // so it bypasses the quota. Being at INFO, it is filtered out when the logger's level is above
    // INFO. The span reported runs from the old window's start to now, so it can exceed the window
    // duration after a quiet period.
    if(oldWindow != null && oldWindow._suppressedMessageCount > 0)
    {
      // Report the suppressed count of the window that just ended, over its actual elapsed time.
      _logger.info("Suppressed " + oldWindow._suppressedMessageCount + " log messages in the past " +
          TimeFormat.formatTimespan(now - oldWindow._windowStartTS));
    }

    // Appender I/O happens without holding this instance's monitor. A slow appender therefore
    // delays only its own caller, not other threads' quota checks.
    if(shouldLog)
    {
      // Log outside the synchronized block.
      if(throwable == null)
      {
        _logger.log(level, message);
      }
      else
      {
        _logger.log(level, message, throwable);
      }
    }

    return shouldLog;
  }

  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------
  // Package methods
  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------

  /**
   * Get all RateLimitingLogger objects
   */
  static Collection<RateLimitingLogger> getAllRateLimitingLoggers()
  {
    // Read-only view backed by the live map. It includes loggers added later, and iterating it
    // never throws ConcurrentModificationException.
    return Collections.unmodifiableCollection(_rlloggers.values());
  }

  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------
  // toString method
  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    // Each getter takes the monitor separately, so the printed values may come from different
    // moments if an admin call runs concurrently.
    return new StringBuilder().append("RateLimitingLogger:  ")
        .append("name=(").append(getName()).append(")")
        .append(" level=(").append(getLevel()).append(")")
        .append(" rateLimitingEnabled=(").append(isRateLimitingEnabled()).append(")")
        .append(" maxMessagesPerWindow=(").append(getMaxMessagesPerWindow()).append(")")
        .append(" windowDurationMillis=(").append(TimeFormat.formatTimespan(getWindowDurationMillis())).append(")").toString();
  }

  /**
   * Get the name of this logger
   *
   * @return the name of this logger
   */
  public String getName()
  {
    return _logger.getName();
  }

  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------
  // Inner class Window
  //--------------------------------------------------------------------------------------------------------------------------
  //--------------------------------------------------------------------------------------------------------------------------

  private static final class Window
  {
    /**
     * Window fields are read and changed only under the outer instance's monitor.
     * _windowMessageCount includes suppressed messages.
     */
    private final long _windowStartTS;
    private int _windowMessageCount;
    private int _suppressedMessageCount;

    public Window(long windowStartTS)
    {
      _windowStartTS = windowStartTS;
    }
  }
}
