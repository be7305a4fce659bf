package com.linkedin.espresso.common.monitoring;

import java.util.concurrent.TimeUnit;

import org.apache.commons.math.stat.descriptive.DescriptiveStatistics;

/**
 * Statistics (mean, min, max, percentiles, standard deviation) over the last <code>windowSize</code> values of a
 * gauge. With no values, every statistic is 0.
 */
public class GaugeMonitor
{
  private final String _name;
  private final TimeUnit _unit;
  private final DescriptiveStatistics _stats;

  public GaugeMonitor(String name, int windowSize)
  {
    this(name, null, windowSize);
  }

  /**
   * @param unit the time unit of the values, if they are times
   */
  public GaugeMonitor(String name, TimeUnit unit, int windowSize)
  {
    _name = name;
    _unit = unit;
    _stats = new DescriptiveStatistics(windowSize);
  }

  public synchronized void notifyValue(double value)
  {
    _stats.addValue(value);
  }

  public synchronized double getMean()
  {
    return _stats.getN() == 0 ? 0 : _stats.getMean();
  }

  public synchronized double getMin()
  {
    return _stats.getN() == 0 ? 0 : _stats.getMin();
  }

  public synchronized double getMax()
  {
    return _stats.getN() == 0 ? 0 : _stats.getMax();
  }

  /**
   * @param percentile in (0, 100]
   */
  public synchronized double getPercentile(int percentile)
  {
    return _stats.getN() == 0 ? 0 : _stats.getPercentile(percentile);
  }

  public synchronized double getStandardDeviation()
  {
    return _stats.getN() == 0 ? 0 : _stats.getStandardDeviation();
  }

  public synchronized void reset()
  {
    _stats.clear();
  }

  public String getName()
  {
    return _name;
  }

  @Override
  public synchronized String toString()
  {
    return _name + ": n=" + _stats.getN() + " mean=" + getMean() + " min=" + getMin() + " max=" + getMax()
        + (_unit == null ? "" : " " + _unit);
  }
}
