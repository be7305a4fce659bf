package com.linkedin.espresso.store.connection;

/**
 * A position in a table scan, handed in and filled in by {@link LISocketConnection#get}.
 */
public class Offset
{
  private long _value;

  public Offset(long value)
  {
    _value = value;
  }

  public long getValue()
  {
    return _value;
  }

  public void setValue(long value)
  {
    _value = value;
  }
}
