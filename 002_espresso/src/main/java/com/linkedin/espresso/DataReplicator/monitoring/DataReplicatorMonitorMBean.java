/*
 * JMX management interface for DataReplicatorMonitor. It combines the counter and gauge attributes
 * with the adjustable forwarding batch size and space-separated lists of partitions with errors or
 * needing re-bootstrap.
 */
package com.linkedin.espresso.DataReplicator.monitoring;

public interface DataReplicatorMonitorMBean extends DRMonitoringCounters, DRMonitoringGauges
{
  void setDREventBatchSize(int batchSize);

  int getDREventBatchSize();

  String getPartitionswithExternalError();

  String getParititionsNeedRebootstrap();

  String getSensorName();
}
