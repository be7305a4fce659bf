package com.linkedin.espresso.common.api;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.xeril.util.Shutdownable;
import org.xeril.util.config.ConfigHelper;

/**
 * A ConnectionPool implementation based on a javax.sql.DataSource
 */
public class DataSourceConnectionPool implements ConnectionPool {
  /**
   * Read once from the Config in the constructor. Later setDataSource calls on that Config do not
   * affect this pool.
   */
  private final DataSource _dataSource;

  public static final Logger LOG = Logger.getLogger(DataSourceConnectionPool.class.getName());

  /**
   * Configuration
   */
  public static class Config {
    private DataSource _dataSource;

    /**
     * Ctor
     */
    public Config() {
    }

    /**
     * Gets the DataSource to use for this ConnectionPool
     * @return DataSource, never null.
     */
    public DataSource getDataSource() {
      // Goes through ConfigHelper.getRequired so that an unset DataSource is not returned as null.
      return ConfigHelper.getRequired(_dataSource);
    }

    /**
     * Sets the DataSource to use for this ConnectionPool
     * @param dataSource DataSource.
     */
    public void setDataSource(DataSource dataSource) {
      _dataSource = dataSource;
    }
  }

  /**
   * Ctor
   * @param config Config
   */
  public DataSourceConnectionPool(Config config) {
    // Only the DataSource is kept; the Config itself is not retained.
    _dataSource = config.getDataSource();
  }

  /**
   * Gets a Connection from the ConnectionPool
   * @return Connection
   * @throws RuntimeException if a Connection could not be obtained
   */
  @Override
  public Connection getConnection() {
    // Turns the checked SQLException into a RuntimeException, so callers need no SQL error
    // handling. The failure is logged before it is rethrown.
    try {
      return _dataSource.getConnection();
    } catch (SQLException e) {
      LOG.error("SQLException:", e);
      throw new RuntimeException("Could not get a Database connection from the Connection Pool", e);
    }
  }

  /**
   * Releases a Connection back to the ConnectionPool
   * @param conn Connection
   */
  @Override
  public void releaseConnection(Connection conn) {
    // Closing is how a connection goes back to the DataSource. A failed close is only logged and
    // never reaches the caller.
    try {
      conn.close();
    } catch (SQLException e) {
      LOG.error("SQLException:", e);
      //TODO: may need to do more here ?
    }
  }

  /**
   * Eviction is the same as release here, because this pool has no per-connection state to
   * discard.
   */
  @Override
  public void evictConnection(Connection conn) {
    releaseConnection(conn);
  }

  @Override
  public int getPoolSize() {
    return 0;  // pool size is not tracked for a plain DataSource
  }

  /**
   * Does nothing unless the DataSource implements Shutdownable.
   */
  @Override
  public void shutDown() {
    if (_dataSource instanceof Shutdownable) {
      ((Shutdownable)_dataSource).shutdown();
    }
  }
}
