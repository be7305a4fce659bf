/*
 * Pools JDBC connections to MySQL, opening the configured minimum at construction and more on
 * demand up to the maximum. Idle connections sit in a deque, and a concurrent map holds each
 * connection from creation or checkout until it is released or evicted. An atomic counter tracks
 * connections opened and not evicted. After shutDown, getConnection returns null, and the idle and
 * tracked connections are closed.
 */
package com.linkedin.espresso.store.connection;

import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class MySqlCustomConnectionPool implements ConnectionPool {

	private static final String MODULE = MySqlCustomConnectionPool.class.getName();
	private static final Logger LOG = Logger.getLogger(MODULE);
	private final int _maxConnections;
    /**
     * Idle connections; released ones are added at the tail and checkouts take from the head.
     */
    private final BlockingDeque<Connection> _connectionList = new LinkedBlockingDeque<Connection>();
	/**
	 * Connections opened and not evicted, idle or in use; compared with _maxConnections before
	 * opening another.
	 */
	private final AtomicInteger _totalConnectionsAllocated;
    /**
     * Used as a concurrent set; every value stored is true.
     */
    private final ConcurrentHashMap<Connection, Boolean> _allocatedConnectionsMap;
	MySQLConnectionUtils _connectionFactory;
	private final AtomicBoolean _shuttingDown;

	/**
	 * Immutable settings that also act as the MySQLConnectionUtils config, so the same host, port
	 * and credentials build the JDBC factory.
	 */
	public static class StaticConfig implements MySQLConnectionUtils.StaticConfig{
		private final String _hostname;
		private final int _port;
		private final String  _userName;
		private final String _password;
		private final int _minConnections;
		private final int _maxConnections;

		public StaticConfig(String hostname, int port, String userName, String password, int minConnections, int maxConnections) {
			_hostname = hostname;
			_port = port;
			_userName = userName;
			_password = password;
			_minConnections  = minConnections;
			_maxConnections = maxConnections;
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

		public int getMinConnections() {
			return _minConnections;
		}

		public int getMaxConnections() {
			return _maxConnections;
		}
	}

	/**
	 * Mutable builder with defaults of localhost, port 3306, a default user and password, 10
	 * minimum and 100 maximum connections; build copies the current values.
	 */
	public static class Config implements ConfigBuilder<StaticConfig> {

		private String _hostname = "localhost";
		private int _port = 3306;
		private String  _userName = "espresso";
		private String _password = "<db-password>";
		private int _minConnections = 10;
		private int _maxConnections = 100;

		public Config() throws IOException {
		}

		@Override
		public StaticConfig build() throws InvalidConfigException {

			return new StaticConfig(_hostname, _port, _userName, _password, _minConnections, _maxConnections);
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

		public int getMinConnections() {
			return _minConnections;
		}

		public void setMinConnections(int minConnections) {
			_minConnections = minConnections;
		}

		public int getMaxConnections() {
			return _maxConnections;
		}

		public void setMaxConnections(int maxConnections) {
			_maxConnections = maxConnections;
		}

	}

	public MySqlCustomConnectionPool(StaticConfig config) {
		_maxConnections = config.getMaxConnections();
        _totalConnectionsAllocated = new AtomicInteger(0);
        _allocatedConnectionsMap = new ConcurrentHashMap<Connection, Boolean>();
		_connectionFactory = new MySQLConnectionUtils(config);
        _shuttingDown = new AtomicBoolean(false);

		LOG.info("Using JDBC URI: " + _connectionFactory.getConnectionURI());
		// Pre-create the connections
		int minConnections = config.getMinConnections();
		// Pre-creation ignores the maximum, so a minimum above it still opens the minimum. Any
		// failure aborts construction with RuntimeException.
		for (int i = 0; i < minConnections; ++i) {
			try {
				Connection connection = createOneConnection();
				_connectionList.add(connection);
			} catch (SQLException e) {
				throw new RuntimeException("Error pre-creating JDBC connections", e);
			}
		}
		LOG.info("Pre-created " + _totalConnectionsAllocated.get() + " connections");
	}

	@Override
	public Connection getConnection() {
        if (_shuttingDown.get()) {
            return null;
        }

		// Fast path: takes an idle connection without blocking.
		Connection connection = _connectionList.poll();
		if (connection != null) {
            _allocatedConnectionsMap.put(connection, true);
			return connection;
		}
		
		// Below the limit a new connection is opened for this caller; createOneConnection has
		// already counted it and put it in the map.
		if (_totalConnectionsAllocated.get() < _maxConnections) {
			try {
				return createOneConnection();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		// At the limit, blocks until another thread releases a connection. Eviction frees a slot
		// but adds nothing to the deque, so it does not end this wait.
		try {
			 connection = _connectionList.take();
             _allocatedConnectionsMap.put(connection, true);
			return connection;
		} catch (InterruptedException e) {
			throw new RuntimeException("Thread was interrupted while waiting for a database connection to become available", e);
		}
	}

	@Override
	public void releaseConnection(Connection conn) {
        // After shutdown, released connections are not queued again.
        if (!_shuttingDown.get()) {
            _allocatedConnectionsMap.remove(conn);
            _connectionList.add(conn);
        }
	}

	@Override
	public void evictConnection(Connection conn) {
        // Lowering the count lets a later getConnection open a replacement. The connection is
        // closed even during shutdown.
        if (!_shuttingDown.get()) {
            _allocatedConnectionsMap.remove(conn);
            _totalConnectionsAllocated.decrementAndGet();
        }
		try {
			conn.close();
		} catch (SQLException e) {}
	}

	public int getPoolSize() {
		return _connectionList.size();
	}

	private Connection createOneConnection() throws SQLException {
		// Counts the connection before opening it and undoes the count on failure, so the slot is
		// held while the connect runs.
		_totalConnectionsAllocated.incrementAndGet();
		    Connection  connection;
		    try {
		        connection = _connectionFactory.getConnection();
		        // Autocommit makes each statement commit on its own.
		        connection.setAutoCommit(true);
		    } catch (SQLException e) {
		        _totalConnectionsAllocated.decrementAndGet();
		        throw e;
		    }
            _allocatedConnectionsMap.put(connection, true);
		return connection;
	}

    @Override
    public void shutDown() {
        _shuttingDown.set(true);
        // Closes every connection in the map first, then the idle ones. A connection in both is
        // closed twice, which JDBC allows, and close errors are ignored.
        Iterator iterator = _allocatedConnectionsMap.keySet().iterator();
        while (iterator.hasNext()) {
            Connection conn = (Connection)iterator.next();
            try {
                conn.close();
            } catch (SQLException sqle) {}
        }
        iterator = _connectionList.iterator();
        while (iterator.hasNext()) {
            Connection conn = (Connection)iterator.next();
            try {
                conn.close();
            } catch (SQLException sqle) {}
        }
        return;
    }
}
