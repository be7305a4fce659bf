/*
 * Gathers client request statistics: a request rate and four latency gauges, one each for client
 * side, server side, MySQL and Lucene. addStats takes the inherited write lock, ticks the rate and
 * feeds each latency that is present, converted to microseconds, into its gauge. toString takes
 * the read lock and formats min, mean, 90th percentile and max for the chosen types.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.concurrency.ReadWriteSyncedObject;
import com.linkedin.espresso.common.monitoring.GaugeMonitor;
import com.linkedin.espresso.common.monitoring.RateMonitor;
import com.linkedin.espresso.pub.RequestProcessingStats;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.log4j.Logger;

/**
 * Collects various stats for client requests
 */
public class EspressoClientStatsCollector extends ReadWriteSyncedObject
{
  private static final String MODULE = EspressoClientStatsCollector.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);

  /**
   * Passed as the window size to each gauge.
   */
  private final int WINDOW_SIZE = 2000;
  
  /**
   * Each constant's label is used as the line prefix in toString.
   */
  public static enum LatencyType
  {
    CLIENT_SIDE("ClientSide"),
    SERVER_SIDE("ServerSide"),
    MYSQL("MySql"),
    LUCENE("Lucene");

    private final String _representation;

    private LatencyType(String representation)
    {
      _representation = representation;
    }

    @Override
    public String toString()
    {
      return _representation;
    }
  }

  private final RateMonitor _requestRate = new RateMonitor("EspressoClientStats");
  /**
   * Filled with all four types in the constructor, so a lookup finds a gauge for any non-null type
   * and fails with NullPointerException for null.
   */
  private final HashMap<LatencyType, GaugeMonitor> _latencyMonitors;

  /**
   * All latencies are stored in this unit, and toString labels them "us".
   */
  private final TimeUnit _latencyMeasurementUnit = TimeUnit.MICROSECONDS;

  public EspressoClientStatsCollector(boolean threadSafe)
  {
    super(threadSafe);

    _latencyMonitors = new HashMap<LatencyType, GaugeMonitor>(4);
    _latencyMonitors.put(LatencyType.MYSQL, new GaugeMonitor("MysqlLatency", _latencyMeasurementUnit, WINDOW_SIZE));
    _latencyMonitors.put(LatencyType.LUCENE, new GaugeMonitor("LuceneLatency", _latencyMeasurementUnit, WINDOW_SIZE));
    _latencyMonitors.put(LatencyType.SERVER_SIDE, new GaugeMonitor("ServerSideLatency", _latencyMeasurementUnit, WINDOW_SIZE));
    _latencyMonitors.put(LatencyType.CLIENT_SIDE, new GaugeMonitor("ClientSideLatency", _latencyMeasurementUnit, WINDOW_SIZE));
  }

  public void addStats(RequestProcessingStats stats)
  {
    // A null stats object is skipped, so it counts neither toward the rate nor toward any gauge.
    if (stats == null)
    {
      // TODO: log
    	return;
    }

    Lock lock = acquireWriteLock();

    try
    {
    	// The rate monitor starts lazily on the first stats received, so the rate is measured from
    	// the first request.
    	if (!_requestRate.started())
    	{
    		_requestRate.start();
    		
    	}
    	// One tick for each stats object, whichever latencies it carries.
    	_requestRate.tick();
    	
      // A missing latency is skipped, so each gauge only counts the requests that reported it.
      if (stats.getServerLatency() != null)
        _latencyMonitors.get(LatencyType.SERVER_SIDE).notifyValue(stats.getServerLatency().convertTo(_latencyMeasurementUnit).getRawValue());

      if (stats.getMysqlLatency() != null)
        _latencyMonitors.get(LatencyType.MYSQL).notifyValue(stats.getMysqlLatency().convertTo(_latencyMeasurementUnit).getRawValue());

      if (stats.getLuceneLatency() != null)
        _latencyMonitors.get(LatencyType.LUCENE).notifyValue(stats.getLuceneLatency().convertTo(_latencyMeasurementUnit).getRawValue());

      if (stats.getClientSideLatency() != null)
        _latencyMonitors.get(LatencyType.CLIENT_SIDE).notifyValue(stats.getClientSideLatency().convertTo(_latencyMeasurementUnit).getRawValue());
    }
    finally
    {
      releaseLock(lock);
    }
  }

  /**
   * These getters take no lock of their own, and toString calls them under its read lock.
   */
  public double getMeanLatency(LatencyType type)
  {
    return _latencyMonitors.get(type).getMean();
  }

  public double getMaxLatency(LatencyType type)
  {
    return _latencyMonitors.get(type).getMax();
  }

  public double getMinLatency(LatencyType type)
  {
    return _latencyMonitors.get(type).getMin();
  }

  public double getPercentileLatency(LatencyType type, double percentile)
  {
    // The percentile is cut down to an int, so 99.9 asks for the 99th percentile.
    return _latencyMonitors.get(type).getPercentile((int)percentile);
  }

  public double getStandardDeviation(LatencyType type)
  {
    return _latencyMonitors.get(type).getStandardDeviation();
  }

  @Override
  public String toString()
  {
   // Covers all four types in declaration order: ClientSide, ServerSide, MySql, Lucene.
   return toString(LatencyType.values());
  }

  public String toString(LatencyType[] latencyTypes)
  {
    Lock lock = acquireReadLock();

    try
    {
      StringBuilder sb = new StringBuilder();
      try
      {
         // If formatting the rate fails, it is only logged at debug level, and the latency lines
         // are still produced.
         sb.append(_requestRate).append("\n");
      }
      catch (Exception e)
      {
        LOG.debug("Failed to output requestRate", e);
      }
      
      for (LatencyType latencyType : latencyTypes)
      {
        // Each line has the form "ServerSide: min:…us, mean:…us, 90-%ile:…us, max:…us", and
        // standard deviation is not included.
        sb.append(latencyType.toString()).append(": ").
           append("min:").append(getMinLatency(latencyType)).append(getTimeUnitToString(_latencyMeasurementUnit)).
           append(", mean:").append(getMeanLatency(latencyType)).append(getTimeUnitToString(_latencyMeasurementUnit)).
           append(", 90-%ile:").append(getPercentileLatency(latencyType, 90)).append(getTimeUnitToString(_latencyMeasurementUnit)).
           append(", max:").append(getMaxLatency(latencyType)).append(getTimeUnitToString(_latencyMeasurementUnit)).
           append("\n");
      }

      return sb.toString();
    }
    finally
    {
      releaseLock(lock);
    }
  }

  private String getTimeUnitToString(TimeUnit unit)
  {
    switch (unit)
    {
      case DAYS: return "d";
      case HOURS: return "h";
      case MICROSECONDS: return "us";
      case MILLISECONDS: return "ms";
      case MINUTES: return "m";
      case NANOSECONDS: return "ns";
      case SECONDS: return "s";
    }
    // Every TimeUnit constant is covered above, so this line only satisfies the compiler's need
    // for a return after the switch.
    return "";
  }
}
