// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store;

/** What a property store reports about a value besides its data. */
public class PropertyStat
{
  private long _lastModifiedTime;
  private int _version;

  public PropertyStat()
  {
  }

  public PropertyStat(long lastModifiedTime, int version)
  {
    _lastModifiedTime = lastModifiedTime;
    _version = version;
  }

  public long getLastModifiedTime()
  {
    return _lastModifiedTime;
  }

  public void setLastModifiedTime(long lastModifiedTime)
  {
    _lastModifiedTime = lastModifiedTime;
  }

  public int getVersion()
  {
    return _version;
  }

  public void setVersion(int version)
  {
    _version = version;
  }
}
