/*
 * Hands out JDBC connections, takes them back or evicts them, reports pool size and shuts down.
 */
package com.linkedin.espresso.common.api;

import java.sql.Connection;

public interface ConnectionPool {
  public Connection getConnection();

  public void releaseConnection(Connection c);

  public void evictConnection(Connection c);

  public int getPoolSize();

  public void shutDown();
}
