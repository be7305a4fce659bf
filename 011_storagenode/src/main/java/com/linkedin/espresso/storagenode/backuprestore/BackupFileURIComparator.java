package com.linkedin.espresso.storagenode.backuprestore;

import java.util.Comparator;

/**
 * Tells whether the backup URI record in the property store is the expected one: 0 when both are
 * equal (or both absent). Other values only order the records by their string form.
 */
public class BackupFileURIComparator<T> implements Comparator<T>
{
  @Override
  public int compare(T current, T expected)
  {
    if (current == null || expected == null)
    {
      return (current == expected) ? 0 : (current == null ? -1 : 1);
    }
    if (current.equals(expected))
    {
      return 0;
    }
    int cmp = current.toString().compareTo(expected.toString());
    return (cmp != 0) ? cmp : 1;
  }
}
