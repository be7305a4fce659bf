/*
 * Collects index metrics from key/value pair samples into a map guarded by its own lock and
 * exposes them through the MBean getters. Samples for counter keys add one to that key's total,
 * while the indexed-document key keeps the latest sampled value. Getters read the map and report 0
 * for keys never sampled.
 */
package com.linkedin.espresso.store.mbeans;

import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.espresso.common.util.Pair;

import java.util.HashMap;
import java.util.Map;

public class IndexStats extends DataCollector implements IndexStatsMBean {
  private final static String COLLECTOR_NAME = "IndexStatsCollector";
  private final Map<String, Long> _statsMap = new HashMap<String, Long>();

  public void notifyDataSample(Object dataSample) {
    // Samples that are not a Pair are dropped without any effect.
    if (!(dataSample instanceof Pair<?, ?>)) {
      return;
    }
    @SuppressWarnings("unchecked")
    Pair<String, Long> statPair = (Pair<String, Long>) dataSample;
    String statKey = statPair.getFirst();
    Long statValue = statPair.getSecond();
    synchronized (_statsMap) {
      // Counters are bumped once per sample; other stats keep the sampled value.
      if (isCounter(statKey)) {
        statValue = _statsMap.get(statKey);
        // The first sample for a counter key stores 1, and the sampled value is ignored; three
        // NumWrites samples of any value give 3.
        statValue = (statValue == null) ? 1L : statValue + 1;
      }
      _statsMap.put(statKey, statValue);
    }
  }

  public String getCollectorName() {
    return COLLECTOR_NAME;
  }

  @Override
  public long getNumQueries() {
    return getValue(KEY_NUM_QUERIES);
  }

  @Override
  public long getNumWrites() {
    return getValue(KEY_NUM_WRITES);
  }

  @Override
  public long getNumSyncIndexErrors() {
    return getValue(KEY_NUM_SYNC_INDEX_ERRORS);
  }

  @Override
  public long getNumAsyncIndexErrors() {
    return getValue(KEY_NUM_ASYNC_INDEX_ERRORS);
  }

  @Override
  public long getNumIndexedDocs() {
    return getValue(KEY_NUM_DOCS);
  }

  /**
   * Every key except NumIndexedDocs counts as a counter, including keys not declared in the MBean
   * interface.
   */
  private static boolean isCounter(String statKey) {
    return !statKey.equals(KEY_NUM_DOCS);
  }

  private long getValue(String statKey) {
    Long value = _statsMap.get(statKey);
    return (value == null ? 0 : value);
  }
}
