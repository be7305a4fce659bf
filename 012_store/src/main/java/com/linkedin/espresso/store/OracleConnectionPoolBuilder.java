/*
 * Builds a read pool and a write pool for an Oracle database and registers both in
 * DataSourceConnectionManager under fixed names. Settings come from a mutable Config with
 * defaults, whose build() yields an immutable StaticConfig that the constructor copies into
 * fields. setup() wraps each JDBC URL in the same layered chain: JDBC data source, sized DBPool,
 * wait-limited DataSourceWithPool, PsCachingDataSource and finally DataSourceConnectionPool.
 * Nothing is registered until setup() is called.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.api.DataSourceConnectionManager;
import com.linkedin.espresso.common.api.DataSourceConnectionPool;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.util.sql.PsCachingDataSource;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.xeril.util.sql.DBInterface;
import org.xeril.util.sql.DBPool;
import org.xeril.util.sql.DBSource;
import org.xeril.util.sql.DataSourceWithPool;
import org.xeril.util.sql.JDBCDataSource;
import org.xeril.util.sql.OracleDB;

/**
 * OracleConnectionPoolBuilder sets up the oracle read and write
 * connection pools.
 *
 * @see org.xeril.util.sql.DBInterface
 * @see org.xeril.util.sql.DBPool
 * @see org.xeril.util.sql.DBSource
 * @see org.xeril.util.sql.DataSourceWithPool
 * @see org.xeril.util.sql.JDBCDataSource
 * @see org.xeril.util.sql.OracleDB
 */
public class OracleConnectionPoolBuilder
{
  /**
   * Used as the capacity of each of the two pools, read and write alike.
   */
  private final int _nConns;
  /**
   * Maximum time in milliseconds passed to both DataSourceWithPool wrappers.
   */
  private final long _maxConnWaitTimeMs;
  private final String _dbReadUrl;
  private final String _dbWriteUrl;

  public OracleConnectionPoolBuilder(StaticConfig config)
  {
    _nConns = config.getnConns();
    _maxConnWaitTimeMs = config.getMaxConnWaitTimeMs();
    _dbReadUrl = config.getDbReadUrl();
    _dbWriteUrl = config.getDbWriteUrl();
  }
  /**
   * Setup the connection pools
   *
   * @throws Exception
   */
  public void setup() throws Exception
  {
    String databaseReadUrl = _dbReadUrl;
    String databaseWriteUrl = _dbWriteUrl;

    // One OracleDB instance is shared by both DBSource objects.
    DBInterface dbInterface = new OracleDB();

    // Both sources load the same Oracle JDBC driver class and differ only in the URL.
    DataSource dataReadSource = new JDBCDataSource("oracle.jdbc.driver.OracleDriver", databaseReadUrl);
    DataSource dataWriteSource = new JDBCDataSource("oracle.jdbc.driver.OracleDriver", databaseWriteUrl);

    DBSource dbReadSource = new DBSource(dataReadSource, dbInterface);
    DBSource dbWriteSource = new DBSource(dataWriteSource, dbInterface);

    // Each pool gets its own Config object, and capacity and source are set on it before the
    // DBPool is constructed from it.
    DBPool.Config dbReadPoolConfig = new DBPool.Config();
    dbReadPoolConfig.setCapacity(_nConns);
    dbReadPoolConfig.setDBSource(dbReadSource);
    DBPool dbReadPool = new DBPool(dbReadPoolConfig);

    DBPool.Config dbWritePoolConfig = new DBPool.Config();
    dbWritePoolConfig.setCapacity(_nConns);
    dbWritePoolConfig.setDBSource(dbWriteSource);
    DBPool dbWritePool = new DBPool(dbWritePoolConfig);

    // The same wait limit applies to the read and the write pool.
    DataSourceWithPool dsReadPool = new DataSourceWithPool(dbReadPool, _maxConnWaitTimeMs);
    DataSourceWithPool dsWritePool = new DataSourceWithPool(dbWritePool, _maxConnWaitTimeMs);

    PsCachingDataSource psReadCachingDataSource = new PsCachingDataSource(dsReadPool);
    PsCachingDataSource psWriteCachingDataSource = new PsCachingDataSource(dsWritePool);

    Map<String, DataSourceConnectionPool> pools = new HashMap<String, DataSourceConnectionPool>();

    DataSourceConnectionPool.Config poolReadConfig = new DataSourceConnectionPool.Config();
    DataSourceConnectionPool.Config poolWriteConfig = new DataSourceConnectionPool.Config();

    poolReadConfig.setDataSource(psReadCachingDataSource);
    poolWriteConfig.setDataSource(psWriteCachingDataSource);

    DataSourceConnectionPool readPool = new DataSourceConnectionPool(poolReadConfig);
    DataSourceConnectionPool writePool = new DataSourceConnectionPool(poolWriteConfig);

    // These keys are the names under which the pools are registered, so a lookup must use exactly
    // these strings.
    pools.put("ESPRESSO-ORACLE-READ-POOL", readPool);
    pools.put("ESPRESSO-ORACLE-WRITE-POOL", writePool);

    // Both pools are handed over together in a single map.
    DataSourceConnectionManager.setPools(pools);
  }

