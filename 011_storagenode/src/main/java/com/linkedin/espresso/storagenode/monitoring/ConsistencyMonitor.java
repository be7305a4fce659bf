/*
 * Routes consistency statistics into a registry of StorageNodeConsistencyMonitor collectors split
 * by database and by database plus partition, and exposes that registry. Callers feed samples
 * through notify, tagged with a MonitoringUnit, and the registry holds all shared state. As a
 * Helix health report provider it reports under a fixed name but returns empty reports.
 * shutdownSynchronously shuts the registry down and then resets every collector.
 */
package com.linkedin.espresso.storagenode.monitoring;

import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.espresso.common.monitoring.CollectorRegistry;
import com.linkedin.espresso.common.monitoring.CollectorTagFilter;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.pub.ConsistencyStats;
import com.linkedin.espresso.storagenode.mbeans.StorageNodeConsistencyMonitor;
import com.linkedin.helix.healthcheck.HealthReportProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ConsistencyMonitor extends HealthReportProvider implements
    SyncShutdownable
{
  private static final Logger LOG = Logger.getLogger(ConsistencyMonitor.class);
  private final String _statsName;
  private final int _windowSize;

  final CollectorRegistry<StorageNodeConsistencyMonitor> _monitors;

  public ConsistencyMonitor(String statsName, int windowSize)
  {
    _windowSize = windowSize;
    _statsName = statsName;

    // The window size is boxed into a one-element array and handed to the registry together with
    // the collector class.
    Object[] para = new Object[1];
    para[0] = new Integer(_windowSize);
    _monitors =
        new CollectorRegistry<StorageNodeConsistencyMonitor>(
            StorageNodeConsistencyMonitor.class, para);
    // per db and per partition,
    _monitors.addFilter(CollectorTagFilter.fromString("DBName=*"));
    _monitors.addFilter(CollectorTagFilter
        .fromString("DBName=*,PartitionName=*"));
  }

  public void notify(ConsistencyStats stats, MonitoringUnit monUnits)
  {
    // A null sample is dropped silently, so the registry never receives one.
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
      // Runs only if shutDown returned normally; an exception from either call is logged and
      // swallowed, so callers never see a shutdown failure.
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
    // Both report methods build a fresh empty map on each call, so no partition or node health
    // data is published.
    Map<String, Map<String, String>> statMap = new HashMap<String, Map<String, String>>();
    return statMap;
  }

  @Override
  public String getReportName()
  {
    return "PartionConsistencyStats";
  }

  @Override
  public Map<String, String> getRecentHealthReport()
  {
    return new HashMap<String, String>();
  }

  public CollectorRegistry<StorageNodeConsistencyMonitor> getMonitors()
  {
    return _monitors;
  }

  public void resetStats()
  {
    for (StorageNodeConsistencyMonitor monitor : _monitors.getCollectors())
    {
      monitor.resetAll();
    }
  }
}
