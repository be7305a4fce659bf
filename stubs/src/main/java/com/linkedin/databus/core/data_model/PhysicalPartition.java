/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core.data_model;

/** A partition of a database: the unit that relays serve. */
public class PhysicalPartition
{
  private final int _id;
  private final String _name;

  public PhysicalPartition(int id, String name)
  {
    _id = id;
    _name = name;
  }

  public int getId()
  {
    return _id;
  }

  public String getName()
  {
    return _name;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof PhysicalPartition && ((PhysicalPartition) o)._id == _id
        && ((PhysicalPartition) o)._name.equals(_name);
  }

  @Override
  public int hashCode()
  {
    return _name.hashCode() * 31 + _id;
  }

  @Override
  public String toString()
  {
    return _name + ":" + _id;
  }
}
