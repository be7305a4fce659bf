/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.healthcheck;

import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.AbstractHelixManager;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Keeps a participant's health report providers and, while it is connected, writes their reports once a
 * minute to /c/INSTANCES/&lt;instance&gt;/HEALTHREPORT/&lt;report name&gt;, then resets their statistics.
 */
public class ParticipantHealthReportCollectorImpl implements ParticipantHealthReportCollector
{
  private static final Logger LOG = Logger.getLogger(ParticipantHealthReportCollectorImpl.class);
  public static final long REPORT_INTERVAL_MS = 60 * 1000;

  private final AbstractHelixManager _manager;
  private final List<HealthReportProvider> _providers = new CopyOnWriteArrayList<HealthReportProvider>();
  private Timer _timer;

  public ParticipantHealthReportCollectorImpl(AbstractHelixManager manager)
  {
    _manager = manager;
  }

  @Override
  public void addHealthReportProvider(HealthReportProvider provider)
  {
    _providers.add(provider);
  }

  public synchronized void start()
  {
    if (_timer == null)
    {
      _timer = new Timer("HealthReportCollector-" + _manager.getInstanceName(), true);
      _timer.scheduleAtFixedRate(new TimerTask()
      {
        @Override
        public void run()
        {
          transmitHealthReports();
        }
      }, REPORT_INTERVAL_MS, REPORT_INTERVAL_MS);
    }
  }

  public synchronized void stop()
  {
    if (_timer != null)
    {
      _timer.cancel();
      _timer = null;
    }
  }

  public void transmitHealthReports()
  {
    for (HealthReportProvider provider : _providers)
    {
      try
      {
        ZNRecord record = new ZNRecord(provider.getReportName());
        Map<String, String> report = provider.getRecentHealthReport();
        if (report != null)
        {
          record.setSimpleFields(report);
        }
        Map<String, Map<String, String>> partitionReport = provider.getRecentPartitionHealthReport();
        if (partitionReport != null)
        {
          record.setMapFields(partitionReport);
        }
        _manager.getClusterStore().set(PropertyPathConfig.getPath(PropertyType.HEALTHREPORT, _manager.getClusterName(),
            _manager.getInstanceName(), provider.getReportName()), record);
        provider.resetStats();
      }
      catch (RuntimeException e)
      {
        LOG.error("Cannot write the health report of " + provider.getReportName(), e);
      }
    }
  }
}
