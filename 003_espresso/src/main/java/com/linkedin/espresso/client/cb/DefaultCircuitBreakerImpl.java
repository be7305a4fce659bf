/*
 * Decides whether Espresso client requests should be refused. Each tracked response adds a call to
 * a total counter and, for failures, to a failure counter, and a failure can set a tripped flag
 * once count or rate limits are passed. Callers first call testBreaker, which throws
 * EspressoUnavailableException while tripped, then report the outcome through one of the
 * trackResponse methods. The flag, both trackers and the start time are shared state guarded by
 * one read-write lock, and the listener list has its own lock. Listeners hear of failed requests,
 * trips and resets, and the flag stays set until reset() is called.
 */
package com.linkedin.espresso.client.cb;

import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.operations.EspressoClientRequest;
import com.linkedin.espresso.pub.operations.EspressoClientResponse;
import com.linkedin.util.CallsInLastTimeTracker;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.xeril.util.clock.Timespan;
import org.xeril.util.config.ConfigHelper;

/**
 * This class maintains counts of failures and non-failing responses and trips the circuit breaker if certain
 * conditions are met. These conditions are:
 *
 * - The total number of failures over the interval exceeds the maximum number of allowed failures
 *    (_maxFailuresPerInterval). This is checked only if _maxFailuresPerInterval >= 0.
 *
 * - The ratio of failures to all tracked calls exceeds a given rate (_maxFailureRate). This is checked
 *    only if _maxFailureRate >= 0.
 *
 * Once the circuit breaker is tripped, it will only reset itself when reset() is called. Time is tracked in intervals
 * and buckets within each interval. For example if interval is 30 seconds and bucket size is 3, then each bucket
 * corresponds to a 10 second interval. Each of these are used to keep track of the number of failed calls during the
 * most recent some 10 second interval. It is possible to make such sub-intervals smaller by increasing the number of
 * buckets.
 *
 * IMPORTANT!!!! The client is resposnible for making sure the circuit breaker is checked before a request is issued.
 */
public class DefaultCircuitBreakerImpl implements CircuitBreaker, DefaultCircuitBreakerMBean
{
  /**
   * Length of the window both trackers cover; cast to int milliseconds whenever the trackers are
   * built or rebuilt.
   */
  private final Timespan                 _interval;
  private final int                      _numberOfBuckets;
  /**
   * Failure-count limit; a negative value turns the count check off, and the check trips only when
   * failures strictly exceed it.
   */
  private final int                      _maxFailuresPerInterval;
  /**
   * Failure-rate limit as a fraction of tracked calls; a negative value turns the rate check off.
   */
  private final double                   _maxFailureRate;
  /**
   * Neither check can trip until the total tracker reports at least this many calls.
   */
  private final int                      _minRequestsBeforeFailure;
  /**
   * Milliseconds that must pass after construction or the last reset before either check can trip.
   */
  private final long                     _minimumTimeBeforeFailure;
  /**
   * Response statuses that trackResponse counts as failures; built once from the comma-separated
   * config string.
   */
  private final EnumSet<ResponseStatus>  _failureStatusCodes;

  /**
   * Counts every tracked call; reset replaces it rather than clearing it, which is why it is not
   * final.
   */
  private CallsInLastTimeTracker         _totalTracker;
  private CallsInLastTimeTracker         _failureTracker;
  /**
   * Read and written only while _lock is held.
   */
  private boolean                        _tripped;
  private final ReadWriteLock            _lock                   = new ReentrantReadWriteLock();
  /**
   * Set at construction and at reset; measured against _minimumTimeBeforeFailure.
   */
  private long                           _startTime;

  /**
   * Guarded by _listenerLock: the write lock for add and remove, the read lock for every
   * notification loop.
   */
  private final List<CircuitBreakerListener> _listeners          = new ArrayList<CircuitBreakerListener>();
  private final ReadWriteLock                _listenerLock       = new ReentrantReadWriteLock();

  private static final Logger            _log                    = Logger.getLogger(DefaultCircuitBreakerImpl.class);

  /**
   * Reads every setting from the Config getters, in the order the main constructor takes them.
   */
  public DefaultCircuitBreakerImpl(Config config) throws Exception
  {
    this(
        config.getInterval(),
        config.getNumberOfBuckets(),
        config.getMaxFailuresPerInterval(),
        config.getMaxFailureRate(),
        config.getMinRequestsBeforeFailure(),
        config.getMinimumTimeBeforeFailure(),
        config.getFailureStatusCodes(),
        config.getInitialState());
  }

