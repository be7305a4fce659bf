// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store;

import java.util.Arrays;
import java.util.Comparator;

/** Compares two values by their JSON form: 0 when equal. */
public class PropertyJsonComparator<T> implements Comparator<T>
{
  private final PropertyJsonSerializer<T> _serializer;

  public PropertyJsonComparator(Class<T> clazz)
  {
    _serializer = new PropertyJsonSerializer<T>(clazz);
  }

  @Override
  public int compare(T a, T b)
  {
    if (a == null || b == null)
    {
      return a == b ? 0 : (a == null ? -1 : 1);
    }
    try
    {
      byte[] x = _serializer.serialize(a);
      byte[] y = _serializer.serialize(b);
      return Arrays.equals(x, y) ? 0 : new String(x, "UTF-8").compareTo(new String(y, "UTF-8"));
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
  }
}
