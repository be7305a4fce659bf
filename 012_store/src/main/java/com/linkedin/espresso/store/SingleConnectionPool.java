package com.linkedin.espresso.store;

import com.linkedin.espresso.common.api.ConnectionPool;

import java.sql.Connection;

// Pool that always hands out the same connection; eviction, release and shutdown do nothing
public class SingleConnectionPool implements ConnectionPool {

	final private Connection _conn;

	/**
	 * Every caller gets this same connection, and nothing in the pool ever closes it. Its creator
	 * must close it.
	 */
	public SingleConnectionPool(Connection conn) {
		_conn = conn;
	}

	@Override
	public void evictConnection(Connection conn) {

	}

	@Override
	public Connection getConnection() {
		return _conn;
	}

	public int getPoolSize() {
		return 1;
	}

	@Override
	public void releaseConnection(Connection conn) {
		
	}

	@Override
	public void shutDown() {

	}
}
