/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.healthcheck;

import java.util.Map;

/**
 * A source of health statistics that a participant reports to the cluster.
 */
public abstract class HealthReportProvider
{
  public abstract Map<String, String> getRecentHealthReport();

  public abstract void resetStats();

  /**
   * Statistics per partition; none unless a provider has them.
   */
  public Map<String, Map<String, String>> getRecentPartitionHealthReport()
  {
    return null;
  }

  public String getReportName()
  {
    return getClass().getSimpleName();
  }
}
