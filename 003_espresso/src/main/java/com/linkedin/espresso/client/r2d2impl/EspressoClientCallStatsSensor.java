/*
 * Exposes the call-tracking metrics of an EspressoClientCallStats to the health-check sensor
 * framework. Each annotated getter forwards straight to the wrapped stats object. The metricType
 * marks running totals as Counters and point-in-time readings such as latency percentiles,
 * averages, concurrency and error rate as Gauges.
 */
package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.healthcheck.pub.annotation.Attribute;
import com.linkedin.healthcheck.pub.annotation.Sensor;

@Sensor(sensorType = "Espresso Client Sensor", tags = "ingraphs")
public class EspressoClientCallStatsSensor
{
  /**
   * Read on every attribute poll; the sensor stores no values itself, so readings follow whatever
   * the stats object reports at that moment.
   */
  private final EspressoClientCallStats _stats;

  public EspressoClientCallStatsSensor(EspressoClientCallStats stats)
  {
    _stats = stats;
  }
  
  /**
   * Counter: a cumulative total, unlike the Gauge getters that follow.
   */
  @Attribute(tags = "ingraphs", metricType = "Counter")
  public long getCallCountTotal()
  {
    return _stats.getCallCountTotal();
  }
  
  /**
   * Percentile values are passed through unchanged from the stats object; no unit conversion
   * happens here.
   */
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public long getCallTime50Pct()
  {
    return _stats.getCallTime50Pct();
  }
  
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public long getCallTime90Pct()
  {
    return _stats.getCallTime90Pct();
  }
  
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public long getCallTime95Pct()
  {
    return _stats.getCallTime95Pct();
  }
  
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public long getCallTime99Pct()
  {
    return _stats.getCallTime99Pct();
  }
  
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public double getCallTimeAvg()
  {
    return _stats.getCallTimeAvg();
  }
  
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public long getCallTimeMax()
  {
    return _stats.getCallTimeMax();
  }
  
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public long getCallTimeMin()
  {
    return _stats.getCallTimeMin();
  }
  
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public double getCallTimeStdDev()
  {
    return _stats.getCallTimeStdDev();
  }
  
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public long getConcurrency()
  {
    return _stats.getConcurrency();
  }
  
  /**
   * Returns int, unlike the long gauges around it, matching the stats object's getter.
   */
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public int getConcurrentMax()
  {
    return _stats.getConcurrentMax();
  }

  @Attribute(tags = "ingraphs", metricType = "Counter")
  public long getErrorCountTotal()
  {
    return _stats.getErrorCountTotal();
  }
  
  /**
   * A double gauge, distinct from the cumulative getErrorCountTotal counter above.
   */
  @Attribute(tags = "ingraphs", metricType = "Gauge")
  public double getErrorRate()
  {
    return _stats.getErrorRate();
  }
  
}
