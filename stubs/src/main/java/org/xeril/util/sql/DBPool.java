// Stand-in for LinkedIn's org.xeril.util.sql.DBPool (xeril util library); hands on to commons-pool and commons-dbcp.
package org.xeril.util.sql;

import org.apache.commons.dbcp.DataSourceConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A pool of at most <code>capacity</code> connections taken from a DBSource; connections are checked with the
 * database's validation query when borrowed.
 */
public class DBPool
{
  private final GenericObjectPool _pool;

  public DBPool(Config config)
  {
    _pool = new GenericObjectPool(null, config.getCapacity());
    _pool.setTestOnBorrow(true);
    DBSource source = config.getDBSource();
    // registers itself as the pool's object factory
    new PoolableConnectionFactory(new DataSourceConnectionFactory(source.getDataSource()), _pool, null,
                                  source.getDBInterface().getValidationQuery(), false, true);
  }

  GenericObjectPool getObjectPool()
  {
    return _pool;
  }

  public static class Config
  {
    private int _capacity = 10;
    private DBSource _dbSource;

    public int getCapacity()
    {
      return _capacity;
    }

    public void setCapacity(int capacity)
    {
      _capacity = capacity;
    }

    public DBSource getDBSource()
    {
      return _dbSource;
    }

    public void setDBSource(DBSource dbSource)
    {
      _dbSource = dbSource;
    }
  }
}
