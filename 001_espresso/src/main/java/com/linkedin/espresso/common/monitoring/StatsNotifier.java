/*
 * Forwards non-null stats samples, each tagged with a MonitoringUnit, to the collector registry it
 * was given, and shuts that registry down when shutdownSynchronously is called. As a health report
 * provider, it always returns an empty report, and its reset does nothing.
 */
package com.linkedin.espresso.common.monitoring;

import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.helix.healthcheck.HealthReportProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class StatsNotifier<T extends DataCollector> extends HealthReportProvider
  implements SyncShutdownable
{
  private final static Logger LOG = Logger.getLogger(StatsNotifier.class);
  private final String _statsName;
  private final CollectorRegistry<T> _monitors;


  public StatsNotifier(final String statsName, final CollectorRegistry<T> collectorRegistry)
  {
    _statsName = statsName;
    _monitors = collectorRegistry;
  }

  public void notify(final Object stats, MonitoringUnit monitoringUnit)
  {
    // Null samples are dropped here and never reach the registry.
    if (stats == null)
    {
      return;
    }

    _monitors.notifyDataSample(monitoringUnit, stats);
  }


  @Override
  public void shutdownSynchronously()
  {
    LOG.info("Starting Stats Notifier \"" + _statsName + "\"shutdown");

    // A failure during registry shutdown is logged as a warning and not rethrown, and the finished
    // message is logged either way.
    try
    {
      _monitors.shutDown();
    }
    catch (Exception e)
    {
      LOG.warn("Could not unregister Stats Notifier \"" + _statsName + "\" Mbean" , e);
    }
    finally
    {
      LOG.info("Stats Notifier \"" + _statsName + "\" shutdown finished!");
    }
  }

  /**
   * Returns the same registry instance that was passed to the constructor.
   */
  public CollectorRegistry<T> getMonitors()
  {
    return _monitors;
  }

  @Override
  public Map<String, String> getRecentHealthReport() {
    return new HashMap<String, String>();
  }

  @Override
  public void resetStats() {
    return;
  }
}
