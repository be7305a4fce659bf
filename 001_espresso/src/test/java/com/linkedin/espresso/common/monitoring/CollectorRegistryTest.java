/*
 * Tests that data samples sent to a CollectorRegistry reach only the collectors its tag filters
 * create, and that a JmxReporter exposes some of those collectors as platform MBeans.
 * LatencyCollector is a minimal collector whose getters become the JMX attributes SampleCount and
 * MeanLatency. The second test checks GaugeMonitor's sliding-window statistics on its own.
 */
package com.linkedin.espresso.common.monitoring;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.testng.Assert;
import org.testng.annotations.Test;

public class CollectorRegistryTest
{
  /**
   * Under the JMX standard-MBean convention, the interface name is the class name plus "MBean",
   * and each getter becomes an attribute named without the "get".
   */
  public interface LatencyCollectorMBean
  {
    long getSampleCount();

    double getMeanLatency();
  }

  /** A collector of latency samples (Long, ms); other samples are ignored. */
  public static class LatencyCollector extends DataCollector implements LatencyCollectorMBean
  {
    private final GaugeMonitor _latency;
    private long _count;

    public LatencyCollector(Integer windowSize)
    {
      _latency = new GaugeMonitor("latency", windowSize);
    }

    /**
     * Only Long samples are counted. A sample of any other type reaches the collector but changes
     * neither the count nor the gauge.
     */
    @Override
    public synchronized void notifyDataSample(Object dataSample)
    {
      if (dataSample instanceof Long)
      {
        _count++;
        _latency.notifyValue((Long) dataSample);
      }
    }

    @Override
    public String getCollectorName()
    {
      return "Latency";
    }

    @Override
    public synchronized long getSampleCount()
    {
      return _count;
    }

    @Override
    public double getMeanLatency()
    {
      return _latency.getMean();
    }
  }

  @Test
  public void testSamplesReachFilteredCollectorsAndTheirMBeans() throws Exception
  {
    CollectorRegistry<LatencyCollector> registry = new CollectorRegistry<LatencyCollector>(LatencyCollector.class, 10);
    // "DBName=*" yields one collector per database. The second filter adds per-partition
    // collectors, but only for db1.
    registry.addFilter(CollectorTagFilter.fromString("DBName=*"));
    registry.addFilter(CollectorTagFilter.fromString("DBName=db1;PartitionName=*"));
    JmxReporter<LatencyCollector> reporter = new JmxReporter<LatencyCollector>("CollectorRegistryTest");
    reporter.addTagFilter(CollectorTagFilter.fromString("DBName=*"));
    registry.addListener(reporter);

    registry.notifyDataSample(new MonitoringUnit("db1", 1), 10L);
    registry.notifyDataSample(new MonitoringUnit("db1", 2), 20L);
    registry.notifyDataSample(new MonitoringUnit("db2", 1), 40L);
    // This sample goes to the db2 collectors, which ignore it because it is not a Long.
    registry.notifyDataSample(new MonitoringUnit("db2", 1), "not a latency");

    // global + db1 + db2 + db1_1 + db1_2; db2's partitions match no filter
    Assert.assertEquals(registry.getCollectors().size(), 5);
    // Partition 2 of db1 saw only the 20 ms sample.
    Assert.assertEquals(registry.getMatchedSensor(new MonitoringUnit("db1", 2)).getSampleCount(), 1);
    // Partition 1 of db2 has no collector because no registry filter names db2's partitions.
    Assert.assertNull(registry.getMatchedSensor(new MonitoringUnit("db2", 1)));

    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    ObjectName db1 = new ObjectName("CollectorRegistryTest:type=Latency,DBName=db1");
    Assert.assertEquals(server.getAttribute(db1, "SampleCount"), 2L);
    // db1 received 10 and 20, so the count is 2 and the mean is (10 + 20) / 2 = 15.0.
    Assert.assertEquals(server.getAttribute(db1, "MeanLatency"), 15.0);
    // db2's count is 1, not 2, because the string sample was dropped.
    Assert.assertEquals(server.getAttribute(new ObjectName("CollectorRegistryTest:type=Latency,DBName=db2"),
                                            "SampleCount"), 1L);
    // only the collectors the reporter's filter matches exactly are MBeans
    Assert.assertEquals(server.queryNames(new ObjectName("CollectorRegistryTest:*"), null).size(), 2);

    registry.shutDown();
    // Shutting the registry down unregisters every MBean the reporter created under this domain.
    Assert.assertTrue(server.queryNames(new ObjectName("CollectorRegistryTest:*"), null).isEmpty());
  }

  @Test
  public void testGaugeStatisticsOverItsWindow()
  {
    GaugeMonitor gauge = new GaugeMonitor("gauge", 4);
    // An empty gauge reports 0.0 rather than failing.
    Assert.assertEquals(gauge.getMean(), 0.0);
    for (int v = 1; v <= 6; v++)
    {
      gauge.notifyValue(v * 10);
    }
    // the window holds 30, 40, 50, 60
    Assert.assertEquals(gauge.getMean(), 45.0);
    // The first two values, 10 and 20, have been pushed out of the window of 4. Their mean is (30
    // + 40 + 50 + 60) / 4 = 45.
    Assert.assertEquals(gauge.getMin(), 30.0);
    Assert.assertEquals(gauge.getMax(), 60.0);
    Assert.assertEquals(gauge.getPercentile(100), 60.0);
    // The squared deviations from 45 are 225, 25, 25 and 225, which sum to 500. Dividing by n - 1
    // = 3 shows this is the sample standard deviation.
    Assert.assertEquals(gauge.getStandardDeviation(), Math.sqrt(500.0 / 3), 1e-9);
    gauge.reset();
    Assert.assertEquals(gauge.getMax(), 0.0);
  }
}
