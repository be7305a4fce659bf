// Stand-in for LinkedIn's com.linkedin.util.CallTrackerInstrumentation (LinkedIn util library, not served by any
// registry).
package com.linkedin.util;

import java.util.Arrays;

/**
 * CallInstrumentation computed from a CallTracker.
 */
public class CallTrackerInstrumentation implements CallInstrumentation
{
  private final CallTracker _callTracker;

  public CallTrackerInstrumentation(CallTracker callTracker)
  {
    _callTracker = callTracker;
  }

  @Override
  public long getCallCountTotal()
  {
    return _callTracker.getCallCount();
  }

  @Override
  public long getErrorCountTotal()
  {
    return _callTracker.getErrorCount();
  }

  /** @return errors per call since the start */
  @Override
  public double getErrorRate()
  {
    long calls = _callTracker.getCallCount();
    return calls == 0 ? 0.0 : (double) _callTracker.getErrorCount() / calls;
  }

  @Override
  public long getConcurrency()
  {
    return _callTracker.getCurrentConcurrency();
  }

  @Override
  public int getConcurrentMax()
  {
    return _callTracker.getMaxConcurrency();
  }

  @Override
  public long getCallTime50Pct()
  {
    return percentile(50);
  }

  @Override
  public long getCallTime90Pct()
  {
    return percentile(90);
  }

  @Override
  public long getCallTime95Pct()
  {
    return percentile(95);
  }

  @Override
  public long getCallTime99Pct()
  {
    return percentile(99);
  }

  @Override
  public double getCallTimeAvg()
  {
    long[] times = _callTracker.getRecentCallTimes();
    return times.length == 0 ? 0.0 : (double) sum(times) / times.length;
  }

  @Override
  public long getCallTimeMax()
  {
    long[] times = sorted();
    return times.length == 0 ? 0 : times[times.length - 1];
  }

  @Override
  public long getCallTimeMin()
  {
    long[] times = sorted();
    return times.length == 0 ? 0 : times[0];
  }

  @Override
  public double getCallTimeStdDev()
  {
    long[] times = _callTracker.getRecentCallTimes();
    if (times.length == 0)
    {
      return 0.0;
    }
    double mean = (double) sum(times) / times.length;
    double squares = 0;
    for (long t : times)
    {
      squares += (t - mean) * (t - mean);
    }
    return Math.sqrt(squares / times.length);
  }

  /** nearest-rank percentile of the recent call times */
  private long percentile(int pct)
  {
    long[] times = sorted();
    if (times.length == 0)
    {
      return 0;
    }
    int rank = (int) Math.ceil(pct / 100.0 * times.length);
    return times[Math.max(0, rank - 1)];
  }

  private long[] sorted()
  {
    long[] times = _callTracker.getRecentCallTimes();
    Arrays.sort(times);
    return times;
  }

  private static long sum(long[] times)
  {
    long sum = 0;
    for (long t : times)
    {
      sum += t;
    }
    return sum;
  }
}
