/*
 * Collects per-request statistics from RequestProcessingStats samples and exposes them as JMX
 * attributes. notifyDataSample forwards each such sample to addStats, which, under the write lock,
 * updates the request counters, a few standalone gauges and one latency gauge per GaugeType. The
 * getters read the same maps and gauges under the read lock, so a getter never sees a sample half
 * applied. Every gauge and counter is created in the constructor and the maps are not changed
 * afterwards, so lookups by any enum value find an entry.
 */
package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.espresso.common.monitoring.GaugeMonitor;
import com.linkedin.espresso.common.monitoring.RateMonitor;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.storagenode.monitoring.CounterType;
import com.linkedin.espresso.storagenode.monitoring.GaugeType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A simple monitoring tool collecting statistics on request latencies and counts.
 */
public class StorageNodeMonitor extends DataCollector implements StorageNodeMonitorMBean {
  /**
   * Sample window size passed to the windowed gauges; it is not changed after construction.
   */
  private int _windowSize;
  private final ReadWriteLock                  _lock       = new ReentrantReadWriteLock();
  /**
   * One millisecond gauge per GaugeType, fed from the request's latency values in addStats.
   */
  private final Map<GaugeType, GaugeMonitor>   _gauges     = new HashMap<GaugeType, GaugeMonitor>();
  /**
   * One rate monitor per CounterType, each started at construction.
   */
  private final Map<CounterType, RateMonitor> _counters   =
      new HashMap<CounterType, RateMonitor>();
  private final GaugeMonitor _concurrencyLevel;
  private final GaugeMonitor _maxScn;
  private final GaugeMonitor _indexQueryResultSize;
  private final GaugeMonitor _numIndexSegments;

  /**
   * windowSize is unboxed into an int, so passing null throws NullPointerException. The MAX_SCN
   * and segment-count gauges use a window size of 1 instead of windowSize.
   */
  public StorageNodeMonitor(Integer windowSize) {
    _windowSize = windowSize;
    _concurrencyLevel = new GaugeMonitor("concurrencyLevel", _windowSize);
    _maxScn = new GaugeMonitor("MAX_SCN", 1);
    _indexQueryResultSize = new GaugeMonitor("indexQueryResultSize", _windowSize);
    _numIndexSegments = new GaugeMonitor("numIndexSegments", 1);

    for (GaugeType type : GaugeType.values()) {
      _gauges.put(type, new GaugeMonitor(type.toString(), TimeUnit.MILLISECONDS, _windowSize));
    }
    for (CounterType type : CounterType.values()) {
      _counters.put(type, new RateMonitor(type.toString()).start());
    }
  }

