/*
 * Reads database, table and document schemas from a local indexed read store by building resource
 * keys under the schemata namespace, then turns each stored resource into its schema object.
 * Single-schema getters ask for one response starting at offset 0 and treat a null resource in
 * that first response as a missing schema, which raises SchemaNotFoundException. Listing methods
 * convert the non-null resources and sort them with the table or document comparator. Numeric ids
 * are resolved through the id mapping store into key strings, and the db and table tokens of those
 * strings feed back into the name-based getters.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.impl.IdGeneratorException;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.SchemaNotFoundException;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaComparator;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.TableSchemaComparator;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;
import com.linkedin.espresso.store.LocalIndexedReadStore;
import com.linkedin.espresso.store.StoreRequest;
import com.linkedin.espresso.store.StoreResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class GenericSchemaRetriever implements SchemaRetriever

{
  private static final Logger LOG = Logger.getLogger(GenericSchemaRetriever.class);
  /**
   * Source of every schema resource; each lookup passes this retriever as the last StoreRequest
   * argument and null for the stats.
   */
  private final LocalIndexedReadStore _readStore;
  /**
   * Translates between numeric schema ids and key strings such as
   * /schemata/table/<db>/<table>/<version>, in the table and db namespaces.
   */
  private final SchemaIdMappingStore _schemaIdMappingStore;

  public GenericSchemaRetriever(LocalIndexedReadStore readStore, SchemaIdMappingStore schemaIdMappingStore)
  {
    _readStore = readStore;
    _schemaIdMappingStore = schemaIdMappingStore;
  }

  @Override
  public DBSchemaImpl getDBSchema(String dbName) throws EspressoException
  {
    String[] fileURI = { dbName };
    PartitionUnawareResourceKey dbSchemaResourceBaseKey =
        new PartitionUnawareResourceKey("schemata", "db", fileURI);
    PartitionAwareResourceKey dbSchemaResourceKey =
        new PartitionAwareResourceKey(dbSchemaResourceBaseKey, 2, 0);

    List<StoreResponse> responses = null;
    // Only the first response is read; a null resource there means no DB schema is stored under
    // the name.
    responses = _readStore.get(new StoreRequest(dbSchemaResourceKey, null, null ,null, this), 0, 1, null);
    Resource resource = responses.get(0).getResource();
    if (resource == null)
    {
      throw new SchemaNotFoundException("Cannot find the DB schema with DB: " + dbName);
    }
    return DBSchemaImpl.fromResource(resource);
  }

  @Override
  public boolean documentSchemaExists(String dbName, String documentSchemaName, int version)
  {
    try
    {
      // The version goes into the key as text, so unlike getDocumentSchemaByVersion a version of
      // -1 is looked up literally, not as the latest.
      String[] fileURI = { dbName, documentSchemaName, String.valueOf(version) };
      PartitionAwareResourceKey schemaResourceKey =
          new PartitionAwareResourceKey("schemata",
                                        "document",
                                        fileURI,
                                        3,
                                        0);
      List<StoreResponse> docSchemaResources = _readStore.get(new StoreRequest(schemaResourceKey, null, null, null, this), 0, 1, null);
      // Existence means a non-null resource; an EspressoException from the store yields false
      // instead of propagating, while other exceptions still escape.
      return docSchemaResources.get(0).getResource() != null;
    }
    catch (EspressoException e)
    {
      return false;
    }
  }


  @Override
  public DocumentSchemaImpl getDocumentSchemaByVersion(String dbName, String documentSchemaName, int version) throws EspressoException
  {
    // If version is specified as -1, it signals a request for latest available schema
    if (version == -1)
    {
      return getLatestDocumentSchema(dbName, documentSchemaName);
    }

    // A specific version becomes the third key part, e.g. {"mydb", "Profile", "2"}.
    String[] fileURI = { dbName, documentSchemaName, String.valueOf(version) };
    PartitionAwareResourceKey schemaResourceKey =
        new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);
    List<StoreResponse> docSchemaResources = _readStore.get(new StoreRequest(schemaResourceKey, null, null, null, this), 0, 1, null);
    Resource resource = docSchemaResources.get(0).getResource();
    if (resource == null)
    {
      throw new SchemaNotFoundException("Cannot find the table schema with DB: " + dbName + " and document Name: " + documentSchemaName);
    }
    return DocumentSchemaImpl.fromResource(resource);
  }

  @Override
  public DocumentSchemaImpl getLatestDocumentSchema(String dbName, String documentSchemaName) throws EspressoException
  {
    String[] fileURI = { dbName, documentSchemaName };
    // Without a version part the key addresses the collection entry holding the latest version
    PartitionAwareResourceKey dbSchemaResourceKey =
        new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);
    List<StoreResponse> docSchemaResources =
        _readStore.get(new StoreRequest(dbSchemaResourceKey, null, null, null, this), 0, 1, null);
    Resource resource = docSchemaResources.get(0).getResource();
    if (resource == null)
    {
      throw new SchemaNotFoundException("Cannot find the document schema with DB: " + dbName + " and document Name: " + documentSchemaName);
    }
    return DocumentSchemaImpl.fromResource(resource);
  }

  @Override
  public TableSchemaImpl getTableSchema(String dbName, String tableName) throws EspressoException
  {
    String[] fileURI = { dbName, tableName };
    PartitionAwareResourceKey tableSchemaResourceKey =
        new PartitionAwareResourceKey("schemata", "table", fileURI, 3, 0);
    List<StoreResponse> tableSchemaResources = _readStore.get(new StoreRequest(tableSchemaResourceKey, null, null, null, this), 0, 1, null);
    Resource resource = tableSchemaResources.get(0).getResource();
    if (resource == null)
    {
      throw new SchemaNotFoundException("Cannot find the table schema with DB: " + dbName + " and table Name: "
                                            + tableName);
    }
    return TableSchemaImpl.fromResource(resource);
  }

  @Override
  public List<TableSchema> getAllTableSchemas(String dbName) throws EspressoException
  {
    String[] fileURI = { dbName };
    PartitionAwareResourceKey tableSchemaResourceKey =
        new PartitionAwareResourceKey("schemata", "table", fileURI, 3, 0);
    // Asks for count -1 instead of 1 and converts each response whose resource is non-null; store
    // and parse exceptions propagate, unlike in getAllDocumentSchemas.
    List<StoreResponse> tableSchemaResources = _readStore.get(new StoreRequest(tableSchemaResourceKey, null, null, null, this), 0, -1, null);
    ArrayList<TableSchema> tableSchemas = new ArrayList<TableSchema>(tableSchemaResources.size());
    for (StoreResponse storeResponse : tableSchemaResources)
    {
      if (storeResponse.getResource() != null)
      {
        tableSchemas.add(TableSchemaImpl.fromResource(storeResponse.getResource()));
      }
    }
	// The returned order comes from TableSchemaComparator, not from the order the store returned.
	Collections.sort(tableSchemas, TableSchemaComparator.getInstance());
    return tableSchemas;
  }

  @Override
  public List<DocumentSchema> getAllDocumentSchemas(String dbName) throws EspressoException
  {
    ArrayList<DocumentSchema> documentSchemas = new ArrayList<DocumentSchema>();

    String[] fileURI = { dbName };
    PartitionAwareResourceKey documentSchemaResourceKey =
        new PartitionAwareResourceKey("schemata", "document", fileURI, 3, 0);
    List<StoreResponse> documentSchemaResources = null;

    try
    {
      documentSchemaResources = _readStore.get(new StoreRequest(documentSchemaResourceKey, null, null, null, this), 0, -1, null);
    }
    catch (Exception e)
    {
      // A failed lookup is treated as having no document schemas
      LOG.info("Could not find document schemas for " + documentSchemaResourceKey.toUri() + " Failed with: " + e.getMessage());
      documentSchemaResources = new ArrayList<StoreResponse>();
    }

    for (StoreResponse storeResponse : documentSchemaResources)
    {
      if (storeResponse.getResource() != null)
      {
        try
        {
          documentSchemas.add(DocumentSchemaImpl.fromResource(storeResponse.getResource()));
        }
        catch (Exception e)
        {
          // We catch all here so that one invalid resource does not keep the others from being returned
          LOG.warn("Failed to parse DocumentSchema at " + storeResponse.getResource().getKey().toURI() + ". Failed with " + e.getMessage());
        }
      }
    }
    // Sorting runs after unparseable resources have been dropped, so the result holds only parsed
    // schemas in comparator order, and is empty when the lookup failed.
    Collections.sort(documentSchemas, DocumentSchemaComparator.getInstance());
    return documentSchemas;
  }

  @Override
  public TableSchema getTableSchemaById(Integer id) throws EspressoException
  {
    // The cast holds because the table branch of getSchemaById returns getTableSchema's result.
    return (TableSchema)getSchemaById(id, "table");
  }

  /**
   * Resolves an id to its key string, splits it on slashes and dispatches on the namespace.
   * StringUtils.split drops empty tokens, so /schemata/table/mydb/t1/3 becomes [schemata, table,
   * mydb, t1, 3]; index 2 is the db, index 3 the table, and the trailing version token is not
   * passed on. Any exception inside is rethrown wrapped in a new EspressoException that carries it
   * as the cause. This covers the invalid-key and unsupported-namespace errors thrown here and
   * SchemaNotFoundException from the lookups.
   */
  private EspressoSchema getSchemaById(Integer id, String namespace)
      throws EspressoException {
    try {
      String key = _schemaIdMappingStore.getSchemaKeyById(id, namespace);
      String[] keySplit = StringUtils.split(key, '/');

      if (namespace.equals("table"))
      {
        // At least 4 tokens are needed so that index 3, the table name, exists.
        if(keySplit.length < 4)
        {
          throw new EspressoException("invalid table schema key:" + key + ", id:" + id);
        }
        return getTableSchema(keySplit[2], keySplit[3]);
      }
      else if (namespace.equals("db"))
      {
        // A db key needs only index 2, the db name, e.g. /schemata/db/mydb/1 gives [schemata, db,
        // mydb, 1].
        if(keySplit.length < 3)
        {
          throw new EspressoException("invalid db schema key:" + key + ", id:" + id);
        }
        return getDBSchema(keySplit[2]);
      }
      else
      {
        throw new EspressoException("unsupport namespace:" + namespace + ", id:"+ id);
      }
    }catch(Exception e)
    {
      throw new EspressoException("fail to get schema by id:" + id + ", namespace:" + namespace, e);
    }
  }

  @Override
  public Integer getIdForTableSchema(String dbName, String tableName, int version) throws EspressoException {
    // Builds the same layout that getSchemaById parses, e.g. db mydb, table t1 and version 3 give
    // /schemata/table/mydb/t1/3.
    String key = "/schemata/table/" + dbName + "/" + tableName + "/" + Integer.toString(version);
    try
    {
      return _schemaIdMappingStore.getIdForSchemaKey(key, "table", false);
    }catch(IdGeneratorException e)
    {
      // The IdGeneratorException is folded into the message text rather than attached as the
      // cause.
      throw new EspressoException("fail to get id for table schema, key:"+ key + "\nexception:" + e);
    }
  }

  @Override
  public DBSchema getDBSchemaById(Integer id) throws EspressoException {
    return (DBSchema)getSchemaById(id, "db");
  }

  @Override
  public Integer getIdForDBSchema(String dbName, int version) throws EspressoException {
    // Key layout for db schemas is /schemata/db/<db>/<version>, matching the db branch of
    // getSchemaById.
    String key = "/schemata/db/" + dbName + "/" + Integer.toString(version);
    try
    {
      return _schemaIdMappingStore.getIdForSchemaKey(key, "db", false);
    }catch(IdGeneratorException e)
    {
      throw new EspressoException("fail to get id for db schema, key:"+ key + "\nexception:" + e);
    }
  }
}
