// Stand-in for LinkedIn's org.xeril.util.sql.DataSourceWithPool (xeril util library); hands on to commons-dbcp.
package org.xeril.util.sql;

import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * A DataSource handing out connections of a DBPool; closing a connection returns it to the pool. A caller waits at
 * most <code>maxWaitMs</code> for a free connection.
 */
public class DataSourceWithPool extends PoolingDataSource
{
  public DataSourceWithPool(DBPool pool, long maxWaitMs)
  {
    super(pool.getObjectPool());
    pool.getObjectPool().setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
    pool.getObjectPool().setMaxWait(maxWaitMs);
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
