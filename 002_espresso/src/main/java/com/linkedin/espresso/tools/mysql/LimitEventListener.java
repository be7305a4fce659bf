/*
 * Passes every event to the next listener and runs the stopper once the given number of events has
 * been forwarded.
 */
package com.linkedin.espresso.tools.mysql;

import com.google.code.or.binlog.BinlogEventListener;
import com.google.code.or.binlog.BinlogEventV4;

public class LimitEventListener implements BinlogEventListener
{
  private int _limit;
  private final BinlogEventListener _next;
  private final Runnable _stopper;

  public LimitEventListener(int limit, BinlogEventListener next, Runnable stopper)
  {
    _limit = limit;
    _next = next;
    _stopper = stopper;
  }

  @Override
  public void onEvents(BinlogEventV4 event)
  {
    _next.onEvents(event);
    // Counting after forwarding means that with limit 3 the third event is delivered first, then
    // the stopper runs.
    if (--_limit == 0)
    {
      _stopper.run();
    }
  }
}
