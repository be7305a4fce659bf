package com.linkedin.espresso.client;

import com.linkedin.espresso.client.r2d2impl.R2D2EspressoClient;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.util.HttpSchemaStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Handles schema registration.  Schemas that cannot be registered right away are kept per
 * {@link EspressoClient} and registered later through a {@link DeferredDocumentSchemaRegistrar}.
 */
public class DocumentSchemaRegistrar
{
  private static final Logger _log = Logger.getLogger(DocumentSchemaRegistrar.class);

  // This path is checked first.
  private static final String GRADLE_PROJECT_DOCUMENT_SCHEMA_PATH_TEMPLATE_AVSC =
      "/WEB-INF/%s/schemata/document/%s/%s/%d.avsc";
      // dbName, dbName, tableName, version
  private static final String SBT_PROJECT_DOCUMENT_SCHEMA_PATH_TEMPLATE_AVSC =
      "schemata/document/%s/%s/%d.avsc"; 
      // dbName, tableName, version

  private static volatile DocumentSchemaRegistrar _registrar;

  /**
   * True while a retry pass runs; read and written only under the class lock.
   */
  private static boolean _registering;

  /**
   * Schemas whose registration failed in a way worth retrying, keyed by client. Null when nothing
   * is pending, since a pass sets it to null once it empties. It is changed only under the class
   * lock and is volatile, so the unlocked null check sees updates.
   */
  private static volatile Map<EspressoClient, List<DocumentSchema>> _pendingSchemas;

  /**
   * Creates the single instance lazily. Creating it installs the deferred-registration hook on
   * R2D2EspressoClient, so queued schemas are retried only after this has been called.
   */
  public static synchronized DocumentSchemaRegistrar getInstance()
  {
    if (_registrar == null)
    {
      _registrar = new DocumentSchemaRegistrar();
    }
    return _registrar;
  }

  private DocumentSchemaRegistrar()
  {
    // The fields are static; this resets the flag when the one instance is made.
    _registering = false;

    R2D2EspressoClient.setDeferredDocumentSchemaRegistrar(new DeferredDocumentSchemaRegistrar()
    {
      @Override
      public void registerOutstandingSchemas(EspressoClient espressoClient)
      {
        DocumentSchemaRegistrar.registerOutstandingDocumentSchemas(espressoClient);
      }
    });
  }

  /**
   * Simple method for registering a schema loaded from a ServletContext.
   * 
   * @param servletContext the servlet context the schema is to be retrieved from
   * @param client         the client to use for finding the schema store and registering
   *                       with it
   * @param dbName         name of the database that the schema is for
   * @param tableName      name of the document that the schema is for
   * @param schemaVersion  version of the schema to be registered
   * @throws EspressoException if the schema could not be loaded from a resource
   */
  public synchronized void register(final ServletContext servletContext,
                                    EspressoClient client,
                                    String dbName,
                                    String tableName,
                                    int schemaVersion) throws EspressoException
  {
    // Resources are resolved through the servlet context, relative to the web application root.
    ResourceFetcher fetcher = new ResourceFetcher() {
      @Override
      public InputStream getResourceAsStream(String name) {
        return servletContext.getResourceAsStream(name);
      }
    };

    register(fetcher, client, dbName, tableName, schemaVersion);
  }

  /**
   * Simple method for registering a schema.
   * 
   * @param classLoader    the classLoader the schema is to be retrieved from
   * @param client         the client to use for finding the schema store and registering
   *                       with it
   * @param dbName         name of the database that the schema is for
   * @param tableName      name of the document that the schema is for
   * @param schemaVersion  version of the schema to be registered
   * @throws EspressoException if the schema could not be loaded from a resource
   */
  public synchronized void register(final ClassLoader classLoader,
                                    EspressoClient client,
                                    String dbName,
                                    String tableName,
                                    int schemaVersion) throws EspressoException
  {
    ResourceFetcher fetcher = new ResourceFetcher() {
      @Override
      public InputStream getResourceAsStream(String name) {
        return classLoader.getResourceAsStream(name);
      }
    };

    register(fetcher, client, dbName, tableName, schemaVersion);
  }

  private synchronized void register(ResourceFetcher resourceFetcher,
                                     EspressoClient client,
                                     String dbName,
                                     String tableName,
                                     int schemaVersion) throws EspressoException
  {
    _log.info(String.format("Trying to register Espresso Document Schema for DB[%s] Table[%s] Version[%d]",
                            dbName, tableName, schemaVersion));

    // Tried in this order, and the first path that loads wins. Example for db "a", table "b",
    // version 3: "/WEB-INF/a/schemata/document/a/b/3.avsc", then "schemata/document/a/b/3.avsc".
    final String resourcePaths[] = 
        {
            String.format(GRADLE_PROJECT_DOCUMENT_SCHEMA_PATH_TEMPLATE_AVSC, 
                dbName, dbName, tableName, schemaVersion),
            String.format(SBT_PROJECT_DOCUMENT_SCHEMA_PATH_TEMPLATE_AVSC, dbName, 
                tableName, schemaVersion)
        };
    final String jsonSchema = loadResourceContent(resourceFetcher, resourcePaths);
    if (jsonSchema == null) 
    {
      throw new EspressoException("Unable to find schema for DB: " + dbName +
                                  " ; Table: " + tableName +
                                  "; version: " + Integer.toString(schemaVersion));
    }

    // Failures from here on are queued rather than thrown, except a parse error while building the
    // schema.
    registerDocumentSchemaNowOrLater(client, dbName, jsonSchema);
  }

