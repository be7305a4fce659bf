package com.linkedin.espresso.store.connection;

import com.linkedin.espresso.common.api.ConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Each thread gets its own connection, opened lazily on its first get(). Connections are never
 * shared between threads or counted.
 */
public class MySqlThreadLocalConnectionPool implements ConnectionPool{
  private final ThreadLocal<Connection> _threadLocalConn;
  private static final Logger LOG = Logger.getLogger(MySqlThreadLocalConnectionPool.class.getName());

  public MySqlThreadLocalConnectionPool(final MySqlDbcpConnectionPool.StaticConfig config) {

    _threadLocalConn = new ThreadLocal<Connection>() {
      final MySQLConnectionUtils util = new MySQLConnectionUtils(config);

      @Override
      protected Connection initialValue() {
        try {
          return util.getConnection();
        } catch (SQLException e) {
          // This is not a SQLException, so the retry loop in getConnection does not catch it and
          // it reaches the caller.
          throw new RuntimeException("Failed to create new connection", e);
        }
      }
    };
  }

  @Override
  public Connection getConnection() {
    while (true) {
      Connection conn = _threadLocalConn.get();
      try {
        if (conn.isClosed()) {
          // drop it so the next get() opens a fresh connection
          _threadLocalConn.remove();
        } else if (!conn.isValid(1)) {
          // Once closed, the next pass sees isClosed and drops it, so a fresh connection is
          // opened.
          conn.close(); // If valid returns false, try again
        }
        else {
          /* Connection is valid*/
          return conn;
        }
      } catch (SQLException e) {
        _threadLocalConn.remove();
      }
    }
  }

  @Override
  public void releaseConnection(Connection conn) {
    try {
      // If rollback or resetting autocommit fails, the connection is closed. The next
      // getConnection then replaces it.
      conn.rollback();  // Just to make sure that it is different than the previous transaction.
      conn.setAutoCommit(true);
    } catch (SQLException e) {
      try {
        conn.close();
      } catch (SQLException e2) {
        // Move on
      }
    }
  }

  @Override
  public void evictConnection(Connection conn) {
    try {
      conn.close();
    } catch (SQLException e) {
      // Do nothing.
    }
  }

  public int getPoolSize() {
    return 0;
  }

  @Override
  public void shutDown() {
    // Nothing to do here
  }
}
