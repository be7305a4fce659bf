/*
 * Converts between millisecond counts and strings of number-unit parts, from days down to ms.
 * formatTimespan divides by each unit in turn, largest first, while parseTimespanToMillis reads a
 * bare number as ms or otherwise sums the parts it consumes.
 */
package com.linkedin.espresso.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats and parses time spans such as "1h30m", "10s" or "1d2h3m4s5ms". A plain number is read as
 * milliseconds.
 */
public class TimeFormat
{
  private static final long[] UNIT_MILLIS = { 24 * 3600 * 1000L, 3600 * 1000L, 60 * 1000L, 1000L, 1L };
  private static final String[] UNIT_NAMES = { "d", "h", "m", "s", "ms" };
  /**
   * "ms" comes before "m" in the alternation so that "5ms" is read as 5 ms rather than 5 minutes
   * followed by a stray "s".
   */
  private static final Pattern PART = Pattern.compile("(\\d+)(ms|d|h|m|s)");

  private TimeFormat()
  {
  }

  public static String formatTimespan(long millis)
  {
    StringBuilder sb = new StringBuilder();
    if (millis < 0)
    {
      sb.append('-');
      millis = -millis;
    }
    // Example: 90061001 ms formats as "1d1h1m1s1ms"; units with a count of 0 are skipped.
    for (int i = 0; i < UNIT_MILLIS.length; ++i)
    {
      long n = millis / UNIT_MILLIS[i];
      if (n > 0)
      {
        sb.append(n).append(UNIT_NAMES[i]);
        millis -= n * UNIT_MILLIS[i];
      }
    }
    return sb.length() == 0 ? "0ms" : sb.toString();
  }

  /**
   * @throws IllegalArgumentException if the string is not a time span
   */
  public static long parseTimespanToMillis(String timespan)
  {
    String s = timespan.trim();
    if (s.matches("\\d+"))
    {
      return Long.parseLong(s);
    }
    Matcher m = PART.matcher(s);
    long millis = 0;
    int pos = 0;
    // Requiring m.start() == pos keeps parts adjacent: in "1h x2m", find would skip ahead, so the
    // loop stops at pos 2.
    while (pos < s.length() && m.find(pos) && m.start() == pos)
    {
      String unit = m.group(2);
      for (int i = 0; i < UNIT_NAMES.length; ++i)
      {
        if (UNIT_NAMES[i].equals(unit))
        {
          millis += Long.parseLong(m.group(1)) * UNIT_MILLIS[i];
        }
      }
      pos = m.end();
    }
    // pos == 0 rejects the empty string and strings that do not start with a part.
    if (pos == 0 || pos != s.length())
    {
      throw new IllegalArgumentException("Not a time span: " + timespan);
    }
    return millis;
  }
}
