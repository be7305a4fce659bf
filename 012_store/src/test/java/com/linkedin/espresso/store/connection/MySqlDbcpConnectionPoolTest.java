package com.linkedin.espresso.store.connection;

import java.sql.Connection;

import org.testng.Assert;
import org.testng.annotations.Test;

/** The storage engine's connection pool on the local MariaDB (espresso/espresso) */
public class MySqlDbcpConnectionPoolTest
{
  /** an evicted connection is closed and leaves the pool */
  @Test
  public void testEvictedConnectionIsClosed() throws Exception
  {
    MySqlDbcpConnectionPool pool = new MySqlDbcpConnectionPool(new MySqlDbcpConnectionPool.Config().build());
    try
    {
      Connection conn = pool.getConnection();
      pool.evictConnection(conn);
      Assert.assertTrue(conn.isClosed());
      Assert.assertEquals(pool.getActiveConnectionCount(), 0);
    }
    finally
    {
      pool.shutDown();
    }
  }
}
