/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.core;

/** Where a consumer stands in its stream: the window SCN and the offset of the event in it (-1: the whole window). */
public class Checkpoint
{
  private DbusClientMode _consumptionMode;
  private long _windowScn = -1;
  private long _windowOffset = -1;
  private boolean _flexible;

  public void setConsumptionMode(DbusClientMode consumptionMode)
  {
    _consumptionMode = consumptionMode;
  }

  public DbusClientMode getConsumptionMode()
  {
    return _consumptionMode;
  }

  public void setWindowScn(long windowScn)
  {
    _windowScn = windowScn;
    _flexible = false;
  }

  public long getWindowScn()
  {
    return _windowScn;
  }

  public void setWindowOffset(long windowOffset)
  {
    _windowOffset = windowOffset;
  }

  public long getWindowOffset()
  {
    return _windowOffset;
  }

  /** Starts from wherever the relay's buffer starts. */
  public void setFlexible()
  {
    _flexible = true;
    _windowScn = -1;
  }

  public boolean isFlexible()
  {
    return _flexible;
  }

  @Override
  public String toString()
  {
    return "{mode=" + _consumptionMode + ", windowScn=" + _windowScn + ", windowOffset=" + _windowOffset
        + (_flexible ? ", flexible" : "") + "}";
  }
}
