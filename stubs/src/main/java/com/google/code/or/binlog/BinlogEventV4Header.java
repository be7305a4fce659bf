package com.google.code.or.binlog;

/**
 * Stand-in for the BinlogEventV4Header of LinkedIn's patched open-replicator; it replaces the interface of the same
 * name in com.flipkart:open-replicator 1.0.8 (this source root comes first on the class path), whose header classes
 * implement it. Written from the callers (com.linkedin.espresso.tools.mysql.EspressoDecoder): the jar's header plus
 * {@link #getGroupId()}.
 */
public interface BinlogEventV4Header
{
  int getHeaderLength();

  long getPosition();

  long getTimestamp();

  int getEventType();

  long getServerId();

  long getEventLength();

  long getDataLength();

  long getNextPosition();

  int getFlags();

  long getTimestampOfReceipt();

  /**
   * The group id of the event's transaction: LinkedIn's patched MySQL wrote into each event the per-database binlog
   * group id, the Espresso SCN. Stock MySQL/MariaDB binlogs carry none, and the stand-in of the patched server
   * (stubs/mariadb/espresso_binlog.c) keeps the SCNs in the server's memory only, not in the binlog; so it is 0. (A
   * MariaDB GTID sequence number counts the server's transactions, not a database's, and is not used.)
   */
  default long getGroupId()
  {
    return 0;
  }
}
