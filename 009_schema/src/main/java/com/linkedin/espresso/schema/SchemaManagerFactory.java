/*
 * Builds a SchemaManager from a SchemaRegistry.StaticConfig. It picks a ZooKeeper-backed or
 * file-backed registry from the configured mode and wraps that registry in an in-memory cache. It
 * adds a MySQL-backed on-disk cache only when a storage engine is supplied, so without one the
 * manager reads memory and then the registry.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.store.StorageEngine;

public final class SchemaManagerFactory {
  private SchemaManagerFactory(){}
  /**
   * Convenience form that passes no storage engine, which yields a manager without an on-disk
   * cache.
   */
  public static SchemaManager getSchemaManager(
                                                 SchemaRegistry.StaticConfig staticConfig)
                                                 throws EspressoException, InvalidConfigException
  {
    return getSchemaManager(staticConfig, null);                                                  
  }
  
  /***
   * Create based on a static configuration; the on-disk cache is only used when a storage engine is given
   */
  public static SchemaManager getSchemaManager(
                                               SchemaRegistry.StaticConfig staticConfig,
                                               StorageEngine storageEngine)
                                                 throws EspressoException, InvalidConfigException
  {
    EspressoSchemaRegistry schemaRegistry = null;

    // Only the exact, case-sensitive mode string "zk" selects the ZooKeeper registry; every other
    // value falls back to the file-based registry.
    if (staticConfig.getMode().equals("zk")) {
      schemaRegistry = SchemaRegistryFactory.
          getZKBasedSchemaRegistry(staticConfig );
    }
    else
    {
      schemaRegistry = SchemaRegistryFactory.
                     getFileBasedSchemaRegistry(staticConfig);
    }
    // Both caches get the same registry instance that the manager wraps.
    SchemaCache inMemCache = new InMemorySchemaCache(schemaRegistry);
    SchemaCache onDiskCache =  storageEngine != null ? new MySQLSchemaCache(storageEngine, schemaRegistry) : null;
    SchemaManager schemaManager = new SchemaManager(inMemCache, onDiskCache, schemaRegistry);
    return schemaManager;
  }
}
