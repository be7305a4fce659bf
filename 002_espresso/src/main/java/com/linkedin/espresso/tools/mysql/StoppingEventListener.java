package com.linkedin.espresso.tools.mysql;

import com.google.code.or.binlog.BinlogEventListener;
import com.google.code.or.binlog.BinlogEventV4;

/**
 * A mysql binlog event filter that forwards events until a specified log position.
 *
 * It stops once an event or its next position lies past the end position (an end position
 * of 0 means no limit), or once the position goes backwards, which indicates a binlog file flip.
 */
public final class StoppingEventListener implements BinlogEventListener {
  private final BinlogEventListener _next;
  private final long _endPosition;

  private long _lastPosition = 0;
  private Runnable _stopper;

  public StoppingEventListener(long position, BinlogEventListener next, Runnable stopper) {
    _next = next;
    _endPosition = position;
    _stopper = stopper;
  }

  /**
   * The stopper is cleared before it runs, so it runs at most once, even if it re-enters this
   * listener.
   */
  private void stop() {
    if (isRunning()) {
      Runnable stop = _stopper;
      _stopper = null;
      stop.run();
    }
  }

  private boolean isRunning() {
    return _stopper != null;
  }

  /**
   * Checked before and after forwarding. With end 1000, an event at 900 whose next position is
   * 1100 is still forwarded, then stopping follows. _lastPosition starts at 0, so the first event
   * never counts as going backwards. Nothing is forwarded after stopping.
   */
  @Override
  public void onEvents(BinlogEventV4 event) {
    long eventPosition = event.getHeader().getPosition();
    long nextPosition = event.getHeader().getNextPosition();
    // stop if this event is past the end position,
    // or if we've crossed a binlog flip
    if ((_endPosition != 0 && eventPosition > _endPosition)
        || eventPosition < _lastPosition) {
      stop();
    }

    if (isRunning()) {
      _lastPosition = eventPosition;
      _next.onEvents(event);
    }

    // stop if the next event would be past the end position,
    // or if we've crossed a binlog flip
    if ((_endPosition != 0 && nextPosition > _endPosition)
        || nextPosition < _lastPosition) {
      stop();
    }
  }
}
