package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;

import java.util.List;

/**
 * Index failure recorder facilities.
 */
public interface IndexFailureRecorder
{
  /**
   * Record the given key with the SCN upon index failure.
   *
   * @param key       the non-indexed resource key.
   * @param indexSCN  the index SCN at which the resource is not indexed.
   */
  public void recordFailure(PartitionAwareResourceKey key, EspressoSCN indexSCN);

  /**
   * Clear one record of the given key.
   *
   * @param key    the resource key that the record needs to be removed for.
   */
  public void clearFailure(PartitionAwareResourceKey key);

  /**
   * Check whether the given key has fixable failure beyond the given minimum SCN.
   * The failure can be marked as fixable directly after recording it, or more proper
   * with some delay, depending on the implementation of the recorder.
   *
   * @param keys the keys of a batch to check whether it has a fixable failure or not.
   * @param minSCN the given minimum SCN used in checking.
   * @return whether the given key has fixable failure beyond the given minimum SCN.
   */
  public boolean hasFixableFailure(List<PartitionAwareResourceKey> keys, EspressoSCN minSCN);

  /**
   * Clear all records in the index failure recorder.
   */
  public void clear();

  /**
   * Returned as an int, while both cumulative counts below are returned as long.
   */
  public int getNumFailures();

  /**
   * Cumulative count of recorded failures; the interface does not say whether clear() resets it.
   */
  public long getTotalNumFailures();

  /**
   * Cumulative count of repairs, kept separately from the failure counts above.
   */
  public long getTotalNumRepairs();
}
