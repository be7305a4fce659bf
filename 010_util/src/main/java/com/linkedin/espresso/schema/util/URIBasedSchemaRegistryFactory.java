package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.oldclient.impl.EspressoClient;
import com.linkedin.espresso.oldclient.impl.HttpSchemaStore;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.schema.EspressoSchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.schema.SchemaRegistryFactory;
import com.linkedin.espresso.schema.api.SchemaStore;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * This factory will take a URI describing the connection to the schema registry and return a
 * schema store.  Accepted URIs are:
 *
 * http://host:port---------> A direct HTTP connection
 * file://xxxxxx------------> A file URI pointing to a directory (also used when no scheme is given)
 * zk://zkAddr/path---------> A ZooKeeper URI to the root path of the registry
 */
public class URIBasedSchemaRegistryFactory
{

 private static final String SCHEMA_REGISTRY_ZK_MODE = "zk";
 private static final String SCHEMA_REGISTRY_FILE_MODE = "file";
 private static final int DEFAULT_TIMEOUT = 120000;
 
  private static enum Protocol {
    HTTP,
    FILE,
    ZK
  }

  private static final List<SyncShutdownable> _shutdownables = new ArrayList<SyncShutdownable>();

  public static void validateURI (URI schemaRegURI) throws InvalidConfigException
  {
    getProtocol(schemaRegURI);
  }

  /**
   * Synchronously shuts down the clients that were created while building schema stores.
   */
  public static void shutdownExternals()
  {
    for(SyncShutdownable shutdownable: _shutdownables)
    {
      shutdownable.shutdownSynchronously();
    }
  }

  /**
   * Switch to get the protocol, from the schema URI
   * @param schemaRegURI the schema registry URI
   * @return the protocol of the URI, FILE if the URI has no scheme
   * @throws com.linkedin.espresso.common.config.InvalidConfigException if the scheme is not supported
   */
  private static Protocol getProtocol (URI schemaRegURI) throws InvalidConfigException
  {
    Protocol schemaProtocol = null;
    try
    {
      if (schemaRegURI.getScheme() != null)
      {
        schemaProtocol = Protocol.valueOf(schemaRegURI.getScheme().toUpperCase());
      }
      else
      {
        schemaProtocol = Protocol.FILE;
      }
    }
    catch (Exception e)
    {
      throw new InvalidConfigException ("Cannot support protocol " + schemaRegURI.getScheme() +
                                                      " Only support " + Arrays.toString(Protocol.values()));

    }

    return schemaProtocol;
  }
  /**
   * Build a schema registry from a URI using the default timeout.
   * @param schemaRegURI The URI for the schema
   * @return a schema store based on the given protocol
   */
  public static SchemaStore getSchemaRegistry (URI schemaRegURI) throws Exception
  {
    return getSchemaRegistry(schemaRegURI, DEFAULT_TIMEOUT);
  }
  
  /**
   * Build a schema registry from a URI; the method of getting the registry is based on the protocol scheme
   * @param schemaRegURI The URI for the schema
   * @param timeout The timeout for any remote connections that need to be setup based on this schemastore
   * @return a schema store based on the given protocol
   */
  public static SchemaStore getSchemaRegistry (URI schemaRegURI, int timeout) throws Exception
  {
    Protocol schemaProtocol = getProtocol(schemaRegURI);
    validateURI(schemaRegURI);
    switch (schemaProtocol)
    {
      case HTTP:
        //the http assumes the port here
        EspressoClient.Config clientConfig = new EspressoClient.Config();
        clientConfig.setServerAddr(schemaRegURI.getHost() + ":" + schemaRegURI.getPort());
        clientConfig.setMaxConnections(1);
        clientConfig.setReadTimeoutMs(-1L);
        EspressoClient espressoClient = new EspressoClient(clientConfig.build());
        _shutdownables.add(espressoClient);

        HttpSchemaStore httpSchemaStore = new HttpSchemaStore(espressoClient,
                                                              new TimeValue(timeout, TimeUnit.MILLISECONDS),
                                                              new TimeValue(timeout, TimeUnit.MILLISECONDS));

        return httpSchemaStore;

      case FILE:
        SchemaRegistry.Config fbsrConfig = new SchemaRegistry.Config();
        fbsrConfig.setRootSchemaNamespace(schemaRegURI.getPath());
        fbsrConfig.setMode(SCHEMA_REGISTRY_FILE_MODE);
        EspressoSchemaRegistry fileBasedSchemaRegistry = SchemaRegistryFactory.getFileBasedSchemaRegistry(fbsrConfig.build());
        return fileBasedSchemaRegistry;

      case ZK:
        SchemaRegistry.Config zkConfig = new SchemaRegistry.Config();
        zkConfig.setRootSchemaNamespace(schemaRegURI.getPath());
        zkConfig.setMode(SCHEMA_REGISTRY_ZK_MODE);
        zkConfig.setZkAddress(schemaRegURI.getAuthority());
        EspressoSchemaRegistry zkBasedSchemaRegistry = SchemaRegistryFactory.getZKBasedSchemaRegistry(zkConfig.build());
        return zkBasedSchemaRegistry;

      default:
        throw new InvalidConfigException("Cannot generate schema store for schema Protocol " + schemaProtocol);
    }
  }

}
