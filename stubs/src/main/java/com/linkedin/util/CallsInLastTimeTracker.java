// Stand-in for LinkedIn's com.linkedin.util.CallsInLastTimeTracker (LinkedIn util library, not served by any registry).
package com.linkedin.util;

/**
 * Counts the calls made in the last <code>interval</code> ms as a sliding window of <code>buckets</code> buckets of
 * interval/buckets ms each: a call leaves the count once its whole bucket is older than the interval.
 */
public class CallsInLastTimeTracker
{
  private final long _bucketMs;
  private final int[] _counts;
  private final long[] _bucketStarts;

  public CallsInLastTimeTracker(int buckets, int interval)
  {
    _counts = new int[buckets];
    _bucketStarts = new long[buckets];
    _bucketMs = Math.max(1, interval / buckets);
    java.util.Arrays.fill(_bucketStarts, Long.MIN_VALUE);
  }

  public synchronized void addCall()
  {
    long now = System.currentTimeMillis();
    long start = now - now % _bucketMs;
    int i = (int) ((now / _bucketMs) % _counts.length);
    if (_bucketStarts[i] != start)
    {
      _bucketStarts[i] = start;
      _counts[i] = 0;
    }
    _counts[i]++;
  }

  public synchronized int getCalls()
  {
    long now = System.currentTimeMillis();
    long windowStart = now - now % _bucketMs - _bucketMs * (_counts.length - 1);
    int calls = 0;
    for (int i = 0; i < _counts.length; i++)
    {
      if (_bucketStarts[i] >= windowStart)
      {
        calls += _counts[i];
      }
    }
    return calls;
  }
}
