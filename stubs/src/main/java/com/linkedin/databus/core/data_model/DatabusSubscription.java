/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core.data_model;

/** What a consumer subscribes to: a partition of a source. */
public class DatabusSubscription
{
  private final PhysicalSource _physicalSource;
  private final PhysicalPartition _physicalPartition;
  private final LogicalSourceId _logicalSource;

  public DatabusSubscription(PhysicalSource physicalSource, PhysicalPartition physicalPartition,
                             LogicalSourceId logicalSource)
  {
    _physicalSource = physicalSource;
    _physicalPartition = physicalPartition;
    _logicalSource = logicalSource;
  }

  public PhysicalPartition getPhysicalPartition()
  {
    return _physicalPartition;
  }

  @Override
  public String toString()
  {
    return _physicalSource + "/" + _physicalPartition + "/" + _logicalSource;
  }
}
