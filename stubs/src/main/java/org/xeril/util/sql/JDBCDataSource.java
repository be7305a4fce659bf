// Stand-in for LinkedIn's org.xeril.util.sql.JDBCDataSource (xeril util library); hands on to java.sql.DriverManager.
package org.xeril.util.sql;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A non-pooling DataSource that opens a new connection to a JDBC URL (credentials in the URL) on every call. The
 * driver class is loaded on the first call.
 */
public class JDBCDataSource implements DataSource
{
  private final String _driverClass;
  private final String _url;
  private volatile boolean _driverLoaded;

  public JDBCDataSource(String driverClass, String url)
  {
    _driverClass = driverClass;
    _url = url;
  }

  @Override
  public Connection getConnection() throws SQLException
  {
    loadDriver();
    return DriverManager.getConnection(_url);
  }

  @Override
  public Connection getConnection(String username, String password) throws SQLException
  {
    loadDriver();
    return DriverManager.getConnection(_url, username, password);
  }

  private void loadDriver() throws SQLException
  {
    if (!_driverLoaded)
    {
      try
      {
        Class.forName(_driverClass);
        _driverLoaded = true;
      }
      catch (ClassNotFoundException e)
      {
        throw new SQLException("JDBC driver not found: " + _driverClass, e);
      }
    }
  }

  @Override
  public PrintWriter getLogWriter()
  {
    return DriverManager.getLogWriter();
  }

  @Override
  public void setLogWriter(PrintWriter out)
  {
    DriverManager.setLogWriter(out);
  }

  @Override
  public void setLoginTimeout(int seconds)
  {
    DriverManager.setLoginTimeout(seconds);
  }

  @Override
  public int getLoginTimeout()
  {
    return DriverManager.getLoginTimeout();
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }

  @Override
  public <T> T unwrap(Class<T> iface) throws SQLException
  {
    if (iface.isInstance(this))
    {
      return iface.cast(this);
    }
    throw new SQLException("Not a wrapper for " + iface);
  }

  @Override
  public boolean isWrapperFor(Class<?> iface)
  {
    return iface.isInstance(this);
  }
}