  /**
   * Sets the limits, parses the status codes (which throws on an unknown name), and starts both
   * trackers and the clock; an initialState of true creates an already tripped breaker.
   */
  public DefaultCircuitBreakerImpl(Timespan interval,
                                   int numberOfBuckets,
                                   int maxFailuresPerInterval,
                                   double maxFailureRate,
                                   int minRequestsBeforeFailure,
                                   Timespan minimumTimeBeforeFailure,
                                   String failureStatusCodes,
                                   boolean initialState) throws Exception
  {
    _interval = interval;
    _numberOfBuckets = numberOfBuckets;
    _maxFailuresPerInterval = maxFailuresPerInterval;
    _maxFailureRate = maxFailureRate;
    _minimumTimeBeforeFailure = minimumTimeBeforeFailure.getDurationInMilliseconds();
    _minRequestsBeforeFailure = minRequestsBeforeFailure;
    _failureStatusCodes = convertStringSetToEnumSet(failureStatusCodes);
    _tripped = initialState;
    _failureTracker = new CallsInLastTimeTracker(_numberOfBuckets, (int) _interval.getDurationInMilliseconds());
    _totalTracker = new CallsInLastTimeTracker(_numberOfBuckets, (int) _interval.getDurationInMilliseconds());
    _startTime = System.currentTimeMillis();

    _log.info("Created a new DefaultCircuitBreakerImpl. " +
        "_interval=" + _interval + ";" +
        " _maxFailuresPerInterval=" + _maxFailuresPerInterval + ";" +
        " _maxFailureRate=" + _maxFailureRate + ";" +
        " _minimumTimeBeforeFailure=" + minimumTimeBeforeFailure + ";" +
        " initialState=" + initialState + ";" +
        " _numberOfBuckets=" + _numberOfBuckets + ";" +
        " _failureStatusCodes=" + _failureStatusCodes);
  }

  /**
   * Parses a comma-separated list of ResponseStatus names, each trimmed and upper-cased; a blank
   * string yields an empty set, so no response status counts as a failure.
   */
  private EnumSet<ResponseStatus> convertStringSetToEnumSet(String failureStatusCodes) throws Exception
  {
    failureStatusCodes = failureStatusCodes.trim();
    if(failureStatusCodes.equals(""))
    {
      return EnumSet.noneOf(ResponseStatus.class);
    }
    String[] failureStatusCodesArray = failureStatusCodes.split(",");
    // EnumSet.of takes the first element apart from the varargs, so the array has one slot fewer
    // than the split; split drops trailing empty pieces, so "X," gives one piece and a zero-length
    // array.
    ResponseStatus[] statuses = new ResponseStatus[failureStatusCodesArray.length - 1]; // first one must be given separately
    ResponseStatus firstStatus = null;
    int counter = 0;
    for (String statusStr: failureStatusCodesArray)
    {
      try
      {
        // valueOf throws for an unknown or empty name, such as the empty piece from a leading or
        // doubled comma; repeated names are fine because the EnumSet keeps one copy.
        ResponseStatus rs = ResponseStatus.valueOf(statusStr.trim().toUpperCase());
        if (firstStatus == null)
        {
          firstStatus = rs;
        }
        else
        {
          statuses[counter++] = rs;
        }
      }
      catch (Exception exc)
      {
        _log.error(String.format("Could not convert %s into a ResponseStatus type.", statusStr.toUpperCase()));
        // The error is logged and then rethrown, so construction fails instead of running with a
        // partial set.
        throw exc;
      }
    }
    return EnumSet.of(firstStatus, statuses);
  }

