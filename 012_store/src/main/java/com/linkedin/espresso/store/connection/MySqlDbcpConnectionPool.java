/*
 * Builds a MySQL connection pool on Apache Commons DBCP and watches for MySQL going away. The
 * constructor wires a GenericObjectPool, a PoolingDataSource and a PoolableConnectionFactory
 * together, then pre-creates connections. getConnection borrows and validates a connection; on any
 * SQL failure it starts one background monitor thread that probes MySQL with raw connections. If
 * every probe fails, _mySqlDown is set, and from then on getConnection refuses at once.
 * StaticConfig holds the settings the pool is built from, and Config is a mutable builder with
 * defaults that produces it through build().
 */
package com.linkedin.espresso.store.connection;

import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.api.StorageEngineUnavailableException;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.commons.pool.impl.GenericKeyedObjectPoolFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public class MySqlDbcpConnectionPool implements ConnectionPool {
  private static final String MODULE = MySqlDbcpConnectionPool.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);
  /**
   * Lowest number of probes the monitor makes when its interval has been raised to the minimum.
   */
  private static final int DEFAULT_NUM_CONN_TEST_ATTEMPTS = 5;
  /**
   * Shortest sleep the monitor allows between probes, in milliseconds.
   */
  private static final int MIN_TIME_BETWEEN_CONN_TEST_MS = 100;
  /**
   * Guards starting and clearing _connMonitorThread so that at most one monitor runs at a time.
   */
  private ReentrantLock _connMonitorLock;
  private Thread _connMonitorThread;
  /**
   * Volatile because the monitor thread writes it and request threads read it in getConnection
   * without taking the lock; once set, nothing in this class clears it.
   */
  private volatile boolean _mySqlDown;
  /**
   * Total time budget in seconds for the monitor's probes; it is split across
   * _numConnTestAttempts.
   */
  private final int _connTestTimeSec;
  private final int _numConnTestAttempts;
  private int _port;
  /**
   * Holds the pooled physical connections; the data source borrows from it and the poolable
   * factory creates, validates and destroys its objects.
   */
  private GenericObjectPool _connectionPool;
  private MySQLConnectionUtils _connectionFactory;
  /**
   * Used directly in getConnection to run the validation query on each borrowed connection.
   */
  private PoolableConnectionFactory _poolableConnectionFactory;
  private PoolingDataSource _dataSource;

  /**
   * Create a MySqlDbcpConnectionPool using the specified config
   * @param config to build the Connection Pool
   */
  public MySqlDbcpConnectionPool(StaticConfig config) {
    // Takes the port from the same config; in this class the port is only used in the unavailable
    // message.
    this(config, config.getPort());
  }

  /**
   * Create a MySqlDbcpConnectionPool using the specified config using the
   * provided port
   * @param config to build the Connection Pool
   */
  public MySqlDbcpConnectionPool(StaticConfig config, int port) {
    _port = port;
    // The pool starts with no object factory; the PoolableConnectionFactory built below installs
    // itself on this pool, so it must exist before addObject is called.
    _connectionPool = new GenericObjectPool(null, config.getConnectionPoolConfig());
    _dataSource = new PoolingDataSource(_connectionPool);
    // lets evictConnection reach the pooled connection behind the wrapper the data source hands out
    _dataSource.setAccessToUnderlyingConnectionAllowed(true);
    _connectionFactory = new MySQLConnectionUtils(config);
    _mySqlDown = false;
    GenericKeyedObjectPoolFactory factory;
    // Passing a null statement pool factory to DBCP turns prepared-statement pooling off; a keyed
    // pool factory is built only when statement pooling is enabled.
    if (config.getEnableStmtPooling()) {
      factory = new GenericKeyedObjectPoolFactory(null, config.getStmtConfig());
    } else {
      factory = null;
    }
    // Ties the raw connection factory to the pool and sets the validation query, read-only flag
    // and auto-commit default applied to each new connection.
    _poolableConnectionFactory =
        new PoolableConnectionFactory(_connectionFactory.getConnectionFactory(),
                                      _connectionPool,
                                      factory,
                                      config.getValidationQuery(),
                                      config.getReadOnly(),
                                      config.getAutoCommit());
    _connTestTimeSec = config.getConnTestTimeSec();
    _numConnTestAttempts = config.getNumConnTestAttempts();
    _connMonitorThread = null;
    _connMonitorLock = new ReentrantLock();
    try{
      // The pre-create count is clamped to the max connections value; for example 300 requested
      // with a max of 250 gives 250 addObject calls.
      int nPreCreate = config.getNumPrecreatedConnections();
      if (nPreCreate > config.getMaxConnections())
      {
        LOG.info("Reducing pre-created connections to " + config.getMaxConnections());
        nPreCreate = config.getMaxConnections();
      }
      for (int i=0; i < nPreCreate; ++i)
      {
        _connectionPool.addObject();
      }
    } catch (Exception e) {
      LOG.error("Could not add object to the connection pool");
      throw new RuntimeException(e);
    }
  }

  /**
   * Gets the raw MySql connection factory
   * @return the factory
   */
  public MySQLConnectionUtils getConnectionFactory() {
    return _connectionFactory;
  }

  /**
   * Get an open connection object from the pool
   * @return the connection
   */
  @Override
  public Connection getConnection() {
    // Fails fast once the monitor has declared MySQL down, without touching the pool.
    if (_mySqlDown) {
      throw new StorageEngineUnavailableException("MySql is not available at port " + _port);
    }
    try {
      // The data source hands out a wrapper around a pooled connection; closing the wrapper
      // returns it to the pool.
      Connection conn = _dataSource.getConnection();
      try {
        _poolableConnectionFactory.validateConnection(conn); // throws exception
      } catch (SQLException e) {
        // Closing the bad connection hands its slot back to the pool before the validation error
        // is rethrown, so a failed check does not leak a borrowed connection.
        try {
          conn.close();
        } catch (SQLException closeEx) {
          LOG.warn("Could not close connection.", closeEx);
        }
        throw e;
      }
      return conn;
    } catch (SQLException e) {
      LOG.error("SQLException getting a connection:",e);
      // A failure to borrow and a failed validation both start the monitor; the caller still gets
      // a RuntimeException for this request.
      startConnectionMonitor();
      throw new RuntimeException("Could not get a Database connection from the Connection Pool",e);
    }
  }

  /**
   * Starts a monitor thread unless a live one already exists; the lock makes the check and the
   * start one step, so concurrent failing requests start only one thread.
   */
  private void startConnectionMonitor() {
    _connMonitorLock.lock();
    try {
      if (_connMonitorThread != null && _connMonitorThread.isAlive()) {
        return;
      }
      LOG.info("Starting thread to monitor mysql");
      _connMonitorThread = new Thread() {
        @Override
        public void run() {
          runConnectionMonitor();
        }
      };
      _connMonitorThread.start();
    } finally {
      _connMonitorLock.unlock();
    }
  }

  /**
   * Works out the probe schedule from the config and probes MySQL until a connection succeeds, the
   * attempts run out or the thread is interrupted; _numConnTestAttempts must be nonzero because it
   * divides.
   */
  private void runConnectionMonitor() {
    long sleepTimeMs = _connTestTimeSec * 1000 / _numConnTestAttempts;
    boolean interrupted = false;
    int numConnTestAttempts = _numConnTestAttempts;
    // Example: 10 s and 5 attempts give 2000 ms sleeps and 5 probes; 1 s and 20 attempts give 50
    // ms, which is raised to 100 ms with 1000/100 = 10 probes; 0 s gives 0 probes, raised to 5.
    if (sleepTimeMs <= MIN_TIME_BETWEEN_CONN_TEST_MS) {
      sleepTimeMs = MIN_TIME_BETWEEN_CONN_TEST_MS;  // retry every 100ms
      numConnTestAttempts = _connTestTimeSec * 1000 / MIN_TIME_BETWEEN_CONN_TEST_MS;
      if (numConnTestAttempts < DEFAULT_NUM_CONN_TEST_ATTEMPTS) {
        numConnTestAttempts = DEFAULT_NUM_CONN_TEST_ATTEMPTS;
      }
    }
    boolean gotConn = false;
    for (int i = 0; i < numConnTestAttempts && !gotConn; i++) {
      Connection conn = null;
      try {
        // The sleep comes before each probe, so the first probe happens one interval after the
        // failure that started the monitor.
        Thread.sleep(sleepTimeMs);
      } catch (InterruptedException e) {
        interrupted = true;
        break;
      }
      LOG.info("Attempting to get mysql connection: Attempt " + i);
      try {
        // Probes through the raw factory rather than the pool, so a pooled stale connection cannot
        // make MySQL look alive.
        conn = getConnectionFactory().getConnection();
        LOG.info("Succeeded getting connection to MySql");
        gotConn = true;
      } catch (SQLException e) {
        LOG.warn("Got exception trying to connect to mysql " + e);
      } finally {
        if (conn != null) {
          try {
            conn.close();
          } catch (SQLException e) {
            LOG.warn("Could not close connection.");
            // A connection that could not be closed counts as a failed probe, so the loop keeps
            // trying.
            gotConn = false;
          }
        }
      }
    }

    // Takes the lock so clearing the thread field cannot interleave with startConnectionMonitor;
    // an interrupt, as sent by shutDown, ends the monitor without marking MySQL down.
    _connMonitorLock.lock();
    try {
      if (!gotConn && !interrupted) {
        _mySqlDown = true;
        LOG.error("Delcaring storage node dead since we cannot get connection to mysql");
      }
      _connMonitorThread = null;
    } finally {
      _connMonitorLock.unlock();
    }
  }


  @Override
  /**
   * Evict a connection from the pool
   *
   */
  public void evictConnection(Connection conn) {
    try {
      _connectionPool.invalidateObject(((DelegatingConnection) conn).getDelegate());
    } catch (Exception e) {
      LOG.error("SQLException:",e);
      throw new RuntimeException("Could not evict a Database connection from the Connection Pool." +
                                     "This connection is in error state",e);
    }
  }

  @Override
  /**
   * Return a connection to the pool.
   */
  public void releaseConnection(Connection conn) {
     //change the database from espresso_storage to mysql. This is to avoid the stalling
     //of DROP DATABASE calls while this connection is still servicing a SELECT query.
     try {
         // Failure here is only logged, and the connection is still closed and returned to the
         // pool below.
         conn.setCatalog("mysql");
       } catch (SQLException e) {
         LOG.warn("Could not set catalog to \"mysql\". This may cause DROP DATABASE calls to stall.", e);
       }
    try {
      // Closing the data source wrapper returns the connection to the pool rather than closing the
      // physical link.
      conn.close();
    } catch (SQLException e) {
      LOG.error("Could not release connection",e);
    }
  }

  /**
   * Counts idle connections waiting in the pool, not the total created.
   */
  public int getPoolSize() {
    return _connectionPool.getNumIdle();
  }

  /**
   * Counts connections currently borrowed and not yet returned.
   */
  public int getActiveConnectionCount() {
    return _connectionPool.getNumActive();
  }

  @Override
  public void shutDown() {
    try {
      // Errors from closing the pool are swallowed so that the monitor below is still interrupted.
      _connectionPool.close();
    }
    catch (Exception e) {
      // ignored
    }
    if (_connMonitorThread != null && _connMonitorThread.isAlive()) {
      // The interrupt breaks the monitor out of its sleep, and it then exits without declaring
      // MySQL down.
      _connMonitorThread.interrupt();
    }
  }

  /**
   * Settings the pool is built from; the fields are final, but the two pool Config objects are
   * held by reference, so changes made to them through the builder after build() show through
   * here.
   */
  public static class StaticConfig implements MySQLConnectionUtils.StaticConfig {
    private final String _hostname;
    private final int _port;
    private final String _userName;
    private final String _password;
    private final int _maxConnections;    // pool max connections
    /**
     * Passed straight to the GenericObjectPool constructor.
     */
    private final GenericObjectPool.Config _conf; // object pool config
    private final boolean _enableStmtPooling;
    /**
     * Used only when _enableStmtPooling is true.
     */
    private final GenericKeyedObjectPool.Config _stmtPoolConf;

    private final boolean _autoCommit;
    private final boolean _readOnly;
    private final String _validationQuery;
    /**
     * Clamped to _maxConnections by the pool constructor.
     */
    private final int _numPrecreatedConnections;
    private final int _connTestTimeSec;
    private final int _numConnTestAttempts;

    public StaticConfig(String hostname,
                        int port,
                        String userName,
                        String password,
                        int maxConnections,
                        GenericObjectPool.Config conf,
                        boolean enableStmtPooling,
                        GenericKeyedObjectPool.Config stmtPoolConf,
                        boolean autoCommit,
                        boolean readOnly,
                        String validationQuery,
                        int numPrecreatedConnections,
                        int connTestTimeSec,
                        int numConnTestAttempts) {
      _hostname = hostname;
      _port = port;
      _userName = userName;
      _password = password;
      _maxConnections = maxConnections;
      _conf = conf;
      _autoCommit = autoCommit;
      _readOnly = readOnly;
      _validationQuery = validationQuery;
      _enableStmtPooling = enableStmtPooling;
      _stmtPoolConf = stmtPoolConf;
      _numPrecreatedConnections = numPrecreatedConnections;
      _connTestTimeSec = connTestTimeSec;
      _numConnTestAttempts = numConnTestAttempts;
    }

    public int getConnTestTimeSec() {
      return _connTestTimeSec;
    }

    public int getNumConnTestAttempts() {
      return _numConnTestAttempts;
    }

    public int getNumPrecreatedConnections()
    {
      return _numPrecreatedConnections;
    }

    public boolean getAutoCommit(){
      return _autoCommit;
    }

    public boolean getReadOnly(){
      return _readOnly;
    }

    public String getValidationQuery(){
      return _validationQuery;
    }

    public GenericObjectPool.Config getConnectionPoolConfig() {
      return _conf;
    }

    public boolean getEnableStmtPooling() {
      return _enableStmtPooling;
    }

    public GenericKeyedObjectPool.Config getStmtConfig() {
      return _stmtPoolConf;
    }
    @Override
    public String getHostname() {
      return _hostname;
    }

    @Override
    public int getPort() {
      return _port;
    }

    @Override
    public String getUserName() {
      return _userName;
    }

    @Override
    public String getPassword() {
      return _password;
    }

    public int getMaxConnections() {
      return _maxConnections;
    }

    /**
     * Compares every field except the two pool Config objects, so two configs differing only in
     * pool tuning are equal.
     */
    @Override
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      StaticConfig that = (StaticConfig) o;

      if (_autoCommit != that._autoCommit) return false;
      if (_connTestTimeSec != that._connTestTimeSec) return false;
      if (_enableStmtPooling != that._enableStmtPooling) return false;
      if (_maxConnections != that._maxConnections) return false;
      if (_numConnTestAttempts != that._numConnTestAttempts) return false;
      if (_numPrecreatedConnections != that._numPrecreatedConnections) return false;
      if (_port != that._port) return false;
      if (_readOnly != that._readOnly) return false;
      if (_hostname != null ? !_hostname.equals(that._hostname) : that._hostname != null) return false;
      if (_password != null ? !_password.equals(that._password) : that._password != null) return false;
      if (_userName != null ? !_userName.equals(that._userName) : that._userName != null) return false;
      if (_validationQuery != null ? !_validationQuery.equals(that._validationQuery) : that._validationQuery != null)
        return false;

      return true;
    }

    /**
     * Combines the same fields as equals with the usual multiply-by-31 scheme, so equal configs
     * hash alike.
     */
    @Override
    public int hashCode()
    {
      int result = _hostname != null ? _hostname.hashCode() : 0;
      result = 31 * result + _port;
      result = 31 * result + (_userName != null ? _userName.hashCode() : 0);
      result = 31 * result + (_password != null ? _password.hashCode() : 0);
      result = 31 * result + _maxConnections;
      result = 31 * result + (_enableStmtPooling ? 1 : 0);
      result = 31 * result + (_autoCommit ? 1 : 0);
      result = 31 * result + (_readOnly ? 1 : 0);
      result = 31 * result + (_validationQuery != null ? _validationQuery.hashCode() : 0);
      result = 31 * result + _numPrecreatedConnections;
      result = 31 * result + _connTestTimeSec;
      result = 31 * result + _numConnTestAttempts;
      return result;
    }
  }

  /**
   * Mutable builder with defaults for local MySQL; setters change fields in place and build()
   * snapshots them into a StaticConfig.
   */
  public static class Config implements ConfigBuilder<StaticConfig> {
    private String _hostname = "localhost";
    private int _port = 3306;
    private String _userName = "espresso";
    private String _password = "espresso";
    private int _maxConnections;    // pool max connections
    private GenericObjectPool.Config _connPoolConf; // object pool config
    private boolean _enableStmtPooling;
    private GenericKeyedObjectPool.Config _stmtPoolConf;
    private boolean _autoCommit = true;
    private boolean _readOnly = false;
    private String _validationQuery = "select 1;";
    private int _numPrecreatedConnections;
    private int _connTestTimeSec;
    private int _numConnTestAttempts;

    /**
     * Statement pooling is off by default, but its pool config is still filled in so that enabling
     * it needs no further setup.
     */
    public Config() {
      _enableStmtPooling = false;
      _stmtPoolConf = new GenericKeyedObjectPool.Config();
      _stmtPoolConf.maxIdle = 8;
      _stmtPoolConf.maxTotal = -1;
      _stmtPoolConf.maxWait = -1;          //block indefinitely
      // 1800000 ms is 30 minutes.
      _stmtPoolConf.minEvictableIdleTimeMillis = 1800000;
      _stmtPoolConf.numTestsPerEvictionRun = 3;
      _stmtPoolConf.timeBetweenEvictionRunsMillis = -1; // idle connection eviction thread off.

      _connPoolConf = new GenericObjectPool.Config();
      // Defaults let up to 250 connections be borrowed, test idle ones every second, evict those
      // idle over 5 s, and block without limit when the pool is exhausted.
      _connPoolConf.maxActive = 250;
      _connPoolConf.maxIdle = 250;
      _connPoolConf.testWhileIdle = true;
      _connPoolConf.timeBetweenEvictionRunsMillis = 1000;
      _connPoolConf.minEvictableIdleTimeMillis = 5000;
      _connPoolConf.maxWait = -1; //block indefinitely
      _connPoolConf.minIdle = 0;
      _connPoolConf.whenExhaustedAction = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;

      // In this class this value only caps the pre-created connections; the limit on borrowed
      // connections is maxActive in the pool config.
      _maxConnections = 250;
      _numPrecreatedConnections = 10;
      // With these defaults the monitor probes 5 times, 2000 ms apart.
      _connTestTimeSec = 10;
      _numConnTestAttempts = 5;
    }

    @Override
    public StaticConfig build() throws InvalidConfigException {
      return new StaticConfig(_hostname,
                              _port,
                              _userName,
                              _password,
                              _maxConnections,
                              _connPoolConf,
                              _enableStmtPooling,
                              _stmtPoolConf,
                              _autoCommit,
                              _readOnly,
                              _validationQuery,
                              _numPrecreatedConnections,
                              _connTestTimeSec,
                              _numConnTestAttempts);
    }

    public int getConnTestTimeSec() {
      return _connTestTimeSec;
    }

    public void setConnTestTimeSec(int connTestTimeSec) {
      _connTestTimeSec = connTestTimeSec;
    }

    public int getNumConnTestAttempts() {
      return _numConnTestAttempts;
    }

    public void setNumConnTestAttempts(int numConnTestAttempts) {
      _numConnTestAttempts = numConnTestAttempts;
    }

    public String getHostname() {
      return _hostname;
    }

    public void setHostname(String hostname) {
      _hostname = hostname;
    }

    public int getPort() {
      return _port;
    }

    public void setPort(int port) {
      _port = port;
    }

    public String getUserName() {
      return _userName;
    }

    public void setUserName(String userName) {
      _userName = userName;
    }

    public String getPassword() {
      return _password;
    }

    public void setPassword(String password) {
      _password = password;
    }

    public int getMaxConnections() {
      return _maxConnections;
    }

    public void setMaxConnections(int maxConnections) {
      _maxConnections = maxConnections;
    }

    public int getNumPrecreatedConnections() {
      return _numPrecreatedConnections;
    }

    public void setNumPrecreatedConnections(int _numPrecreatedConnections) {
      this._numPrecreatedConnections = _numPrecreatedConnections;
    }

    public boolean isAutoCommit() {
      return _autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) {
      _autoCommit = autoCommit;
    }

    public boolean isReadOnly() {
      return _readOnly;
    }

    public void setReadOnly(boolean readOnly) {
      _readOnly = readOnly;
    }

    public String getValidationQuery() {
      return _validationQuery;
    }

    public void setValidationQuery(String validationQuery) {
      // A null or empty query falls back to the default "select 1;", so validation always has a
      // query to run.
      if (validationQuery == null || validationQuery.isEmpty())
      {
        _validationQuery = "select 1;";
      }
      else
      {
        _validationQuery = validationQuery;
      }
    }

    public GenericObjectPool.Config getConnPoolConfig() {
      return _connPoolConf;
    }

    /**
     * Replaces the whole pool config; the setConnPool* setters below then write into the new
     * object, and a StaticConfig built earlier keeps the old one.
     */
    public void setConnPoolConfig(GenericObjectPool.Config conf) {
      _connPoolConf = conf;
    }

    /**
     * The setConnPool* setters write straight into the shared GenericObjectPool.Config.
     */
    public void setConnPoolMaxIdle(int maxIdle) {
      _connPoolConf.maxIdle = maxIdle;
    }

    public int getConnPoolMaxIdle() {
      return _connPoolConf.maxIdle;
    }

    public void setConnPoolMinIdle(int minIdle) {
      _connPoolConf.minIdle = minIdle;
    }

    public int getConnPoolMinIdle() {
      return _connPoolConf.minIdle;
    }

    public void setConnPoolMaxActive(int maxActive) {
      _connPoolConf.maxActive = maxActive;
    }

    public int getConnPoolMaxActive() {
      return _connPoolConf.maxActive;
    }

    public void setConnPoolMaxWait(long maxWait) {
      _connPoolConf.maxWait = maxWait;
    }

    public long getConnPoolMaxWait() {
      return _connPoolConf.maxWait;
    }

    /**
     * Takes one of the GenericObjectPool WHEN_EXHAUSTED_* byte constants; the default is to block.
     */
    public void setConnPoolWhenExhaustedAction(byte whenExhaustedAction) {
      _connPoolConf.whenExhaustedAction = whenExhaustedAction;
    }

    public byte getConnPoolWhenExhaustedAction() {
      return _connPoolConf.whenExhaustedAction;
    }

    public void setConnPoolTestOnBorrow(boolean testOnBorrow) {
      _connPoolConf.testOnBorrow = testOnBorrow;
    }

    public boolean isConnPoolTestOnBorrow() {
      return _connPoolConf.testOnBorrow;
    }

    public void setConnPoolTestOnReturn(boolean testOnReturn) {
      _connPoolConf.testOnReturn = testOnReturn;
    }

    public boolean isConnPoolTestOnReturn() {
      return _connPoolConf.testOnReturn;
    }

    public void setConnPoolTestWhileIdle(boolean testWhileIdle) {
      _connPoolConf.testWhileIdle = testWhileIdle;
    }

    public boolean isConnPoolTestWhileIdle() {
      return _connPoolConf.testWhileIdle;
    }

    public void setConnPoolTimeBetweenEvictionRunsMillis(long timeBetweenEvictionRunsMillis)
    {
      _connPoolConf.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
    }

    public long getConnPoolTimeBetweenEvictionRunsMillis()
    {
      return _connPoolConf.timeBetweenEvictionRunsMillis;
    }

    public void setConnPoolNumTestsPerEvictionRun(int numTestsPerEvictionRun)
    {
      _connPoolConf.numTestsPerEvictionRun = numTestsPerEvictionRun;
    }

    public int getConnPoolNumTestsPerEvictionRun()
    {
      return _connPoolConf.numTestsPerEvictionRun;
    }

    public void setConnPoolMinEvictableIdleTimeMillis(long minEvictableIdleTimeMillis)
    {
      _connPoolConf.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
    }

    public long getConnPoolMinEvictableIdleTimeMillis()
    {
      return _connPoolConf.minEvictableIdleTimeMillis;
    }

    public boolean getEnableStmtPooling() {
      return _enableStmtPooling;
    }

    /**
     * When true, the pool constructor builds a keyed statement pool factory from the statement
     * pool config.
     */
    public void setEnableStmtPooling(boolean enableStmtPooling) {
      _enableStmtPooling = enableStmtPooling;
    }

    public int getStmtPoolMaxIdle() {
      return _stmtPoolConf.maxIdle;
    }

    /**
     * The setStmtPool* setters write straight into the shared GenericKeyedObjectPool.Config and
     * only matter when statement pooling is enabled.
     */
    public void setStmtPoolMaxIdle(int stmtPoolMaxIdle) {
      _stmtPoolConf.maxIdle = stmtPoolMaxIdle;
    }

    public int getStmtPoolMaxTotal() {
      return _stmtPoolConf.maxTotal;
    }

    public void setStmtPoolMaxTotal(int stmtPoolMaxTotal) {
      _stmtPoolConf.maxTotal = stmtPoolMaxTotal;
    }

    public long getStmtPoolMaxWait() {
      return _stmtPoolConf.maxWait;
    }

    public void setStmtPoolMaxWait(long stmtPoolMaxWait) {
      _stmtPoolConf.maxWait = stmtPoolMaxWait;
    }

    public byte getStmtPoolWhenExhaustedAction() {
      return _stmtPoolConf.whenExhaustedAction;
    }

    public void setStmtPoolWhenExhaustedAction(byte stmtPoolWhenExhaustedAction) {
      _stmtPoolConf.whenExhaustedAction = stmtPoolWhenExhaustedAction;
    }

    public boolean isStmtPoolTestOnBorrow() {
      return _stmtPoolConf.testOnBorrow;
    }

    public void setStmtPoolTestOnBorrow(boolean stmtPoolTestOnBorrow) {
      _stmtPoolConf.testOnBorrow = stmtPoolTestOnBorrow;
    }

    public boolean isStmtPoolTestOnReturn() {
      return _stmtPoolConf.testOnReturn;
    }

    public void setStmtPoolTestOnReturn(boolean stmtPoolTestOnReturn) {
      _stmtPoolConf.testOnReturn = stmtPoolTestOnReturn;
    }

    public boolean isStmtPoolTestWhileIdle() {
      return _stmtPoolConf.testWhileIdle;
    }

    public void setStmtPoolTestWhileIdle(boolean stmtPoolTestWhileIdle) {
      _stmtPoolConf.testWhileIdle = stmtPoolTestWhileIdle;
    }

    public long getStmtPoolTimeBetweenEvictionRunsMillis() {
      return _stmtPoolConf.timeBetweenEvictionRunsMillis;
    }

    public void setStmtPoolTimeBetweenEvictionRunsMillis(long stmtPoolTimeBetweenEvictionRunsMillis) {
      _stmtPoolConf.timeBetweenEvictionRunsMillis = stmtPoolTimeBetweenEvictionRunsMillis;
    }

    public int getStmtPoolNumTestsPerEvictionRun() {
      return _stmtPoolConf.numTestsPerEvictionRun;
    }

    public void setStmtPoolNumTestsPerEvictionRun(int stmtPoolNumTestsPerEvictionRun) {
      _stmtPoolConf.numTestsPerEvictionRun = stmtPoolNumTestsPerEvictionRun;
    }

    public long getStmtPoolMinEvictableIdleTimeMillis() {
      return _stmtPoolConf.minEvictableIdleTimeMillis;
    }

    public void setStmtPoolMinEvictableIdleTimeMillis(long stmtPoolMinEvictableIdleTimeMillis) {
      _stmtPoolConf.minEvictableIdleTimeMillis = stmtPoolMinEvictableIdleTimeMillis;
    }
  }
}
