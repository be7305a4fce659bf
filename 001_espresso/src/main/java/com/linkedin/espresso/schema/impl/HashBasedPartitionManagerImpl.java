/*
 * Maps partition keys to bucket numbers by hashing them into a fixed number of buckets.
 * Configuration flows from Config (default 1024 buckets) through build() to StaticConfig and then
 * to the constructor, which pairs the bucket count with a JenkinsHashFunction. The first
 * constructor lets a caller supply any other hash function.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionKey;
import com.linkedin.espresso.common.api.PartitionManager;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.hash.HashFunction;
import com.linkedin.espresso.common.hash.JenkinsHashFunction;

import org.apache.log4j.Logger;

public class HashBasedPartitionManagerImpl implements PartitionManager
{
  private static final String MODULE = HashBasedPartitionManagerImpl.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);

  private final int _numBuckets;
  private final HashFunction _hashFunction;

  /**
   * HashBasedPartitionManagerImpl constructor
   *
   * @param numBuckets Number of partition buckets to hash into
   * @param hashFunction Hash function used to map keys to buckets
   */
  public HashBasedPartitionManagerImpl(int numBuckets, HashFunction hashFunction)
  {
    _numBuckets = numBuckets;
    _hashFunction = hashFunction;
    LOG.debug("Configured with numBuckets = " + _numBuckets);
  }

  public HashBasedPartitionManagerImpl(StaticConfig config)
  {
    this(config.getNumBuckets(), new JenkinsHashFunction());
  }

  public HashBasedPartitionManagerImpl(Config config) throws InvalidConfigException
  {
    this(config.build());
  }

  @Override
  public int getPartitionId(PartitionKey key)
  {
    int ret;
    // Numeric keys are hashed on their long value, and other keys on the bytes of their string
    // form in the platform default charset.
    if (key.isNumber())
    {
      // The hash function is given the bucket count, and its result is made non-negative with
      // Math.abs, then narrowed to int.
      ret = (int) Math.abs(_hashFunction.hash(key.getKeyNumber().longValue(), _numBuckets));
    }
    else
    {
      ret = (int) Math.abs(_hashFunction.hash(key.getKeyString().getBytes(), _numBuckets));
    }
    return ret;
  }

  @Override
  public int getNumPartitions()
  {
    // Reports the configured bucket count, the same count handed to the hash function, as the
    // number of partitions.
    return _numBuckets;
  }


  /**
   * Static configuration for a <code>HashBasedPartitionManagerImpl</code> object
   */
  public static class StaticConfig
  {
    private final int _numBuckets;

    public int getNumBuckets()
    {
      return _numBuckets;
    }

    public StaticConfig(int numBuckets)
    {
      _numBuckets = numBuckets;
    }
  }

  /**
   * Config builder for a <code>HashBasedPartitionManagerImpl</code> object
   */
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    /**
     * Used when setNumBuckets is never called; build() performs no checks on the value.
     */
    private static final int DEFAULT_NUM_BUCKETS = 1024;

    private int _numBuckets = DEFAULT_NUM_BUCKETS;

    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      return new StaticConfig(_numBuckets);
    }

    public int getNumBuckets()
    {
      return _numBuckets;
    }

    public void setNumBuckets(int numBuckets)
    {
      _numBuckets = numBuckets;
    }
  }
}
