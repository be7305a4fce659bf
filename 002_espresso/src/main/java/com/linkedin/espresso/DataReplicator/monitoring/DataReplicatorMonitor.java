/*
 * Exposes one JMX MBean per resource that combines two kinds of data. Counters are pulled on
 * demand from per-partition DRMonitoringCounters reporters, kept by partition name. Batch
 * statistics are pushed in through reportBatchData and feed three GaugeMonitors built with the
 * same window size. The batch-size attribute reads and writes the static
 * EspressoPartitionDataForwarder._maxBatchSize, so a change applies to every user of that field
 * and not only to this resource.
 */
package com.linkedin.espresso.DataReplicator.monitoring;

import com.linkedin.espresso.DataReplicator.EspressoPartitionDataForwarder;
import com.linkedin.espresso.common.monitoring.GaugeMonitor;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

public class DataReplicatorMonitor implements DataReplicatorMonitorMBean
{
  public static final String DOMAIN = "DataReplicator";

  private static Logger LOG = Logger.getLogger(DataReplicatorMonitor.class);

  final int _windowSize;
  GaugeMonitor _batchLatencyMonitor;
  GaugeMonitor _batchSizeMonitor;
  GaugeMonitor _batchReplicationLatencyMonitor;

  /**
   * A ConcurrentHashMap lets partitions be added or removed while JMX getters iterate over it;
   * adding a partition name again replaces its reporter.
   */
  Map<String, DRMonitoringCounters> _counterReporters;

  final String _resourceName;

  private final MBeanServer _beanServer;

  public DataReplicatorMonitor(int windowSize, String resourceName)
  {
    _counterReporters = new ConcurrentHashMap<String, DRMonitoringCounters>();
    _windowSize = windowSize;
    _resourceName = resourceName;

    _batchLatencyMonitor = new GaugeMonitor("batchLatency", _windowSize);
    _batchSizeMonitor = new GaugeMonitor("batchSize", _windowSize);
    _batchReplicationLatencyMonitor = new GaugeMonitor("replicationLatency", _windowSize);

    _beanServer = ManagementFactory.getPlatformMBeanServer();
    try
    {
      // Any failure here is only logged, so the monitor still collects data but may not be visible
      // over JMX.
      register(this, new ObjectName(DOMAIN + ":" + this.getBeanName()));
    }
    catch (Exception e)
    {
      LOG.error("Register self failed.", e);
    }
  }

  private void register(Object bean, ObjectName name)
  {
    // Drop any stale registration under the same name first
    try
    {
      // Failure is ignored because usually no bean is registered yet; a bean left under this name
      // is replaced rather than blocking registration.
      _beanServer.unregisterMBean(name);
    }
    catch (Exception e1)
    {
    }

    try
    {
      LOG.info("Registering " + name.toString());
      _beanServer.registerMBean(bean, name);
    }
    catch (Exception e)
    {
      LOG.warn("Could not register MBean", e);
    }
  }

  public void addCounterReporter(String partition, DRMonitoringCounters reporter)
  {
    _counterReporters.put(partition, reporter);
  }

  public void removeCounterReporter(String partition)
  {
    _counterReporters.remove(partition);
  }

  @Override
  public long getDbusEventCount()
  {
    long totalDbusEventCount = 0;
    for (DRMonitoringCounters partitionCounters : _counterReporters.values())
    {
      totalDbusEventCount += partitionCounters.getDbusEventCount();
    }
    return totalDbusEventCount;
  }

  @Override
  public long getDbusEventByteCount()
  {
    long totalDbusEventByteCount = 0;
    for (DRMonitoringCounters partitionCounters : _counterReporters.values())
    {
      totalDbusEventByteCount += partitionCounters.getDbusEventByteCount();
    }
    return totalDbusEventByteCount;
  }

  @Override
  public long getPendingDataSize()
  {
    long totalPendingDataSize = 0;
    for (DRMonitoringCounters partitionCounters : _counterReporters.values())
    {
      totalPendingDataSize += partitionCounters.getPendingDataSize();
    }
    return totalPendingDataSize;
  }

