// Stand-in for LinkedIn's com.linkedin.util.CallTracker (LinkedIn util library, not served by any registry).
package com.linkedin.util;

/**
 * Counts calls, their errors, their concurrency and the durations of the recent ones.
 */
public interface CallTracker
{
  CallCompletion startCall();

  long getCallCount();

  long getErrorCount();

  /** @return the calls started and not yet ended */
  long getCurrentConcurrency();

  /** @return the highest concurrency seen */
  int getMaxConcurrency();

  /** @return the durations (ms) of the calls that ended within the tracker's interval, in no order */
  long[] getRecentCallTimes();
}
