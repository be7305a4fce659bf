// Stand-in for LinkedIn's com.linkedin.util.sql.PsCachingDataSource (LinkedIn util library, not served by any
// registry). Statements are not cached: it hands every call on to the wrapped DataSource.
package com.linkedin.util.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource delegating to another one.
 */
public class PsCachingDataSource implements DataSource
{
  private final DataSource _dataSource;

  public PsCachingDataSource(DataSource dataSource)
  {
    _dataSource = dataSource;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    return _dataSource.getConnection();
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException
  {
    return _dataSource.getConnection(username, password);
  }

  @Override
  public PrintWriter getLogWriter() throws SQLException
  {
    return _dataSource.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out) throws SQLException
  {
    _dataSource.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds) throws SQLException
  {
    _dataSource.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout() throws SQLException
  {
    return _dataSource.getLoginTimeout();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    return _dataSource.getParentLogger();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    return iface.isInstance(this) ? iface.cast(this) : _dataSource.unwrap(iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface) throws SQLException
  {
    return iface.isInstance(this) || _dataSource.isWrapperFor(iface);
  }
}
