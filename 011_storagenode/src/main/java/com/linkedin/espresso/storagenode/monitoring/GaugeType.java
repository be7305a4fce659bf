/*
 * Fixed set of gauge categories for latencies and pool wait times.
 */
package com.linkedin.espresso.storagenode.monitoring;

public enum GaugeType
{
  LATENCY_LUCENE,
  LATENCY_MYSQL,
  LATENCY_SERVER,
  WAIT_MYSQL_POOL,
  WAIT_LUCENE_POOL,
  LATENCY_REPLICATION;
}
