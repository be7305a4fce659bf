/*
 * Holds two values, either of which may be null, with equality by value and a hash that combines
 * both.
 */
package com.linkedin.espresso.common.util;

/**
 * An immutable pair of values.
 */
public class Pair<A, B>
{
  private final A _first;
  private final B _second;

  public Pair(A first, B second)
  {
    _first = first;
    _second = second;
  }

  public A getFirst()
  {
    return _first;
  }

  public B getSecond()
  {
    return _second;
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof Pair))
    {
      return false;
    }
    Pair<?, ?> other = (Pair<?, ?>) o;
    // Type arguments are erased at runtime, so pairs declared with different types are equal when
    // their contents are equal.
    return (_first == null ? other._first == null : _first.equals(other._first))
        && (_second == null ? other._second == null : _second.equals(other._second));
  }

  @Override
  public int hashCode()
  {
    // Example: hashes 1 and 2 give 31 * 1 + 2 = 33. A null counts as 0.
    return 31 * (_first == null ? 0 : _first.hashCode()) + (_second == null ? 0 : _second.hashCode());
  }

  @Override
  public String toString()
  {
    return "(" + _first + ", " + _second + ")";
  }
}
