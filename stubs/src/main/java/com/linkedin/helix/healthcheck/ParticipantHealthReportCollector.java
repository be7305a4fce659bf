/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.healthcheck;

public interface ParticipantHealthReportCollector
{
  void addHealthReportProvider(HealthReportProvider provider);
}