  @Override
  public int getExternalErrorPartitions()
  {
    int totalExternalErrorPartitions = 0;
    for (DRMonitoringCounters partitionCounters : _counterReporters.values())
    {
      if (partitionCounters.getExternalErrorPartitions() > 0)
        totalExternalErrorPartitions++;
    }
    return totalExternalErrorPartitions;
  }

  @Override
  public int getNumberOfPartitionsNeedBootstrap()
  {
    int totalNumberOfPartitionsNeedBootstrap = 0;
    for (DRMonitoringCounters partitionCounters : _counterReporters.values())
    {
      if (partitionCounters.getNumberOfPartitionsNeedBootstrap() > 0)
        totalNumberOfPartitionsNeedBootstrap++;
    }
    return totalNumberOfPartitionsNeedBootstrap;
  }

  @Override
  public String getSensorName()
  {
    return "DataReplicatorMonitor_" + _resourceName;
  }

  /**
   * Forms the key property of the ObjectName; for resource "db" the bean is registered as
   * "DataReplicator:DataReplicatorMonitor=db".
   */
  public String getBeanName()
  {
    return "DataReplicatorMonitor=" + _resourceName;
  }

  @Override
  public long get95ForwardingLatency()
  {
    // The 95th percentile from the gauge is truncated to a long.
    return (long) _batchLatencyMonitor.getPercentile(95);
  }

  @Override
  public long getForwardedBatchCount()
  {
    // The total is kept in an int and widened on return, so it holds sums up to Integer.MAX_VALUE.
    int totalForwardedBatchCount = 0;
    for (DRMonitoringCounters partitionCounters : _counterReporters.values())
    {
      totalForwardedBatchCount += partitionCounters.getForwardedBatchCount();
    }
    return totalForwardedBatchCount;
  }

  @Override
  public long getAvgBatchSize()
  {
    return (long) _batchSizeMonitor.getMean();
  }

  /**
   * Synchronized so the three gauges take each batch's values together. For example,
   * reportBatchData(500, 20, 80) adds 500 to the size gauge, 20 to forwarding latency and 80 to
   * end-to-end latency.
   */
  public synchronized void reportBatchData(long batchSize, long batchLatency, long replicationE2ELatency)
  {
    _batchLatencyMonitor.notifyValue(batchLatency);
    _batchSizeMonitor.notifyValue(batchSize);
    _batchReplicationLatencyMonitor.notifyValue(replicationE2ELatency);
  }

  @Override
  public void setDREventBatchSize(int batchSize)
  {
    LOG.info("batch size are set to " + batchSize + " bytes");
    // Values of zero or less are logged, but the current size is kept.
    if (batchSize > 0)
      EspressoPartitionDataForwarder._maxBatchSize = batchSize;
  }

  @Override
  public String getPartitionswithExternalError()
  {

    StringBuilder totalPartitionswithExternalError = new StringBuilder();
    for (String key : _counterReporters.keySet())
    {

      // Builds a list of partition names that each start with a space, e.g. " p1 p3", or an empty
      // string when no partition reports an error.
      if (_counterReporters.get(key).getExternalErrorPartitions() > 0)
        totalPartitionswithExternalError.append(" " + key);

    }
    return totalPartitionswithExternalError.toString();
  }

  @Override
  public String getParititionsNeedRebootstrap()
  {
    StringBuilder totalNumberOfPartitionsNeedBootstrap = new StringBuilder();

    for (String key : _counterReporters.keySet())
    {
      if (_counterReporters.get(key).getNumberOfPartitionsNeedBootstrap() > 0)
        totalNumberOfPartitionsNeedBootstrap.append(" " + key);
    }
    return totalNumberOfPartitionsNeedBootstrap.toString();
  }

  @Override
  public int getDREventBatchSize()
  {
    return EspressoPartitionDataForwarder._maxBatchSize;
  }

  @Override
  public long get95ReplicatorE2ELatency()
  {
    return (long) _batchReplicationLatencyMonitor.getPercentile(95);
  }

  @Override
  public long getMaxReplicatorE2ELatency()
  {
    return (long) _batchReplicationLatencyMonitor.getMax();
  }
}
