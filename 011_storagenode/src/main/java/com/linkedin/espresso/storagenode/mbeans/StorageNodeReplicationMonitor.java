/*
 * Collects storage-node request and replication samples into gauges and rate counters, and exposes
 * their statistics through the MBean getters. Samples arrive through notifyDataSample, which takes
 * the write lock and dispatches on runtime type. Request stats feed the concurrency, SCN, index
 * and per-type latency gauges plus the started, success, error and mismatch counters. Replication
 * stats feed only the skip and duplicate-delivery counters. Each getter reads one monitor under
 * the read lock, so it never sees a sample half applied; resetAll and shutdown clear the per-type
 * latency gauges and storage-node counters.
 */
package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.espresso.common.monitoring.GaugeMonitor;
import com.linkedin.espresso.common.monitoring.RateMonitor;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.storagenode.monitoring.CounterType;
import com.linkedin.espresso.storagenode.monitoring.GaugeType;
import com.linkedin.espresso.storagenode.monitoring.ReplicationMonitorCounterTypes;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatistics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class StorageNodeReplicationMonitor extends DataCollector implements
    StorageNodeReplicationMonitorMBean
{
  /**
   * The write lock guards sample ingestion and the read lock guards each getter, so many readers
   * can query at once while a sample waits for them to finish.
   */
  private final ReadWriteLock _lock = new ReentrantReadWriteLock();
  /**
   * One gauge per GaugeType, fed only with latencies from getLatency converted to milliseconds.
   */
  private final Map<GaugeType, GaugeMonitor> _gauges = new HashMap<GaugeType, GaugeMonitor>();
  private final Map<CounterType, RateMonitor> _storageNodeCounters = new HashMap<CounterType, RateMonitor>();
  private final Map<ReplicationMonitorCounterTypes, RateMonitor> _replicationCounters = new HashMap<ReplicationMonitorCounterTypes, RateMonitor>();
  /**
   * These gauges are fed directly from request stats rather than through the GaugeType map, so
   * resetAll and shutdown leave them untouched.
   */
  private final GaugeMonitor _concurrencyLevel, _maxScn, _indexQueryResultSize, _numIndexSegments;

  private int _windowSize;

  public StorageNodeReplicationMonitor(Integer windowSize)
  {
    // The Integer argument is unboxed here, so a null windowSize throws NullPointerException.
    _windowSize = windowSize;

    // gauges
    _concurrencyLevel = new GaugeMonitor("concurrencyLevel", _windowSize);
    // The SCN and segment-count gauges get a window of 1, unlike the windowSize given to the
    // concurrency and result-size gauges.
    _maxScn = new GaugeMonitor("MAX_SCN", 1);
    _indexQueryResultSize = new GaugeMonitor("indexQueryResultSize", _windowSize);
    _numIndexSegments = new GaugeMonitor("numIndexSegments", 1);

    for (GaugeType t : GaugeType.values())
    {
      // Every GaugeType gets a gauge up front, so _gauges.get never returns null in the record,
      // read or reset paths.
      _gauges.put(t, new GaugeMonitor(t.toString(), TimeUnit.MILLISECONDS, _windowSize));
    }

    for (CounterType t : CounterType.values())
    {
      // Counters are started before any sample can tick them; shutdown later stops the
      // storage-node ones.
      _storageNodeCounters.put(t, new RateMonitor(t.toString()).start());
    }

    for (ReplicationMonitorCounterTypes t : ReplicationMonitorCounterTypes.values())
    {
      _replicationCounters.put(t, new RateMonitor(t.toString()).start());
    }

  }

  /**
   * Called only from notifyDataSample, which already holds the write lock.
   */
  private void addRequestProcessingStats(RequestProcessingStats stats)
  {
    _concurrencyLevel.notifyValue(stats.getConcurrencyLevel());
    _maxScn.notifyValue(stats.getScn());
    // A value of -1 marks a request with no index result size, so it is kept out of the gauge; for
    // samples 10, -1 and 20, only 10 and 20 are recorded.
    if (stats.getIndexQueryResultSize() != -1)
    {
      _indexQueryResultSize.notifyValue(stats.getIndexQueryResultSize());
    }

    if (stats.getNumIndexSegments() != -1)
    {
      _numIndexSegments.notifyValue(stats.getNumIndexSegments());
    }

    // STARTED ticks for every sample and exactly one of SUCCESS or ERROR follows, so over the same
    // samples STARTED equals SUCCESS plus ERROR.
    _storageNodeCounters.get(CounterType.STARTED).tick();
    if (!stats.isError())
    {
      _storageNodeCounters.get(CounterType.SUCCESS).tick();
    }
    else
    {
      _storageNodeCounters.get(CounterType.ERROR).tick();
    }

    // Ticked by the sample's mismatch count rather than once, so a count of zero adds nothing.
    _storageNodeCounters.get(CounterType.INDEX_STORE_MISMATCH).ticks(stats.getIndexStoreMismatch());

    // latencies, recorded in milliseconds
    for (GaugeType t : GaugeType.values())
    {
      TimeValue lat = getLatency(stats, t);
      if (lat != null)
      {
        // Converts to nanoseconds, then divides by 1e6 to get fractional milliseconds; the 1.0
        // forces double arithmetic, so 2,500,000 ns is recorded as 2.5.
        _gauges.get(t).notifyValue(lat.convertTo(TimeUnit.NANOSECONDS).getRawValue() * 1.0 / 1e6 );
      }
    }
  }

  private void addReplicationStatistics(ReplicationStatistics dataSample)
  {
    // Only positive counts tick, so a zero or negative value leaves the counters unchanged.
    if (dataSample.getDupScns() > 0)
    {
      _replicationCounters.get(ReplicationMonitorCounterTypes.NUM_SCN_DUP_DELIVERIES).ticks(dataSample.getDupScns());
    }
    if (dataSample.getSkippedScns() > 0)
    {
      _replicationCounters.get(ReplicationMonitorCounterTypes.NUM_SCN_SKIPS).ticks(dataSample.getSkippedScns());
    }
  }

  /**
   * Maps each GaugeType to the stats getter for the same latency. A type not in the switch returns
   * null, and the caller skips null, so that type's gauge receives no samples.
   */
  private static final TimeValue getLatency(RequestProcessingStats stats, GaugeType statType)
  {
    switch (statType)
    {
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
  public double getMeanLuceneLatency()
  {
    return getMeanLatency(GaugeType.LATENCY_LUCENE);
  }

  @Override
  public double getMaxLuceneLatency()
  {
    return getMaxLatency(GaugeType.LATENCY_LUCENE);
  }

  @Override
  public double getMinLuceneLatency()
  {
    return getMinLatency(GaugeType.LATENCY_LUCENE);
  }

  @Override
  public long getQueryStartCount()
  {
    return getCounterTicks(CounterType.STARTED);
  }

  @Override
  public long getQuerySuccessCount()
  {
    return getCounterTicks(CounterType.SUCCESS);
  }

  @Override
  public long getErrorCount()
  {
    return getCounterTicks(CounterType.ERROR);
  }

  /**
   * Shared by the three count getters; it reads the counter's tick total under the read lock.
   */
  private long getCounterTicks(CounterType counterType)
  {
      try
      {
        _lock.readLock().lock();
        return _storageNodeCounters.get(counterType).getNumTicks();
      }
      finally
      {
        _lock.readLock().unlock();
      }
  }

  /**
   * Clears each per-type latency gauge and storage-node counter; the four named gauges and the
   * replication counters keep their values.
   */
  @Override
  public void resetAll()
  {
    for (GaugeType t : GaugeType.values())
    {
      _gauges.get(t).reset();
    }

    for (CounterType t : CounterType.values())
    {
      _storageNodeCounters.get(t).reset();
    }

  }

  /**
   * Clears the same monitors as resetAll, then stops each storage-node counter after clearing it.
   */
  public void shutdown()
  {
    for (GaugeType t : GaugeType.values())
    {
      _gauges.get(t).reset();
    }

    for (CounterType t : CounterType.values())
    {
      RateMonitor c = _storageNodeCounters.get(t);
      c.reset();
      c.stop();
    }
  }

  @Override
  public double getMeanMysqlLatency()
  {
    return getMeanLatency(GaugeType.LATENCY_MYSQL);
  }

  @Override
  public double getMaxMysqlLatency()
  {
    return getMaxLatency(GaugeType.LATENCY_MYSQL);
  }

  @Override
  public double getMinMysqlLatency()
  {
    return getMinLatency(GaugeType.LATENCY_MYSQL);
  }

  @Override
  public double getMeanLucenePoolLatency()
  {
    return getMeanLatency(GaugeType.WAIT_LUCENE_POOL);
  }

  @Override
  public double getMaxLucenePoolLatency()
  {
    return getMaxLatency(GaugeType.WAIT_LUCENE_POOL);
  }

  @Override
  public double getMinLucenePoolLatency()
  {
    return getMinLatency(GaugeType.WAIT_LUCENE_POOL);
  }

  @Override
  public double getMeanMysqlPoolLatency()
  {
    return getMeanLatency(GaugeType.WAIT_MYSQL_POOL);
  }

  @Override
  public double getMaxMysqlPoolLatency()
  {
    return getMaxLatency(GaugeType.WAIT_MYSQL_POOL);
  }

  @Override
  public double getMinMysqlPoolLatency()
  {
    return getMinLatency(GaugeType.WAIT_MYSQL_POOL);
  }

  /**
   * This and the next three helpers are the read-locked accessors behind the public latency
   * getters: type selects the gauge, and perc is passed to it unchanged.
   */
  private double getPercentileLatency(GaugeType type, int perc)
  {
    try
    {
      _lock.readLock().lock();
      return _gauges.get(type).getPercentile(perc);
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  private double getMinLatency(GaugeType type)
  {
    try
    {
      _lock.readLock().lock();
      return _gauges.get(type).getMin();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  private double getMaxLatency(GaugeType type)
  {
    try
    {
      _lock.readLock().lock();
      return _gauges.get(type).getMax();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  private double getMeanLatency(GaugeType type)
  {
    try
    {
      _lock.readLock().lock();
      return _gauges.get(type).getMean();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public long getMaxScn()
  {
    try
    {
      _lock.readLock().lock();
      // The gauge maximum is cast to long, dropping any fractional part.
      return (long )_maxScn.getMax();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public long getNumScnSkipsCount()
  {
    try
    {
      _lock.readLock().lock();
      return _replicationCounters.get(ReplicationMonitorCounterTypes.NUM_SCN_SKIPS).getNumTicks();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public long getNumScnDupDeliveriesCount()
  {
    try
    {
      _lock.readLock().lock();
      return _replicationCounters.get(ReplicationMonitorCounterTypes.NUM_SCN_DUP_DELIVERIES).getNumTicks();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public double getMeanReplicationLatency()
  {
    return getMeanLatency(GaugeType.LATENCY_REPLICATION);
  }

  @Override
  public double getMaxReplicationLatency()
  {
    return getMaxLatency(GaugeType.LATENCY_REPLICATION);
  }

  @Override
  public double getMinReplicationLatency()
  {
    return getMinLatency(GaugeType.LATENCY_REPLICATION);
  }

  @Override
  public double getPercentileReplicationLatency(int perc)
  {
    return getPercentileLatency(GaugeType.LATENCY_REPLICATION, perc);
  }

  /**
   * A null sample is ignored, and an object of any type other than the two stats types is accepted
   * but has no effect. Holding the write lock applies all of a sample's updates before any getter
   * can read.
   */
  public void notifyDataSample(Object dataSample)
  {
    if (dataSample == null)
    {
      return;
    }
    try
    {
      _lock.writeLock().lock();
      if (dataSample instanceof RequestProcessingStats)
      {
        addRequestProcessingStats((RequestProcessingStats) dataSample);
      }
      else if (dataSample instanceof ReplicationStatistics)
      {
        addReplicationStatistics((ReplicationStatistics) dataSample);
      }
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  /**
   * Fixed label for this collector.
   */
  public String getCollectorName()
  {
    return "Replication stats collector";
  }

  @Override
  public double getMeanConcurrencyLevel()
  {
    try
    {
      _lock.readLock().lock();
      return _concurrencyLevel.getMean();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  /**
   * Shortcuts that fix the percentile at 99 or 95; the same pattern follows for the Lucene, MySQL
   * and pool latencies.
   */
  @Override
  public double get99ReplicationLatency()
  {
    return getPercentileReplicationLatency(99);
  }

  @Override
  public double get95ReplicationLatency()
  {
    return getPercentileReplicationLatency(95);
  }

  @Override
  public double get99PercentileLatencyLucene()
  {
    return getPercentileLatencyLucene(99);
  }

  @Override
  public double get99PercentileLatencyMysql()
  {
    return getPercentileLatencyMysql(99);
  }

  @Override
  public double get99PercentileLatencyLucenePool()
  {
    return getPercentileLatencyLucenePool(99);
  }

  @Override
  public double get99PercentileLatencyMysqlPool()
  {
    return getPercentileLatencyMysqlPool(99);
  }

  @Override
  public double get95PercentileLatencyLucene()
  {
    return getPercentileLatencyLucene(95);
  }

  @Override
  public double get95PercentileLatencyMysql()
  {
    return getPercentileLatencyMysql(95);
  }

  @Override
  public double get95PercentileLatencyLucenePool()
  {
    return getPercentileLatencyLucenePool(95);
  }

  @Override
  public double get95PercentileLatencyMysqlPool()
  {
    return getPercentileLatencyMysqlPool(95);
  }

  /**
   * perc is not checked here; its valid range is whatever GaugeMonitor.getPercentile accepts.
   */
  @Override
  public double getPercentileLatencyLucene(int perc)
  {
    return getPercentileLatency(GaugeType.LATENCY_LUCENE, perc);
  }

  @Override
  public double getPercentileLatencyMysql(int perc)
  {
    return getPercentileLatency(GaugeType.LATENCY_MYSQL, perc);
  }

  @Override
  public double getPercentileLatencyLucenePool(int perc)
  {
    return getPercentileLatency(GaugeType.WAIT_LUCENE_POOL, perc);
  }

  @Override
  public double getPercentileLatencyMysqlPool(int perc)
  {
    return getPercentileLatency(GaugeType.WAIT_MYSQL_POOL, perc);
  }

  /**
   * Mean over only the requests that reported a size, since -1 values are never added.
   */
  @Override
  public double getMeanIndexQueryResultSize()
  {
    try
    {
      _lock.readLock().lock();
      return _indexQueryResultSize.getMean();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  @Override
  public double getMeanNumIndexSegments()
  {
    try
    {
      _lock.readLock().lock();
      return _numIndexSegments.getMean();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }
}