  /**
   * Mutable builder whose defaults are 10 connections per pool and a 1000 ms wait; setters
   * override them before build().
   */
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    private int _nConns = 10;
    private long _maxConnWaitTimeMs = 1000;
    /**
     * Default read URL, a descriptor with load balancing and failover across two addresses;
     * setDbReadUrl replaces it.
     */
    private String _dbReadUrl = "jdbc:oracle:thin:USERNAME/PASSWORD@(description=(load_balance=on)(failover=on)" +
            "(address=(protocol=tcp)(host=db1.example)(port=1521))" +
            "(address=(protocol=tcp)(host=db2.example)(port=1521))" +
            "(connect_data=(service_name=STG_SREPA_ESPRESSO_RO)(failover_mode=(type=select)(method=basic)(retries=180)(delay=5))))";

    /**
     * The write default differs from the read default only in its service name.
     */
    private String _dbWriteUrl = "jdbc:oracle:thin:USERNAME/PASSWORD@(description=(load_balance=on)(failover=on)" +
            "(address=(protocol=tcp)(host=db1.example)(port=1521))" +
            "(address=(protocol=tcp)(host=db2.example)(port=1521))" +
            "(connect_data=(service_name=STG_SREPA_ESPRESSO_RW)(failover_mode=(type=select)(method=basic)(retries=180)(delay=5))))";


    public int getnConns()
    {
      return _nConns;
    }

    public void setnConns(int nConns)
    {
      _nConns = nConns;
    }

    public long getMaxConnWaitTimeMs()
    {
      return _maxConnWaitTimeMs;
    }

    public void setMaxConnWaitTimeMs(long maxConnWaitTimeMs)
    {
      _maxConnWaitTimeMs = maxConnWaitTimeMs;
    }

    public String getDbReadUrl()
    {
      return _dbReadUrl;
    }

    public void setDbReadUrl(String dbReadUrl)
    {
      _dbReadUrl = dbReadUrl;
    }

    public String getDbWriteUrl()
    {
      return _dbWriteUrl;
    }

    public void setDbWriteUrl(String dbWriteUrl)
    {
      _dbWriteUrl = dbWriteUrl;
    }

    /**
     * Copies the four current values with no checks, so later setter calls do not change an
     * already built StaticConfig.
     */
    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      return new StaticConfig(_nConns, _maxConnWaitTimeMs, _dbReadUrl, _dbWriteUrl);
    }
  }

  /**
   * Immutable snapshot that the OracleConnectionPoolBuilder constructor reads once.
   */
  public static class StaticConfig
  {
    private final int _nConns;
    private final long _maxConnWaitTimeMs;
    private final String _dbReadUrl;
    private final String _dbWriteUrl;

    /**
     * maxConnWaitTime is in milliseconds, matching getMaxConnWaitTimeMs.
     */
    public StaticConfig(int nConns, long maxConnWaitTime, String dbReadUrl, String dbWriteUrl)
    {
      _nConns = nConns;
      _maxConnWaitTimeMs = maxConnWaitTime;
      _dbReadUrl = dbReadUrl;
      _dbWriteUrl = dbWriteUrl;
    }

    public int getnConns()
    {
      return _nConns;
    }

    public long getMaxConnWaitTimeMs()
    {
      return _maxConnWaitTimeMs;
    }

    public String getDbReadUrl()
    {
      return _dbReadUrl;
    }

    public String getDbWriteUrl()
    {
      return _dbWriteUrl;
    }
  }
}
