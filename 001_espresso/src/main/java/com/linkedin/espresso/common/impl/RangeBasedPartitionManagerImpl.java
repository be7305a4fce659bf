package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.PartitionKey;
import com.linkedin.espresso.common.api.PartitionManager;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;

/**
 * An implementation of PartitionManager that assigns partitions based on fixed size ranges of the key space.
 * The key K is assigned to partition number K / RangeSize .
 */
public class RangeBasedPartitionManagerImpl implements PartitionManager {

  private final int _rangeSize;
  private final int _numBuckets;


  public RangeBasedPartitionManagerImpl(int rangeSize, int numBuckets) {

    _rangeSize = rangeSize;
    _numBuckets = numBuckets;
  }

  /**
   * @param key
   * @return the partition in which this record resides
   *
   * It is assumed here that the partition key is an integer.
   */
  public int getPartitionId(PartitionKey key) {
    int keyValue;
    if (key.isString())
    {
      keyValue = Integer.parseInt(key.getKeyString());
    }
    else
    {
      keyValue = key.getKeyNumber().intValue();
    }

    // Negative keys are rejected here. Non-numeric string keys fail earlier, with
    // NumberFormatException from Integer.parseInt.
    if(keyValue < 0)
      throw new IllegalArgumentException("Use a positive valued partition key");

    // Example: with a range size of 1000, keys 0 to 999 go to partition 0 and key 2500 to
    // partition 2. A range size of zero throws ArithmeticException.
    return keyValue/_rangeSize;
  }


  /**
   * @return the total number of storage partitions
   */
  public int getNumPartitions() {
    return _numBuckets;
  }

  /*
   * Config for RangeBasedPartitionManagerImpl
   */
  public static class StaticConfig
  {
    private final int _rangeSize;
    private final int _numBuckets;


    public int getRangeSize()
    {
      return _rangeSize;
    }


    public int getNumBuckets()
    {
      return _numBuckets;
    }


    public StaticConfig(int rangeSize, int numBuckets)
    {
      super();
      this._rangeSize = rangeSize ;
      this._numBuckets = numBuckets ;
    }
  }

  /**
   * Mutable builder; build() copies the current range size and bucket count into an immutable
   * StaticConfig.
   */
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    private int _rangeSize;
    private int _numBuckets;


    public Config()
    {
    }

    public StaticConfig build() throws InvalidConfigException
    {
      return new StaticConfig(_rangeSize, _numBuckets);
    }

    public int getRangeSize()
    {
      return _rangeSize;
    }
    public void setRangeSize(int rangeSize)
    {
      _rangeSize = rangeSize;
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
