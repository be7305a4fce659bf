package com.linkedin.espresso.common.hash;

/**
 * Bob Jenkins' one-at-a-time hash; a long key is hashed over its 8 big-endian bytes.
 * The bucket is the unsigned hash modulo the number of buckets.
 */
public class JenkinsHashFunction implements HashFunction
{
  @Override
  public long hash(long key, int numBuckets)
  {
    byte[] bytes = new byte[8];
    for (int i = 0; i < 8; ++i)
    {
      bytes[i] = (byte) (key >>> (56 - 8 * i));
    }
    return hash(bytes, numBuckets);
  }

  @Override
  public long hash(byte[] key, int numBuckets)
  {
    int h = 0;
    for (byte b : key)
    {
      h += b & 0xFF;
      h += h << 10;
      h ^= h >>> 6;
    }
    h += h << 3;
    h ^= h >>> 11;
    h += h << 15;
    return (h & 0xFFFFFFFFL) % numBuckets;
  }
}
