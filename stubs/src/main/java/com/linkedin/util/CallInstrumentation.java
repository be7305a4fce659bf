// Stand-in for LinkedIn's com.linkedin.util.CallInstrumentation (LinkedIn util library, not served by any registry).
package com.linkedin.util;

/**
 * Call statistics, as exposed over JMX. Call times are in milliseconds, over the tracker's recent interval.
 */
public interface CallInstrumentation
{
  long getCallCountTotal();

  long getErrorCountTotal();

  double getErrorRate();

  long getConcurrency();

  int getConcurrentMax();

  long getCallTime50Pct();

  long getCallTime90Pct();

  long getCallTime95Pct();

  long getCallTime99Pct();

  double getCallTimeAvg();

  long getCallTimeMax();

  long getCallTimeMin();

  double getCallTimeStdDev();
}
