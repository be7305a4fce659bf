/*
 * Forwards a binlog event to the next listener only when the server id in its header equals the
 * configured one, and silently drops every other event.
 */
package com.linkedin.espresso.tools.mysql;

import com.google.code.or.binlog.BinlogEventListener;
import com.google.code.or.binlog.BinlogEventV4;

public class ServerIdEventListener implements BinlogEventListener {
  private final int _serverId;
  private final BinlogEventListener _next;

  public ServerIdEventListener(int serverId, BinlogEventListener next) {
    _serverId = serverId;
    _next = next;
  }

  @Override
  public void onEvents(BinlogEventV4 event) {
    if (_serverId == event.getHeader().getServerId()) {
      _next.onEvents(event);
    }
  }
}
