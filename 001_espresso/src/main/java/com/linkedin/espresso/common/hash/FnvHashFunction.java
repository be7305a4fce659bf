package com.linkedin.espresso.common.hash;

/**
 * The 32-bit FNV-1a hash (Fowler/Noll/Vo); a long key is hashed over its 8 big-endian bytes.
 * The bucket is the unsigned hash modulo the number of buckets.
 */
public class FnvHashFunction implements HashFunction
{
  private static final int FNV_OFFSET_BASIS = 0x811C9DC5;
  private static final int FNV_PRIME = 0x01000193;

  @Override
  public long hash(long key, int numBuckets)
  {
    int h = FNV_OFFSET_BASIS;
    for (int shift = 56; shift >= 0; shift -= 8)
    {
      h = (h ^ (int) ((key >>> shift) & 0xFF)) * FNV_PRIME;
    }
    return (h & 0xFFFFFFFFL) % numBuckets;
  }

  @Override
  public long hash(byte[] key, int numBuckets)
  {
    int h = FNV_OFFSET_BASIS;
    for (byte b : key)
    {
      h = (h ^ (b & 0xFF)) * FNV_PRIME;
    }
    return (h & 0xFFFFFFFFL) % numBuckets;
  }
}
