// Stand-in for LinkedIn's org.xeril.util.clock.Timespan (xeril util library, not served by any registry).
package org.xeril.util.clock;

import java.util.concurrent.TimeUnit;

/**
 * An immutable length of time, kept in milliseconds. Text form: a number followed by a unit, e.g. "500ms", "10s",
 * "5m", "2h", "1d" (a bare number is milliseconds).
 */
public class Timespan
{
  private final long _durationInMilliseconds;

  public Timespan(long durationInMilliseconds)
  {
    _durationInMilliseconds = durationInMilliseconds;
  }

  public Timespan(long duration, TimeUnit unit)
  {
    this(unit.toMillis(duration));
  }

  public long getDurationInMilliseconds()
  {
    return _durationInMilliseconds;
  }

  public static Timespan parse(String timespan)
  {
    String s = timespan.trim();
    int i = 0;
    while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '-'))
    {
      i++;
    }
    long value = Long.parseLong(s.substring(0, i));
    String unit = s.substring(i).trim();
    if (unit.isEmpty() || unit.equals("ms"))
    {
      return new Timespan(value);
    }
    if (unit.equals("s"))
    {
      return new Timespan(value, TimeUnit.SECONDS);
    }
    if (unit.equals("m"))
    {
      return new Timespan(value, TimeUnit.MINUTES);
    }
    if (unit.equals("h"))
    {
      return new Timespan(value, TimeUnit.HOURS);
    }
    if (unit.equals("d"))
    {
      return new Timespan(value, TimeUnit.DAYS);
    }
    throw new IllegalArgumentException("Not a timespan: " + timespan);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof Timespan && ((Timespan) o)._durationInMilliseconds == _durationInMilliseconds;
  }

  @Override
  public int hashCode()
  {
    return (int) (_durationInMilliseconds ^ (_durationInMilliseconds >>> 32));
  }

  @Override
  public String toString()
  {
    return _durationInMilliseconds + "ms";
  }
}
