// Stand-in for LinkedIn's com.linkedin.util.Pair (LinkedIn util library, not served by any registry).
package com.linkedin.util;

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
    Pair<?, ?> p = (Pair<?, ?>) o;
    return (_first == null ? p._first == null : _first.equals(p._first))
        && (_second == null ? p._second == null : _second.equals(p._second));
  }

  @Override
  public int hashCode()
  {
    return (_first == null ? 0 : _first.hashCode()) * 31 + (_second == null ? 0 : _second.hashCode());
  }

  @Override
  public String toString()
  {
    return "(" + _first + ", " + _second + ")";
  }
}
