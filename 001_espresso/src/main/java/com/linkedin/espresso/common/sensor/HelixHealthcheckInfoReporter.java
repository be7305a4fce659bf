/*
 * Gathers DataCollector instances through the inner reporter, keyed by their context tags, and
 * turns them into a per-partition health report when asked. Metrics are found by reflection: each
 * public no-argument method whose name starts with "get" becomes a metric named after the rest of
 * the method name. Metrics whose names end in "count" (ignoring case) are reported as the change
 * since the previous report. Previous values are kept per report name, tag and metric. Both maps
 * are ConcurrentHashMaps, so the report loop can iterate while the reporter adds or removes
 * entries without a ConcurrentModificationException.
 */
package com.linkedin.espresso.common.sensor;

import com.linkedin.espresso.common.monitoring.AbstractReporter;
import com.linkedin.espresso.common.monitoring.CollectorContextTags;
import com.linkedin.espresso.common.monitoring.DataCollector;
import com.linkedin.helix.healthcheck.HealthReportProvider;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class HelixHealthcheckInfoReporter<T extends DataCollector> extends HealthReportProvider
{
    private static final Logger _logger = Logger.getLogger(HelixHealthcheckInfoReporter.class);

    /**
     * An inner, non-static class, so its callbacks write straight into the enclosing instance's
     * collector map.
     */
    public class HealthcheckReporter extends AbstractReporter<T>
    {

        @Override
        public void reportCollector(CollectorContextTags tags, T collector)
        {
            // The first collector reported for a given tag key is kept, and later collectors with
            // an equal key are ignored.
            if (!_exposedCollectors.containsKey(tags))
            {
                _exposedCollectors.put(tags, collector);
                _logger.info("Adding HealthCheckReporter " + collector.getCollectorName() + " tags: "
                                             + tags.toString());
            }
        }

        @Override
        public void unreportCollector(CollectorContextTags tags, T collector)
        {
            // Removal goes by tag key only, whichever collector is passed. Counter history in
            // _previousCounterValues is kept.
            _exposedCollectors.remove(tags);

            _logger.info("Removing healthCheckReporter "
                                         + collector.getCollectorName() + " tags: " + tags.toString());
        }
    }

    final HealthcheckReporter                          _reporter = new HealthcheckReporter();
    String                                             _reportName = null;
    Map<CollectorContextTags, T>                       _exposedCollectors =
                                                           new ConcurrentHashMap<CollectorContextTags, T>();
    Map<String, Long>                                  _previousCounterValues =
                                                           new ConcurrentHashMap<String, Long>();
    /**
     * Zero means no report has been produced yet, so the first call skips the latency check.
     */
    long                                               _lastReportTime = 0;

    public HelixHealthcheckInfoReporter(String reportName)
    {
        _reportName=reportName;
    }

    public HealthcheckReporter getHealthcheckReporter()
    {
        return _reporter;
    }

    public String getReportName()
    {
        return _reportName;
    }

    @Override
    public Map<String, String> getRecentHealthReport()
    {
        // Only the partition-level report below carries metrics.
        return null;
    }

    @Override
    public Map<String, Map<String, String>> getRecentPartitionHealthReport()
    {

      long now = System.currentTimeMillis();
      // Warns when more than 3 * 60 * 1000 = 180,000 ms have passed between two report requests.
      if (_lastReportTime != 0 && (now - _lastReportTime) > (3 * 60 * 1000))
      {
        _logger.warn("Reporting latency high: " + (now - _lastReportTime) + " MS");
      }
      _lastReportTime = now;

      Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();

        for (CollectorContextTags tag : _exposedCollectors.keySet())
        {
            Map<String, String> metrics = new HashMap<String, String>();
            T collector = _exposedCollectors.get(tag);
            // getMethods also returns inherited public methods, so Object.getClass matches as
            // metric "Class". Its value is not one of the handled types, so it is dropped at the
            // conversion step.
            for (Method method : collector.getClass().getMethods())
            {
                if (method.getParameterTypes().length == 0)
                {
                    if (method.getName().startsWith("get"))
                    {
                        String metricName = method.getName().substring(3);
                        Object metricValue;
                        try
                        {
                          // If a getter throws, only that metric is skipped, and the rest of the
                          // collector is still reported.
                          metricValue = method.invoke(collector, (Object[]) null);
                        }
                        catch (Exception e)
                        {
                          _logger.warn("Cannot invoke the method " + metricName + " with no arguments", e);
                          continue;
                        }

                        String strValue = null;
                        // handle counters
                        if (metricName.toLowerCase().endsWith("count"))
                        {
                            String key = _reportName + "@" + tag.toString() + "." + metricName;

                            long newVal = 0;
                            // A count value that is neither Long nor Integer, including null, is
                            // treated as 0.
                            if (metricValue instanceof Long)
                            {
                                newVal = ((Long) metricValue).longValue();
                            }
                            else if (metricValue instanceof Integer)
                            {
                                newVal = (long) ((Integer) metricValue).intValue();
                            }
                            // Example: a stored 100 and a current 130 report 30, while the first
                            // sighting reports the raw 130. The current value is then stored for
                            // the next delta.
                            if (_previousCounterValues.containsKey(key))
                            {
                                long oldVal = (Long) _previousCounterValues.get(key).longValue();
                                metricValue = newVal - oldVal;
                            }
                            else
                              metricValue = newVal;

                            _previousCounterValues.put(key, newVal);
                        }

                        // Only Long, Double, Integer, Float and String are converted. Deltas
                        // arrive here boxed as Long. Any other type, or null, yields no metric.
                        if (metricValue instanceof Long)
                          strValue = Long.toString(((Long)metricValue).longValue());
                        else if (metricValue instanceof Double)
                          strValue = Double.toString(((Double)metricValue).doubleValue());
                        else if (metricValue instanceof Integer)
                          strValue = Integer.toString(((Integer)metricValue).intValue());
                        else if (metricValue instanceof Float)
                          strValue = Float.toString(((Float)metricValue).floatValue());
                        else if (metricValue instanceof String)
                          strValue = (String) metricValue;

                        if (strValue != null)
                          metrics.put(metricName, strValue);
                    }
                }
            }
            // This is added after the getters, so it overwrites any metric named TimeStamp. The
            // value is milliseconds since the epoch.
            metrics.put("TimeStamp", "" + new Date().getTime());
            // The outer key uses the same "reportName@tags" prefix as the counter keys.
            resultMap.put(_reportName + "@" + tag.toString(), metrics);
        }
        return resultMap;
    }

    @Override
    public void resetStats()
    {

    }
}
