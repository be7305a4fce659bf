// Stand-in for LinkedIn's com.linkedin.util.CallTrackerImpl (LinkedIn util library, not served by any registry).
package com.linkedin.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A CallTracker keeping totals and the durations of the calls that ended within the last <code>interval</code> ms.
 */
public class CallTrackerImpl implements CallTracker
{
  public static final long DEFAULT_INTERVAL = 60000L;
  public static final int DEFAULT_CALLS_IN_LAST_SECOND_PRECISION = 10;
  public static final Clock DEFAULT_CLOCK = new Clock()
  {
    @Override
    public long currentTimeMillis()
    {
      return System.currentTimeMillis();
    }
  };

  private final long _interval;
  private final Clock _clock;
  private final CallsInLastTimeTracker _callsInLastSecond;
  /** {end time, duration} of the recently ended calls, oldest first */
  private final Deque<long[]> _recent = new ArrayDeque<long[]>();
  private long _callCount;
  private long _errorCount;
  private long _concurrency;
  private int _maxConcurrency;

  public CallTrackerImpl(long interval, int callsInLastSecondPrecision, Clock clock)
  {
    _interval = interval;
    _clock = clock;
    _callsInLastSecond = new CallsInLastTimeTracker(callsInLastSecondPrecision, 1000);
  }

  @Override
  public CallCompletion startCall()
  {
    final long start = _clock.currentTimeMillis();
    synchronized (this)
    {
      _callCount++;
      _concurrency++;
      _maxConcurrency = (int) Math.max(_maxConcurrency, _concurrency);
    }
    _callsInLastSecond.addCall();
    final AtomicBoolean ended = new AtomicBoolean();
    return new CallCompletion()
    {
      @Override
      public void endCall()
      {
        end(false);
      }

      @Override
      public void endCallWithError()
      {
        end(true);
      }

      private void end(boolean error)
      {
        if (ended.compareAndSet(false, true))
        {
          long now = _clock.currentTimeMillis();
          synchronized (CallTrackerImpl.this)
          {
            _concurrency--;
            if (error)
            {
              _errorCount++;
            }
            _recent.addLast(new long[] {now, now - start});
            expire(now);
          }
        }
      }
    };
  }

  private void expire(long now)
  {
    while (!_recent.isEmpty() && _recent.peekFirst()[0] <= now - _interval)
    {
      _recent.removeFirst();
    }
  }

  @Override
  public synchronized long getCallCount()
  {
    return _callCount;
  }

  @Override
  public synchronized long getErrorCount()
  {
    return _errorCount;
  }

  @Override
  public synchronized long getCurrentConcurrency()
  {
    return _concurrency;
  }

  @Override
  public synchronized int getMaxConcurrency()
  {
    return _maxConcurrency;
  }

  public int getCallsInLastSecond()
  {
    return _callsInLastSecond.getCalls();
  }

  @Override
  public synchronized long[] getRecentCallTimes()
  {
    expire(_clock.currentTimeMillis());
    long[] times = new long[_recent.size()];
    int i = 0;
    for (long[] call : _recent)
    {
      times[i++] = call[1];
    }
    return times;
  }
}
