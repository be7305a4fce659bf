/*
 * Feeds REST request-processing statistics into a registry of StorageNodeMonitor collectors split
 * by database and by database plus partition. Samples arrive through notify with a MonitoringUnit
 * saying where they belong; the registry is the only state and is also handed out by getMonitors.
 * As a Helix health report provider it has a fixed report name but publishes empty reports.
 * Shutdown shuts the registry down and then resets every collector.
 */
package com.linkedin.espresso.storagenode.monitoring;

import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.espresso.common.monitoring.CollectorRegistry;
import com.linkedin.espresso.common.monitoring.CollectorTagFilter;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.storagenode.mbeans.StorageNodeMonitor;
import com.linkedin.helix.healthcheck.HealthReportProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Monitor for on demand (or Rest) query stats
 */
public class RestQueryStatsMonitor extends HealthReportProvider implements
    SyncShutdownable
{
  private static final Logger LOG = Logger
      .getLogger(RestQueryStatsMonitor.class);
  private final String _statsName;
  private final int _windowSize;

  final CollectorRegistry<StorageNodeMonitor> _monitors;

  public RestQueryStatsMonitor(String statsName, int windowSize)
  {
    _windowSize = windowSize;
    _statsName = statsName;

    // The window size is boxed and passed to the registry as a one-element array next to the
    // collector class.
    Object[] para = new Object[1];
    para[0] = new Integer(_windowSize);
    _monitors =
        new CollectorRegistry<StorageNodeMonitor>(StorageNodeMonitor.class,
                                                  para);
    // per db and per partition,
    _monitors.addFilter(CollectorTagFilter.fromString("DBName=*"));
    _monitors.addFilter(CollectorTagFilter
        .fromString("DBName=*,PartitionName=*"));

  }

  public void notify(RequestProcessingStats stats, MonitoringUnit monUnits)
  {
    // Null samples are ignored.
    if (stats == null)
    {
      return;
    }

    // update per db & per partition monitoring
    _monitors.notifyDataSample(monUnits, stats);
  }

  @Override
  public void shutdownSynchronously()
  {
    LOG.info("Starting Stats Collector shutdown");
    try
    {
      // Release all Mbeans
      _monitors.shutDown();
      // Skipped if shutDown throws; the exception is only logged at warn level, and the finished
      // message is logged either way.
      resetStats();
    }
    catch (Exception e)
    {
      LOG.warn("Could not unregister global Mbean", e);
    }
    finally
    {
      LOG.info("Stats Collector shutdown finished!");
    }
  }

  @Override
  public Map<String, Map<String, String>> getRecentPartitionHealthReport()
  {
    // Always a new empty map, so callers can mutate it without affecting this monitor.
    Map<String, Map<String, String>> statMap = new HashMap<String, Map<String, String>>();

    return statMap;
  }

  @Override
  public String getReportName()
  {
    return "PartitionRestRequestStats";
  }

  @Override
  public Map<String, String> getRecentHealthReport()
  {
    return new HashMap<String, String>();
  }

  public CollectorRegistry<StorageNodeMonitor> getMonitors()
  {
    return _monitors;
  }

  public void resetStats()
  {
    for (StorageNodeMonitor monitor : _monitors.getCollectors())
    {
      monitor.resetAll();
    }
  }
}
