/*
 * Declares the read-only JMX view of a storage node's request counters and latency statistics,
 * plus one reset operation. The counters cover started, succeeded and failed queries. The latency
 * getters report mean, min, max and percentiles for Lucene, MySQL and the two pool waits. In
 * StorageNodeMonitor each getter reads the matching gauge or counter under a read lock, and
 * latencies are reported in milliseconds.
 */
package com.linkedin.espresso.storagenode.mbeans;

import com.linkedin.espresso.common.monitoring.mbean.Description;

/**
 * A simplified monitor MBean
 */
public interface SimpleMonitorMBean {

  @Description("The total number of queries started at the Espresso Storage Node since the last reset.")
  public long getQueryStartCount();

  @Description("The total number of succeeded queries at the Espresso Storage Node since the last reset.")
  public long getQuerySuccessCount();

  @Description("The total number of errors at the Espresso Storage Node since the last reset.")
  public long getErrorCount();

  @Description("Reset all Espresso Storage Node counters. CAUTION: This setter is provided only for testing.")
  public void resetAll();

  @Description("Returns the mean Lucene latency for all Espresso Operations")
  public double getMeanLuceneLatency();

  @Description("Returns the max Lucene latency for all Espresso Operations")
  public double getMaxLuceneLatency();

  @Description("Returns the min Lucene latency for all Espresso Operations")
  public double getMinLuceneLatency();

  @Description("Returns the mean Mysql latency for all Espresso Operations")
  public double getMeanMysqlLatency();

  @Description("Returns the max Mysql latency for all Espresso Operations")
  public double getMaxMysqlLatency();

  @Description("Returns the min Mysql latency for all Espresso Operations")
  public double getMinMysqlLatency();

  @Description("Returns the mean Lucene Pool latency for all Espresso Operations")
  public double getMeanLucenePoolLatency();

  @Description("Returns the max Lucene Pool latency for all Espresso Operations")
  public double getMaxLucenePoolLatency();

  @Description("Returns the min Lucene Pool latency for all Espresso Operations")
  public double getMinLucenePoolLatency();

  @Description("Returns the mean Mysql Pool latency for all Espresso Operations")
  public double getMeanMysqlPoolLatency();

  @Description("Returns the max Mysql Pool latency for all Espresso Operations")
  public double getMaxMysqlPoolLatency();

  @Description("Returns the min Mysql Pool latency for all Espresso Operations")
  public double getMinMysqlPoolLatency();

  /**
   * In StorageNodeMonitor this is the mean of the concurrency level that each request reports,
   * taken from its own windowed gauge.
   */
  @Description("Returns the mean Mysql Pool latency for all Espresso Operations")
  public double getMeanConcurrencyLevel();

  @Description("Returns the mean index query result size for all Espresso Operations with index query")
  public double getMeanIndexQueryResultSize();

  @Description("Returns the mean number of index segements for all Espresso Operations")
  public double getMeanNumIndexSegments();

  /**
   * perc is a percentile such as 95 or 99, passed straight to the windowed Lucene latency gauge;
   * the result is in milliseconds.
   */
  public double getPercentileLatencyLucene(int perc);

  /**
   * Same as the Lucene variant, but read from the MySQL latency gauge.
   */
  public double getPercentileLatencyMysql(int perc);

  /**
   * Same percentile lookup, read from the gauge for time spent waiting on the Lucene pool.
   */
  public double getPercentileLatencyLucenePool(int perc);

  /**
   * Same percentile lookup, read from the gauge for time spent waiting on the MySQL pool.
   */
  public double getPercentileLatencyMysqlPool(int perc);

  /**
   * Fixed-percentile shortcuts, each equal to the matching percentile call with 99; because they
   * take no arguments, JMX clients can read them as plain attributes.
   */
  public double get99PercentileLatencyLucene();

  public double get99PercentileLatencyMysql();

  public double get99PercentileLatencyLucenePool();

  public double get99PercentileLatencyMysqlPool();

  /**
   * The same shortcuts with a fixed percentile of 95.
   */
  public double get95PercentileLatencyLucene();

  public double get95PercentileLatencyMysql();

  public double get95PercentileLatencyLucenePool();

  public double get95PercentileLatencyMysqlPool();

}