  /**
   * Records one request's statistics; null is ignored. All updates happen under the write lock, so
   * a concurrent getter sees either none or all of this sample.
   */
  public void addStats(RequestProcessingStats stats) {
    if (stats == null) {
      return;
    }
    try {
      _lock.writeLock().lock();

      // general stats
      _maxScn.notifyValue(stats.getScn());
      _concurrencyLevel.notifyValue(stats.getConcurrencyLevel());
      // -1 marks a request that carried no index query result size, so such requests are left out
      // of the mean instead of being counted as -1.
      if (stats.getIndexQueryResultSize() != -1)
      _indexQueryResultSize.notifyValue(stats.getIndexQueryResultSize());
      // The segment count follows the same -1 convention.
      if (stats.getNumIndexSegments() != -1)
      _numIndexSegments.notifyValue(stats.getNumIndexSegments());

      // Each sample ticks STARTED and exactly one of SUCCESS or ERROR, so between resets STARTED
      // equals SUCCESS plus ERROR as long as only addStats ticks them.
      _counters.get(CounterType.STARTED).tick();
      if (!stats.isError()) {
        _counters.get(CounterType.SUCCESS).tick();
      } else {
        _counters.get(CounterType.ERROR).tick();
      }
      // ticks adds the reported mismatch count in one step, so a request with 3 mismatches raises
      // the counter by 3.
      _counters.get(CounterType.INDEX_STORE_MISMATCH).ticks(stats.getIndexStoreMismatch());

      // update latencies
      for (GaugeType type : GaugeType.values()) {
        // A null latency means the request did not record that stage, and no sample is added for
        // that type.
        TimeValue latency = getLatency(stats, type);
        // The latency is converted to nanoseconds and divided by 1E06 to give fractional
        // milliseconds. For example, 2,500,000 ns gives 2.5, which keeps precision below one
        // millisecond.
        if (latency != null) {
          //We are converting the latency back to miliseconds so that they have the same unit as
          //percentile and mean.
          //Reference in terms of Nano Seconds.
          _gauges.get(type)
        .notifyValue(latency.convertTo(TimeUnit.NANOSECONDS).getRawValue() * 1. / 1E06);
        }
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  /**
   * Maps each gauge type to the matching latency on the request; a type not listed in the switch
   * yields null, and addStats skips it.
   */
  private final static TimeValue getLatency(RequestProcessingStats stats, GaugeType statType) {
    switch (statType) {
      case LATENCY_LUCENE:
        return stats.getLuceneLatency();
      case LATENCY_MYSQL:
        return stats.getMysqlLatency();
      case LATENCY_SERVER:
        return stats.getServerLatency();
      case WAIT_MYSQL_POOL:
        return stats.getMysqlPoolLatency();
      case WAIT_LUCENE_POOL:
        return stats.getLucenePoolLatency();
      case LATENCY_REPLICATION:
        return stats.getReplicationLatency();
    }
    return null;
  }

  @Override
  public double getMeanLuceneLatency() {
    return getMeanLatency(GaugeType.LATENCY_LUCENE);
  }

  @Override
  public double getMaxLuceneLatency() {
    return getMaxLatency(GaugeType.LATENCY_LUCENE);
  }

  @Override
  public double getMinLuceneLatency() {
    return getMinLatency(GaugeType.LATENCY_LUCENE);
  }

  /**
   * perc is passed unchanged to the gauge's percentile lookup; the result is in milliseconds.
   */
  @Override
  public double getPercentileLatencyLucene(int perc) {
    return getPercentileLatency(GaugeType.LATENCY_LUCENE, perc);
  }

  /**
   * The counter getters return total ticks since the last reset, not a rate.
   */
  @Override
  public long getQueryStartCount() {
    return getCounterTicks(CounterType.STARTED);
  }

  @Override
  public long getQuerySuccessCount() {
    return getCounterTicks(CounterType.SUCCESS);
  }

  @Override
  public long getIndexStoreMismatchCount() {
    return getCounterTicks(CounterType.INDEX_STORE_MISMATCH);
  }

  @Override
  public long getErrorCount() {
    return getCounterTicks(CounterType.ERROR);
  }

  /**
   * Clears every per-type latency gauge and counter. Unlike shutdown, it does not stop the
   * counters, so they keep counting new requests.
   */
  @Override
  public void resetAll() {
    for (GaugeType type : GaugeType.values()) {
      _gauges.get(type).reset();
    }
    for (CounterType type : CounterType.values()) {
      _counters.get(type).reset();
    }
  }

  /**
   * Clears the latency gauges and counters the same way resetAll does, then stops each counter.
   */
  public void shutdown() {
    for (GaugeType type : GaugeType.values()) {
      _gauges.get(type).reset();
    }
    for (CounterType type : CounterType.values()) {
      RateMonitor monitor = _counters.get(type);
      monitor.reset();
      monitor.stop();
    }
  }

  @Override
  public double getMeanMysqlLatency() {
    return getMeanLatency(GaugeType.LATENCY_MYSQL);
  }

  @Override
  public double getMaxMysqlLatency() {
    return getMaxLatency(GaugeType.LATENCY_MYSQL);
  }

  @Override
  public double getMinMysqlLatency() {
    return getMinLatency(GaugeType.LATENCY_MYSQL);
  }

  @Override
  public double getPercentileLatencyMysql(int perc) {
    return getPercentileLatency(GaugeType.LATENCY_MYSQL, perc);
  }

  @Override
  public double getMeanServerLatency() {
    return getMeanLatency(GaugeType.LATENCY_SERVER);
  }

  @Override
  public double getMaxServerLatency() {
    return getMaxLatency(GaugeType.LATENCY_SERVER);
  }

  @Override
  public double getMinServerLatency() {
    return getMinLatency(GaugeType.LATENCY_SERVER);
  }

  /**
   * The server latency getters read the LATENCY_SERVER gauge, which addStats fills from the
   * request's server latency.
   */
  @Override
  public double getPercentileLatencyServer(int perc) {
    return getPercentileLatency(GaugeType.LATENCY_SERVER, perc);
  }

  @Override
  public double getMeanLucenePoolLatency() {
    return getMeanLatency(GaugeType.WAIT_LUCENE_POOL);
  }

  @Override
  public double getMaxLucenePoolLatency() {
    return getMaxLatency(GaugeType.WAIT_LUCENE_POOL);
  }

  @Override
  public double getMinLucenePoolLatency() {
    return getMinLatency(GaugeType.WAIT_LUCENE_POOL);
  }

  @Override
  public double getPercentileLatencyLucenePool(int perc) {
    return getPercentileLatency(GaugeType.WAIT_LUCENE_POOL, perc);
  }

  @Override
  public double getMeanMysqlPoolLatency() {
    return getMeanLatency(GaugeType.WAIT_MYSQL_POOL);
  }

  @Override
  public double getMaxMysqlPoolLatency() {
    return getMaxLatency(GaugeType.WAIT_MYSQL_POOL);
  }

  @Override
  public double getMinMysqlPoolLatency() {
    return getMinLatency(GaugeType.WAIT_MYSQL_POOL);
  }

  @Override
  public double getPercentileLatencyMysqlPool(int perc) {
    return getPercentileLatency(GaugeType.WAIT_MYSQL_POOL, perc);
  }

  /**
   * Shared by all latency getters: each one looks up the gauge for the type and reads it under the
   * read lock. Reads can run at the same time as each other but wait for any addStats that is in
   * progress.
   */
  private double getPercentileLatency(GaugeType type, int perc) {
    try {
      _lock.readLock().lock();
      return _gauges.get(type).getPercentile(perc);
    } finally {
      _lock.readLock().unlock();
    }
  }

  private double getMinLatency(GaugeType type) {
    try {
      _lock.readLock().lock();
      return _gauges.get(type).getMin();
    } finally {
      _lock.readLock().unlock();
    }
  }

  private double getMaxLatency(GaugeType type) {
    try {
      _lock.readLock().lock();
      return _gauges.get(type).getMax();
    } finally {
      _lock.readLock().unlock();
    }
  }

  private double getMeanLatency(GaugeType type) {
    try {
      _lock.readLock().lock();
      return _gauges.get(type).getMean();
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * Concurrency level has no unit and is kept in its own windowed gauge, outside the per-type map.
   */
  @Override
  public double getMeanConcurrencyLevel() {
    try {
      _lock.readLock().lock();
      return _concurrencyLevel.getMean();
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * perc is passed unchanged to the concurrency gauge's percentile lookup.
   */
  @Override
  public double getPercentileConcurrencyLevel(int perc) {
    try {
      _lock.readLock().lock();
      return _concurrencyLevel.getPercentile(perc);
    } finally {
      _lock.readLock().unlock();
    }
  }

  private long getCounterTicks(CounterType counterType) {
    try {
      _lock.readLock().lock();
      return _counters.get(counterType).getNumTicks();
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * Entry point from the data collector. Other sample types, and null, fail the instanceof test
   * and are dropped.
   */
  @Override
  public void notifyDataSample(Object dataSample) {
    if (dataSample instanceof RequestProcessingStats) {
      addStats((RequestProcessingStats) dataSample);
    }
  }

  @Override
  public String getCollectorName() {
    return "RestQueryStats";
  }

  /**
   * The fixed 99th and 95th percentile shortcuts delegate to the per-stage percentile getters, so
   * they take the read lock through them.
   */
  @Override
  public double get99PercentileLatencyLucene() {
    return getPercentileLatencyLucene(99);
  }

  @Override
  public double get99PercentileLatencyMysql() {
    return getPercentileLatencyMysql(99);
  }

  @Override
  public double get99PercentileLatencyLucenePool() {
    return getPercentileLatencyLucenePool(99);
  }

  @Override
  public double get99PercentileLatencyMysqlPool() {
    return getPercentileLatencyMysqlPool(99);
  }

  @Override
  public double get95PercentileLatencyLucene() {
    return getPercentileLatencyLucene(95);
  }

  @Override
  public double get95PercentileLatencyMysql() {
    return getPercentileLatencyMysql(95);
  }

  @Override
  public double get95PercentileLatencyLucenePool() {
    return getPercentileLatencyLucenePool(95);
  }

  @Override
  public double get95PercentileLatencyMysqlPool() {
    return getPercentileLatencyMysqlPool(95);
  }

  @Override
  public double get99PercentileLatencyServer() {
    return getPercentileLatencyServer(99);
  }

  @Override
  public double get95PercentileLatencyServer() {
    return getPercentileLatencyServer(95);
  }

  /**
   * This is the mean only over requests whose result size was not -1.
   */
  @Override
  public double getMeanIndexQueryResultSize() {
    try {
      _lock.readLock().lock();
      return _indexQueryResultSize.getMean();
    } finally {
      _lock.readLock().unlock();
    }
  }

  /**
   * Read from the gauge built with a window size of 1; samples of -1 were never added to it.
   */
  @Override
  public double getMeanNumIndexSegments() {
    try {
      _lock.readLock().lock();
      return _numIndexSegments.getMean();
    } finally {
      _lock.readLock().unlock();
    }
  }


}
