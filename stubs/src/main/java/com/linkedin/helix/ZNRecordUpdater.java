// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

import org.I0Itec.zkclient.DataUpdater;

/** Upserts a record: the given fields are merged into the current one (or it becomes the value). */
public class ZNRecordUpdater implements DataUpdater<ZNRecord>
{
  private final ZNRecord _record;

  public ZNRecordUpdater(ZNRecord record)
  {
    _record = record;
  }

  @Override
  public ZNRecord update(ZNRecord current)
  {
    if (current == null)
    {
      return _record;
    }
    current.merge(_record);
    return current;
  }
}
