// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

/**
 * Groups keys named "&lt;prefix&gt;_&lt;n&gt;" into buckets of a fixed size: with size 5 the bucket of "db_7"
 * is "db_1" (n / size). Null when the key has no number or the size is 0.
 */
public class ZNRecordBucketizer
{
  private final int _bucketSize;

  public ZNRecordBucketizer(int bucketSize)
  {
    _bucketSize = bucketSize;
  }

  public String getBucketName(String key)
  {
    if (_bucketSize <= 0)
    {
      return null;
    }
    int idx = key.lastIndexOf('_');
    if (idx < 0)
    {
      return null;
    }
    try
    {
      int n = Integer.parseInt(key.substring(idx + 1));
      return key.substring(0, idx) + "_" + (n / _bucketSize);
    }
    catch (NumberFormatException e)
    {
      return null;
    }
  }
}
