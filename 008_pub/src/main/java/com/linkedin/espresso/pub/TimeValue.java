/*
 * Holds an immutable amount of time with its unit. Subtraction, ordering and equality first
 * convert both sides to the finer of the two units, so values in different units compare by the
 * time they denote.
 */
package com.linkedin.espresso.pub;

import java.util.concurrent.TimeUnit;

/**
 * An amount of time (or a point on the {@link System#nanoTime()} scale) in a given unit.
 */
public class TimeValue implements Comparable<TimeValue>
{
  private final long _rawValue;
  private final TimeUnit _unit;

  public TimeValue(long value, TimeUnit unit)
  {
    _rawValue = value;
    _unit = unit;
  }

  public long getRawValue()
  {
    return _rawValue;
  }

  public TimeUnit getUnit()
  {
    return _unit;
  }

  public TimeValue convertTo(TimeUnit unit)
  {
    // TimeUnit.convert truncates when the target unit is coarser, so 1500 ms converted to SECONDS
    // is 1.
    return new TimeValue(unit.convert(_rawValue, _unit), unit);
  }

  /**
   * @return this minus other, in the finer of the two units
   */
  public TimeValue difference(TimeValue other)
  {
    TimeUnit unit = finer(_unit, other._unit);
    // Example: 2 SECONDS minus 500 MILLISECONDS gives 1500 MILLISECONDS.
    return new TimeValue(unit.convert(_rawValue, _unit) - unit.convert(other._rawValue, other._unit), unit);
  }

  @Override
  public int compareTo(TimeValue other)
  {
    TimeUnit unit = finer(_unit, other._unit);
    long mine = unit.convert(_rawValue, _unit);
    long theirs = unit.convert(other._rawValue, other._unit);
    return mine < theirs ? -1 : (mine == theirs ? 0 : 1);
  }

  private static TimeUnit finer(TimeUnit a, TimeUnit b)
  {
    // TimeUnit constants run from NANOSECONDS up to DAYS, so the lower ordinal is the finer unit.
    return a.compareTo(b) <= 0 ? a : b;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj instanceof TimeValue && compareTo((TimeValue) obj) == 0;
  }

  @Override
  public int hashCode()
  {
    // Hashes the nanosecond count so that values equal across units, such as 1 s and 1000 ms, hash
    // alike.
    long nanos = TimeUnit.NANOSECONDS.convert(_rawValue, _unit);
    return (int) (nanos ^ (nanos >>> 32));
  }

  @Override
  public String toString()
  {
    return _rawValue + " " + _unit;
  }
}
