package com.linkedin.espresso.common.hash;

/**
 * Maps a key to one of a number of buckets (the partition of a key).
 */
public interface HashFunction
{
  /**
   * @return the bucket of the key, in [0, numBuckets)
   */
  long hash(long key, int numBuckets);

  /**
   * @return the bucket of the key, in [0, numBuckets)
   */
  long hash(byte[] key, int numBuckets);
}
