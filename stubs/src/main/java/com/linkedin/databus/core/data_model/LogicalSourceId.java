/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core.data_model;

/** A logical source (a table) within a partition. */
public class LogicalSourceId
{
  private final short _id;

  private LogicalSourceId(short id)
  {
    _id = id;
  }

  public short getId()
  {
    return _id;
  }

  @Override
  public String toString()
  {
    return String.valueOf(_id);
  }

  public static class Builder
  {
    private short _id;

    public Builder setId(short id)
    {
      _id = id;
      return this;
    }

    public LogicalSourceId build()
    {
      return new LogicalSourceId(_id);
    }
  }
}