  /**
   * Retries the schemas queued for this client and drops those that registered or failed for good.
   * Other clients' entries are left untouched.
   */
  static void registerOutstandingDocumentSchemas(EspressoClient client)
  {
    if (_pendingSchemas == null)
    {
      return;
    }

    synchronized(DocumentSchemaRegistrar.class)
    {
      // Java monitors are reentrant, so a call from the same thread during a pass would get past
      // the lock; this flag makes that call return instead.
      if (_registering)
      {
        return;
      }

      try
      {
        _registering = true;

        List<DocumentSchema> schemaList = _pendingSchemas.get(client);
        if (schemaList == null)
        {
          return;
        }

        // Removing through the iterator keeps the still-failing schemas in their original order.
        for (Iterator<DocumentSchema> i = schemaList.iterator(); i.hasNext();)
        {
          DocumentSchema schema = i.next();
          if (registerDocumentSchema(client, schema))
          {
            i.remove();
          }
        }

        if (schemaList.isEmpty())
        {
          _pendingSchemas.remove(client);
        }

        if (_pendingSchemas.isEmpty())
        {
          _pendingSchemas = null;
        }
      }
      catch (Exception e)
      {
        // Any exception ends this pass, and the remaining schemas stay queued for the next one.
        _log.error("Unable to register schemas.", e);
      }
      finally
      {
        _registering =  false;
      }
    }
  }

  interface ResourceFetcher {
    InputStream getResourceAsStream(String name);
  }

  /**
   * Loads the content of the first resource identified in the resourcePaths array
   * If no resources are found it returns NULL. The code will print one message
   * per resource that it tries to find before returning. 
   *
   * @param resourceFetcher - used to open each resource
   * @param resourcePaths - an array of paths to resources that are tried in order
   *
   * @return - the content from the first path that contains a valid resource
   */
  String loadResourceContent(ResourceFetcher resourceFetcher, String[] resourcePaths)
  {
    if (resourcePaths == null)
    {
      _log.warn("resourcePaths is null");
      return null;
    }

    for (String path: resourcePaths)
    {
      _log.info("Trying to load document schema from: " + path);
      InputStream is = null;

      try
      {
        is = resourceFetcher.getResourceAsStream(path);
        String content = IOUtils.toString(is, "UTF-8");
        _log.info("Successfully loaded document schema from: " + path +
                  " Length: " + content.length());
        return content;
      }
      catch (NullPointerException e)
      {
        // resource could not be located
        _log.info("No resource found: " + path);
      }
      catch (Exception e)
      {
        // An unreadable resource also falls through to the next path.
        _log.info("Unable to read resource: " + path);
      }
      finally
      {
        try
        {
          if (is != null)
          {
            is.close();
          }
        }
        catch (IOException e)
        {
          _log.error("Unable to close resource: " + path);
        }
      }
    }

    _log.warn("Unable find any content from list: " + resourcePaths.toString());
    return null;
  }

  /**
   * Tries once right away, and on a failure worth retrying queues the schema under this client.
   * Duplicates are not checked, so registering the same schema twice queues it twice.
   */
  private static void registerDocumentSchemaNowOrLater(EspressoClient client,
                                                       String dbName,
                                                       String jsonSchema)
      throws EspressoSchemaParseException
  {
    DocumentSchema schema = new DocumentSchemaImpl(dbName, jsonSchema);
    if (registerDocumentSchema(client, schema))
    {
      return;
    }

    synchronized(DocumentSchemaRegistrar.class)
    {
      if (_pendingSchemas == null)
      {
        _pendingSchemas = new HashMap<EspressoClient, List<DocumentSchema>>();
      }

      List<DocumentSchema> schemaList = _pendingSchemas.get(client);
      if (schemaList == null)
      {
        schemaList = new LinkedList<DocumentSchema>();
        _pendingSchemas.put(client, schemaList);
      }
      schemaList.add(schema);
    }
  }

  /**
   * Returns true when the schema should leave the queue: it registered, it could not be parsed, or
   * the server rejected it with BAD_REQUEST. Returns false only for failures worth retrying.
   */
  private static boolean registerDocumentSchema(EspressoClient client, DocumentSchema schema)
  {
    try
    {
      try
      {
        HttpSchemaStore schemaStore = new HttpSchemaStore(client,
                                                          false);
        schemaStore.createDocumentSchema(schema);

        _log.info("Successfully registered espresso document schema for db[" +
                  schema.getDbName() +
                  "]: " +
                  schema.getAvroSchema());
        return true;
      }
      catch (IllegalArgumentException e)
      {
        // There is no point in retrying because the schema was not correctly formatted.
        _log.error("Unable to parse schema " + schema, e);
        return true;
      }
      catch (EspressoException e)
      {
        if (e.hasHttpStatus() &&
            ResponseStatus.BAD_REQUEST.getCode() == e.getHttpStatus())
        {
          // Illegal argument in request; not retried
          _log.warn("Unable to register schema. " +
                    schema +
                    " Server returned BAD_REQUEST. " +
                    "Possible cause: Espresso server rejects schema registration request if request is from a node in different fabric from Espresso server's fabric. Please make sure current app is under same fabric with Espresso Server.",
                    e);
          return true;
        }
        // Rethrown to the outer catch, which treats it as worth retrying.
        throw e;
      }
    }
    catch (Exception e)
    {
      _log.warn("Unable to register espresso schema " + schema, e);
      return false;
    }
  }

  /**
   * True while any client still has queued schemas.
   */
  public static boolean hasPendingRegistrations()
  {
    synchronized (DocumentSchemaRegistrar.class)
    {
      return _pendingSchemas != null;
    }
  }

}
