/*
 * Keeps a blocking queue of LI_SOCKET connections to one host and port, opening one up front.
 * Callers hand each connection back with releaseConnection, or with trashConnection, which closes
 * it and queues a replacement. Two counters track connections created and destroyed. shutdown
 * takes their difference from the queue and closes each one, so it blocks until every handed-out
 * connection has come back.
 */
package com.linkedin.espresso.store.connection;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class LISocketConnectionPool {
	private static final Logger LOG = Logger.getLogger(LISocketConnectionPool.class.getName());
	private final LinkedBlockingQueue<LISocketConnection> _connections;
	private final StaticConfig _staticConfig;
	/**
	 * Set by shutdown; volatile so other threads calling getConnection see it and get null.
	 */
	private volatile boolean _isShuttingDown;
	private AtomicInteger _numConnectionsCreated;
	private AtomicInteger _numConnectionsDestroyed;

	public static class StaticConfig {
		private final String _hostname;
		private final int _port;

		public String getHostname() {
			return _hostname;
		}

		public int getPort() {
			return _port;
		}

		public StaticConfig(String hostname, int port) {
			_hostname = hostname;
			_port = port;
		}
	}

	/**
	 * Mutable builder with defaults localhost and port 9999; build copies the current values.
	 */
	public static class Config implements ConfigBuilder<StaticConfig> {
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

		private String _hostname = "localhost";
		private int _port = 9999;

		public Config() {
		}

		@Override
		public StaticConfig build() throws InvalidConfigException {

			return new StaticConfig(_hostname, _port);
		}
	}

	public LISocketConnectionPool(StaticConfig config) {
		_staticConfig = config;
		_connections = new LinkedBlockingQueue<LISocketConnection>();
		_numConnectionsCreated = new AtomicInteger(0);
		_numConnectionsDestroyed = new AtomicInteger(0);

		// A failed first connection is only logged, leaving the queue empty and both counters at
		// zero.
		try {
			_connections.add(new LISocketConnection(config.getHostname(), config.getPort()));
			_numConnectionsCreated.incrementAndGet();

		} catch (EspressoException e) {
			LOG.warn("Could not create li_socket connection to mysql. Are you running the latest version of MySQL?");
		}
	}

	public LISocketConnection getConnection() {
		if (_isShuttingDown)
			return null;

		// With no live connection counted, one is opened and counted for this caller instead of
		// waiting on the empty queue, and a failure returns null. Otherwise the caller blocks
		// until a connection is released or replaced.
		if (_numConnectionsCreated.get() - _numConnectionsDestroyed.get() <= 0) {
			try {
				LISocketConnection connection = new LISocketConnection(_staticConfig.getHostname(), _staticConfig.getPort());
				_numConnectionsCreated.incrementAndGet();
				return connection;
			} catch (EspressoException e) {
				LOG.error(e);
				return null;
			}
		}

		try {
			return _connections.take();
		} catch (InterruptedException e) {
			LOG.error(e);
			e.printStackTrace();

		}
		// Reached only when the wait is interrupted.
		return null;
	}

	public void releaseConnection(LISocketConnection connection) {
		_connections.add(connection);
	}

	public void trashConnection(LISocketConnection connection) {
		connection.close();
		// The destroyed count rises even if the replacement fails, so the live count drops and a
		// later getConnection may open one directly.
		_numConnectionsDestroyed.incrementAndGet();
		try {
			_connections.add(new LISocketConnection(_staticConfig.getHostname(), _staticConfig.getPort()));
			_numConnectionsCreated.incrementAndGet();
		} catch (EspressoException e) {
			LOG.error(e);
			e.printStackTrace();
		}
	}

	public void shutdown() {
		_isShuttingDown = true;
		int numberOfConnectionsToReap = _numConnectionsCreated.get() - _numConnectionsDestroyed.get();
		for (int i = 0; i < numberOfConnectionsToReap; i++) {
			try {
				LISocketConnection liSocketConnection = _connections.take();
				liSocketConnection.close();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		LOG.info("LISocketConnectionPool is shutdown");
	}
}
