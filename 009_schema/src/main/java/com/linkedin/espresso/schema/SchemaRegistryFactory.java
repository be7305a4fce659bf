/*
 * Creates the two EspressoSchemaRegistry implementations that SchemaManagerFactory chooses
 * between, each configured from the same SchemaRegistry.StaticConfig.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.schema.api.EspressoSchemaParseException;

import java.io.File;

public class SchemaRegistryFactory
{

  public static EspressoSchemaRegistry getZKBasedSchemaRegistry(
                                                 SchemaRegistry.StaticConfig staticConfig)
  {
    // The ZooKeeper registry is built from the ZK address, the root namespace and the DB white
    // list.
    String zkServers = staticConfig.getZkAddress();
    String rootNamespace = staticConfig.getRootSchemaNamespace();
    SchemaRegistry schemaRegistry = new SchemaRegistry(rootNamespace, zkServers, staticConfig.getDbWhiteList());
    return schemaRegistry;
  }

  public static EspressoSchemaRegistry getFileBasedSchemaRegistry(
                                                 SchemaRegistry.StaticConfig staticConfig)
  {
    FileBasedSchemaRegistry fbSchemaRegistry = null;
    FileBasedSchemaRegistry.StaticConfig fbsrStaticConfig = null;
    try {
      // For the file-based registry, the root schema namespace is used as a filesystem path,
      // together with the refresh period and the white list.
      fbsrStaticConfig =
          new FileBasedSchemaRegistry.StaticConfig(
                                              new File(staticConfig.getRootSchemaNamespace()),
                                              staticConfig.getRefreshPeriodMs(),
                                                      staticConfig.getDbWhiteList());
      fbSchemaRegistry = new FileBasedSchemaRegistry(fbsrStaticConfig);
    }
    catch (EspressoSchemaParseException e) {
      // A parse failure while building is printed and swallowed, so in that case this method
      // returns null.
      e.printStackTrace();
    }

    return fbSchemaRegistry;
  }
}
