/*
 * Discards the first offset events and forwards each later one to the next listener.
 */
package com.linkedin.espresso.tools.mysql;

import com.google.code.or.binlog.BinlogEventListener;
import com.google.code.or.binlog.BinlogEventV4;

public class OffsetEventListener implements BinlogEventListener
{
  private int _offset;
  private final BinlogEventListener _next;
  

  public OffsetEventListener(int offset, BinlogEventListener next)
  {
    _offset = offset;
    _next = next;
  }

  @Override
  public void onEvents(BinlogEventV4 event)
  {
    // With offset 2, the first two events are dropped and the third is forwarded; zero or less
    // forwards everything.
    if (_offset > 0)
    {
      --_offset;
    }
    else
    {
      _next.onEvents(event);
    }
  }
}