  @Override
  public boolean isTripped()
  {
    // The read lock lets many threads check the flag at once, while trackCall, trip and reset take
    // the write lock.
    _lock.readLock().lock();
    try
    {
      return _tripped;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public void reset()
  {
    // Fresh trackers and a new start time drop all earlier counts and restart the minimum-time
    // guard, so the breaker cannot trip again until that time passes and enough calls arrive.
    _lock.writeLock().lock();
    try
    {
      _tripped = false;
      _failureTracker = new CallsInLastTimeTracker(_numberOfBuckets, (int)_interval.getDurationInMilliseconds());
      _totalTracker = new CallsInLastTimeTracker(_numberOfBuckets, (int)_interval.getDurationInMilliseconds());
      _startTime = System.currentTimeMillis();
    }
    finally
    {
      _lock.writeLock().unlock();
    }

    // Listeners are notified after _lock is released, so callbacks never run while the state lock
    // is held.
    _listenerLock.readLock().lock();
    try
    {
      for(CircuitBreakerListener listener : _listeners)
      {
        listener.breakerReset();
      }
    }
    finally
    {
      _listenerLock.readLock().unlock();
    }

  }

  /**
   * Sets the flag and notifies listeners even if it was already set; the counters are left as they
   * are.
   */
  @Override
  public void trip()
  {
    _lock.writeLock().lock();
    try
    {
      _tripped = true;
    }
    finally
    {
      _lock.writeLock().unlock();
    }

    _listenerLock.readLock().lock();
    try
    {
      for(CircuitBreakerListener listener : _listeners)
      {
        listener.breakerTripped();
      }
    }
    finally
    {
      _listenerLock.readLock().unlock();
    }
  }

  /**
   * The check callers must make before issuing a request; it only reads the flag and counts
   * nothing.
   */
  @Override
  public void testBreaker() throws EspressoUnavailableException
  {
    if (isTripped())
    {
      throw new EspressoUnavailableException();
    }
  }

  /**
   * A status in _failureStatusCodes reaches listeners through requestFailed before it is counted
   * as a failure; any other status counts as a success.
   */
  public void trackResponse(EspressoClientRequest request, EspressoClientResponse response)
  {
    ResponseStatus responseStatus =  response.getResponseStatus();
    if (_failureStatusCodes.contains(responseStatus))
    {
      _listenerLock.readLock().lock();
      try
      {
        for (CircuitBreakerListener listener : _listeners)
        {
          listener.requestFailed(request, response);
        }
      }
      finally
      {
        _listenerLock.readLock().unlock();
      }
      trackCall(true);
    }
    else
    {
      trackCall(false);
    }
  }

  /**
   * A thrown error always counts as a failure, whatever the failure status set holds.
   */
  @Override
  public void trackResponse(EspressoClientRequest request, Throwable throwable)
  {
    _listenerLock.readLock().lock();
    try
    {
      for(CircuitBreakerListener listener : _listeners)
      {
        listener.requestFailed(request, throwable);
      }
    }
    finally
    {
      _listenerLock.readLock().unlock();
    }

    trackCall(true);
  }

  /**
   * Duplicates are kept, so a listener added twice is called twice, and removeListener drops one
   * occurrence.
   */
  public void addListener(CircuitBreakerListener listener)
  {
    _listenerLock.writeLock().lock();
    try
    {
      _listeners.add(listener);
    }
    finally
    {
      _listenerLock.writeLock().unlock();
    }
  }

  public void removeListener(CircuitBreakerListener listener)
  {
    _listenerLock.writeLock().lock();
    try
    {
      _listeners.remove(listener);
    }
    finally
    {
      _listenerLock.writeLock().unlock();
    }
  }

  /**
   * Only a failure can trip the breaker, and only while it is not already tripped, so
   * breakerTripped fires at most once per trip from here.
   */
  private void trackCall(boolean isFailure)
  {
    boolean needToCallListener = false;
    _lock.writeLock().lock();
    try
    {
      _totalTracker.addCall();
      if (isFailure)
      {
        _failureTracker.addCall();
        if(!_tripped)
        {
          long endTime = System.currentTimeMillis();
          long elapsedTime = endTime - _startTime;
          // Both counts are read after this call was added, so they include the current call.
          int totalCalls = _totalTracker.getCalls();
          int failureCalls = _failureTracker.getCalls();
          // The guard gives a rate of zero when no calls are counted.
          double failureRate = (totalCalls == 0 ? 0 : ((double) failureCalls) / ((double) totalCalls));
          // Count check. Example: limit 5, minimum 10 requests, and 20 calls of which 6 failed,
          // with the minimum time passed: 6 > 5 trips here, while exactly 5 failures would not.
          if (_maxFailuresPerInterval >= 0 && // this check is enabled
              failureCalls > _maxFailuresPerInterval &&
              elapsedTime >= _minimumTimeBeforeFailure &&
              totalCalls >= _minRequestsBeforeFailure)
          {
            _tripped = true;
            needToCallListener = true;
            _log.info("Tripping circuit breaker because total number of failures (" + failureCalls +
                ") exceeds the maximum number of allowed failures (" +
                _maxFailuresPerInterval + ") in " + _interval);
          }
          else if (_maxFailureRate >= 0.0 &&  // this check is enabled
              failureRate > _maxFailureRate &&
              elapsedTime >= _minimumTimeBeforeFailure &&
              totalCalls >= _minRequestsBeforeFailure)
          {
            // Rate check, reached only when the count check did not trip. With a limit of 0.5, 6
            // failures in 10 calls give 0.6 and trip; 5 in 10 give exactly 0.5 and do not.
            _tripped = true;
            needToCallListener = true;
            _log.info("Tripping circuit breaker because the failure rate (" + failureRate +
                ") exceeds maximum allowed failure rate (" + _maxFailureRate + ").");
          }
        }
      }
    }
    finally
    {
      _lock.writeLock().unlock();
    }

    // Listeners hear of the trip after _lock is released, and only when this call changed the
    // flag.
    if(needToCallListener)
    {
      _listenerLock.readLock().lock();
      try
      {
        for (CircuitBreakerListener listener : _listeners)
        {
          listener.breakerTripped();
        }
      }
      finally
      {
        _listenerLock.readLock().unlock();
      }
    }
  }

  /**
   * Mutable holder filled through setters; each getter passes its boxed field through
   * ConfigHelper.getRequired, and the constructor taking a Config calls every getter.
   */
  public static class Config
  {
    private Timespan             _interval;
    private Integer              _maxFailuresPerInterval;
    private Double               _maxFailureRate;
    private Integer              _minRequestsBeforeFailure;
    private Timespan             _minimumTimeBeforeFailure;
    private Boolean              _initialState;
    private Integer              _numberOfBuckets;
    private String               _failureStatusCodes;

    public Timespan getInterval()
    {
      return ConfigHelper.getRequired(_interval);
    }

    public void setInterval(Timespan interval)
    {
      _interval = interval;
    }

    public int getMaxFailuresPerInterval()
    {
      return ConfigHelper.getRequired(_maxFailuresPerInterval);
    }

    public void setMaxFailuresPerInterval(int maxFailuresPerInterval)
    {
      _maxFailuresPerInterval = maxFailuresPerInterval;
    }

    public double getMaxFailureRate()
    {
      return ConfigHelper.getRequired(_maxFailureRate);
    }

    public void setMaxFailureRate(double maxFailureRate)
    {
      _maxFailureRate = maxFailureRate;
    }

    public int getMinRequestsBeforeFailure()
    {
      return ConfigHelper.getRequired(_minRequestsBeforeFailure);
    }

    public void setMinRequestsBeforeFailure(int minRequestsBeforeFailure)
    {
      _minRequestsBeforeFailure = minRequestsBeforeFailure;
    }

    public Timespan getMinimumTimeBeforeFailure()
    {
      return ConfigHelper.getRequired(_minimumTimeBeforeFailure);
    }

    public void setMinimumTimeBeforeFailure(Timespan minimumTimeBeforeFailure)
    {
      _minimumTimeBeforeFailure = minimumTimeBeforeFailure;
    }

    public boolean getInitialState()
    {
      return ConfigHelper.getRequired(_initialState);
    }

    public void setInitialState(boolean initialState)
    {
      _initialState = initialState;
    }

    public int getNumberOfBuckets()
    {
      return ConfigHelper.getRequired(_numberOfBuckets);
    }

    public void setNumberOfBuckets(int numberOfBuckets)
    {
      _numberOfBuckets = numberOfBuckets;
    }

    public String getFailureStatusCodes()
    {
      return ConfigHelper.getRequired(_failureStatusCodes);
    }

    public void setFailureStatusCodes(String failureStatusCodes)
    {
      _failureStatusCodes = failureStatusCodes;
    }

  }

  @Override
  public String getInterval()
  {
    // Needs no lock, unlike the counters, because _interval is final.
    return _interval.toString();
  }

  @Override
  public int getTotalCalls()
  {
    // Read under the read lock because reset may swap the tracker at any moment.
    _lock.readLock().lock();
    try
    {
      return _totalTracker.getCalls();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public int getFailedCalls()
  {
    _lock.readLock().lock();
    try
    {
      return _failureTracker.getCalls();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public double getFailureRate()
  {
    // Each count takes its own read lock, and zero calls give a rate of 0 instead of a division by
    // zero; for example, 3 failed of 12 gives 0.25.
    int totalCalls = getTotalCalls();
    int failedCalls = getFailedCalls();
    return (totalCalls == 0 ? 0 : ((double)failedCalls) / ((double) totalCalls));
  }
}
