// Stand-in for LinkedIn's org.xeril.util.sql.DBSource (xeril util library, not served by any registry).
package org.xeril.util.sql;

import javax.sql.DataSource;

/**
 * Where a pool takes its connections from, and what kind of database is behind them.
 */
public class DBSource
{
  private final DataSource _dataSource;
  private final DBInterface _dbInterface;

  public DBSource(DataSource dataSource, DBInterface dbInterface)
  {
    _dataSource = dataSource;
    _dbInterface = dbInterface;
  }

  public DataSource getDataSource()
  {
    return _dataSource;
  }

  public DBInterface getDBInterface()
  {
    return _dbInterface;
  }
}
