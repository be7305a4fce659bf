package com.linkedin.espresso.common.api;

import java.util.HashMap;
import java.util.Map;

/**
 * A DataSourceConnectionManager is a facility for accessing ConnectionPool instances from which one may
 * get connection's to the database.
 */
public class DataSourceConnectionManager {
  /**
   * One static registry shared by the whole process, keyed by pool name.
   */
  private static final Map<String, DataSourceConnectionPool> _pools = new HashMap<String, DataSourceConnectionPool>();

  /**
   * Ctor
   * Don't allow instances
   */
  private DataSourceConnectionManager() {

  }

  /**
   * Gets the named ConnectionPool
   * @param name ConnectionPool name
   */
  public static DataSourceConnectionPool getPool(String name) {
    // Returns null when no pool is registered under the name.
    return _pools.get(name);
  }

  /**
   * Sets the ConnectionPools in the manager
   * @param pools Map of name to ConnectionPool; the manager replaces its registered pools with a copy of
   * the entries of this map.
   */
  public static void setPools(Map<String, DataSourceConnectionPool> pools) {
    // Clearing first drops pools missing from the new map. The dropped pools are not shut down
    // here.
    _pools.clear();
    _pools.putAll(pools);
  }

  /**
   * Shutdown all registered pools
   */
  public static void shutdown() {
    // Pools stay registered after shutdown, so getPool still returns them.
    for (final DataSourceConnectionPool pool : _pools.values()) {
        pool.shutDown();
    }
  }
}
