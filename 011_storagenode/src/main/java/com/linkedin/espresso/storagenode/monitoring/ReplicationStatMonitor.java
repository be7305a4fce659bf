/*
 * Collects replication and request-processing samples into a registry of
 * StorageNodeReplicationMonitor collectors keyed by request type, by database, and by database
 * plus partition plus request type. Both notify overloads hand non-null samples to the same
 * registry, which is the only shared state. getMaxScnForPartition reads back from it, asking each
 * request type's collector for its highest SCN. Shutdown releases the registry but does not reset
 * collectors.
 */
package com.linkedin.espresso.storagenode.monitoring;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.espresso.common.monitoring.CollectorRegistry;
import com.linkedin.espresso.common.monitoring.CollectorTagFilter;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.storagenode.mbeans.StorageNodeReplicationMonitor;

import org.apache.log4j.Logger;

public class ReplicationStatMonitor implements SyncShutdownable
{
  private static final Logger LOG = Logger.getLogger(ReplicationStatMonitor.class);
  private final String _statsName;
  private final int _windowSize;

  final CollectorRegistry<StorageNodeReplicationMonitor> _monitors;

  public ReplicationStatMonitor(String statsName, int windowSize)
  {
    _windowSize = windowSize;
    _statsName = statsName;

    // As in the other monitors, the window size reaches the registry as the single element of an
    // array.
    Object[] para = new Object[1];
    para[0] = new Integer(_windowSize);
    _monitors =
        new CollectorRegistry<StorageNodeReplicationMonitor>(
            StorageNodeReplicationMonitor.class, para);
    // per request type
    _monitors.addFilter(CollectorTagFilter.fromString("RequestType=*"));
    // per db and per partition,
    _monitors.addFilter(CollectorTagFilter.fromString("DBName=*"));
    _monitors.addFilter(CollectorTagFilter
        .fromString("DBName=*,PartitionName=*,RequestType=*"));
  }

  public void notify(RequestProcessingStats stats, MonitoringUnit monUnits)
  {
    if (stats == null)
    {
      return;
    }
    _monitors.notifyDataSample(monUnits, stats);
  }
  
  public void notify(ReplicationStatistics stats, MonitoringUnit monUnits)
  {
    if (stats == null)
    {
      return;
    }
    _monitors.notifyDataSample(monUnits, stats);
  }


  @Override
  public void shutdownSynchronously()
  {
    LOG.info("Starting Stats Collector shutdown");
    try
    {
      // Failures are logged at warn level and not rethrown.
      _monitors.shutDown();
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

  public CollectorRegistry<StorageNodeReplicationMonitor> getMonitors()
  {
    return _monitors;
  }

  public final EspressoSCN getMaxScnForPartition(String dbName, int partitionId)
  {
    // -1 is the result when no request type has a matching collector.
    long maxScn = -1;
    maxScn = getMaxScn(dbName, partitionId, maxScn);
    return new EspressoSCN(maxScn);
  }
  
  private long getMaxScn(String dbName,
      int partitionId,
      long maxScn)
  {
    // Scans every request type because collectors are split by type; for example, collectors at
    // SCN 5 and 9 for two types give 9, while SCNs below the starting value never lower it.
    for(EspressoRequest.Type type:EspressoRequest.Type.values()){
      StorageNodeReplicationMonitor monitor = _monitors.getMatchedSensor(new MonitoringUnit(dbName,partitionId,type));

      if(monitor!=null){
        long scn = monitor.getMaxScn();
        if (maxScn < scn)
        {
          maxScn = scn;
        }
      }
    }
    return maxScn;
  }

}
