/*
 * Stands in for a cluster state viewer by answering partition-role questions from an in-memory map
 * of Partition to PartitionState, which callers supply at construction and update through
 * changeState. Each role check and getPartitionState builds a Partition key from the database name
 * and id and looks it up, so lookups only hit when Partition's equals and hashCode match the
 * entries placed in the map. Shutdown queries answer false, the consistency check answers true,
 * recordSlaveHwm does nothing, and the instance name is a fixed string.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.keygenimpl.KeyGenerator;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Dummy implementation of ClusterStateViewer interface
 */
public class DummyClusterStateViewer implements ClusterStateViewer
{
  private final Map<Partition, PartitionState> _stateMap ;
  private final String _clusterName;

  public DummyClusterStateViewer(String clusterName, Map<Partition, PartitionState> stateMap)
  {
    _clusterName = clusterName;
    // The synchronized wrapper is a view over the caller's map, so both share the same entries.
    // Each get and put made through the wrapper locks on the wrapper.
    _stateMap = Collections.synchronizedMap(stateMap);
  }

  /**
   * Replaces any earlier state for p. Later role checks for that database and id see the new
   * value.
   */
  public void changeState(Partition p, PartitionState state)
  {
    _stateMap.put(p, state);
  }

  @Override
  public void initiateShutdown(Partition partition)
  {
    // Do nothing.
  }

  @Override
  public boolean isShutdownInitiated(Partition partition)
  {
    return false;
  }

  @Override
  public boolean isShutdownInitiated()
  {
    return false;
  }

  @Override
  public boolean isReadyForShutdown(Partition partition)
  {
    return false;
  }

  @Override
  public PartitionState getPartitionState(String dbName, int partitionId)
  {
    // Returns null when no state was recorded for that database and partition id.
    return _stateMap.get(new Partition(dbName, partitionId));
  }

  @Override
  public boolean isMasterForPartition(String dbName, int partitionId)
  {
    boolean result = false;

    // A partition that is absent from the map reads as not master rather than throwing. For
    // example, after changeState(p, SLAVE) this returns false, while isSlaveForPartition returns
    // true.
    PartitionState state = _stateMap.get(new Partition(dbName, partitionId));
    if( state != null )
    {
      result = (state == PartitionState.MASTER);
    }
    return result;
  }

  @Override
  public boolean isSlaveForPartition(String dbName, int partitionId)
  {
    boolean result = false;

    // Same lookup as the master check, so an unknown partition also reads as not slave here.
    PartitionState state = _stateMap.get(new Partition(dbName, partitionId));
    if( state != null )
    {
      result = (state == PartitionState.SLAVE);
    }
    return result;
  }

  @Override
  public boolean isOfflineForPartition(String dbName, int partitionId)
  {
    boolean result = false;

    // An unknown partition reads as not offline, because a missing entry leaves result false.
    PartitionState state = _stateMap.get(new Partition(dbName, partitionId));
    if( state != null )
    {
      result = (state == PartitionState.OFFLINE);
    }
    return result;
  }

  @Override
  public Set<Integer> getMasteredPartitions(String dbName)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public Map<String, Set<Integer>> getPartitionsByState(PartitionState state)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public Set<Integer> getPartitionsByState(String dbName, PartitionState state)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public Map<PartitionState, Set<Integer>> getAllStateForDatabase(String dbName)
  {
    throw new UnsupportedOperationException("Not implemented yet");
  }

  @Override
  public String getClusterName()
  {
    return _clusterName;
  }

  @Override
  public String getInstanceName()
  {
    return "DummyInstanceName";
  }

  @Override
  public KeyGenerator getKeyGenerator()
  {
    return null;
  }

  @Override
  public void recordSlaveHwm(Map<String, EspressoSCN> slaveSCNs) throws Exception
  {
    // noop
  }

  @Override
  public void recordSlaveHwm(String instance, Partition partition, EspressoSCN scn)
      throws Exception
  {
    // noop
  }

  @Override
  public boolean hasState(String dbName)
  {
    return false;
  }

  @Override
  public boolean isStateConsistent(String dbName, Integer partitionId, EspressoSCN localSCN,
                                   int startGlobalGen, int endGlobalGen)
  {
    // Reports every partition as consistent, whatever the local SCN and generation range are.
    return true;
  }
}
