/*
 * Serves Espresso schema reads and writes through an EspressoClient by sending get, put and delete
 * requests to the "schemata" database, one table per schema kind, and keeps a time-limited
 * in-memory cache of parsed schemas. Read methods build a key array (database or name, optional
 * schema name, optional version) and pass it to get(), which checks the key length for the
 * requested mode, returns an unexpired cached entry when it can, and otherwise fetches one row or
 * pages through a collection, caching each schema it parses. Write methods first check that the
 * store is not read-only, drop the matching cache entries, send the request with an optional Basic
 * credential header and, when the server hands back a poll token, poll until the operation
 * finishes or two minutes pass. Cache entries live for the lease time given at construction, and
 * clear() drops them all.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.client.EspressoClient;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.impl.Constants;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.DeleteResponse;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.pub.operations.PutResponse;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.MetadataSchema;
import com.linkedin.espresso.schema.api.SchemaDescriptor;
import com.linkedin.espresso.schema.api.SchemaNotFoundException;
import com.linkedin.espresso.schema.api.SchemaStore;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.SchemaComparator;
import com.linkedin.espresso.schema.impl.SchemaConstants;
import com.linkedin.espresso.schema.impl.SchemaUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class HttpSchemaStore implements SchemaStore
{
  public static final String MODULE = HttpSchemaStore.class.getName();
  public static final Logger LOG = Logger.getLogger(MODULE);


  /**
   * 2 * 60 * 1000 = 120,000 ms, the polling deadline that createSchema and deleteSchema pass to
   * pollUntilCompletion.
   */
  private static final long POLL_TIMEOUT = 2 * 60 * 1000;
  /**
   * Full key length for each schema table. validate, getSingleSchema, deleteSchema,
   * invalidateLatest and removeCachedSchema all compare key arrays against it; a table name
   * missing from the map yields null, and unboxing that null for the int comparison throws
   * NullPointerException.
   */
  private static final Map<String, Integer> KEY_PART_SIZE_MAP = new HashMap<String, Integer>();
  static
  {
    // A DB schema key is the database name plus the version.
    KEY_PART_SIZE_MAP.put(SchemaConstants.DB_SCHEMA_TABLE_NAME, 2);
    // Table and document schema keys are database, schema name and version.
    KEY_PART_SIZE_MAP.put(SchemaConstants.TABLE_SCHEMA_TABLE_NAME, 3);
    KEY_PART_SIZE_MAP.put(SchemaConstants.DOCUMENT_SCHEMA_TABLE_NAME, 3);
    // A metadata schema key is the name plus the version.
    KEY_PART_SIZE_MAP.put(SchemaConstants.METADATA_SCHEMA_TABLE_NAME, 2);
  }

  /**
   * 60 * 1000 = 60,000 ms, so by default a cached schema is served for one minute after it was
   * fetched.
   */
  private final static long DEFAULT_CACHE_LEASE_TIME_MILLIS = 60 * 1000;

  /**
   * Number of subschema to retrieve at a time from Espresso
   */
  private final static int DEFAULT_BATCH_SIZE = 100;

  private final EspressoClient _espressoClient;
  /**
   * When true, checkWriteAllowed makes every create and delete method throw IllegalStateException
   * before any request is sent.
   */
  private final boolean _readOnly;
  /**
   * Added to the current time when an entry is cached, giving its absolute expiration timestamp.
   */
  private final long _cacheLeaseTimeMillis;
  /**
   * Null means puts and deletes go out without an Authorization header; gets and poll requests
   * never carry it.
   */
  private String _schemaOperationCredential = null;
  /**
   * Page size for getSchemasInBatches; setGetBatchSize keeps it positive.
   */
  private int _batchSize = DEFAULT_BATCH_SIZE;

  /**
   * Keys are "/schemata/<table>/<key parts...>" strings from getKeyString. The map holds full-key
   * entries for exact versions and shorter keys that get() reads for latest lookups.
   */
  private final Map<String, CachedSchema> _schemaCache =
      new ConcurrentHashMap<String, CachedSchema>();

  /**
   * Defaults to read-only with a one-minute cache lease.
   */
  public HttpSchemaStore(EspressoClient espressoClient)
  {
    this(espressoClient, true);
  }

  /*
   * Create HttpSchemaStore with espresso client and read only flag.
   */
  public HttpSchemaStore(EspressoClient espressoClient, boolean readOnly)
  {
    this(espressoClient, readOnly, DEFAULT_CACHE_LEASE_TIME_MILLIS);
  }

  /**
   * Read-only, with a caller-chosen cache lease.
   */
  public HttpSchemaStore(EspressoClient espressoClient, long cacheLeaseTimeMillis)
  {
    this(espressoClient, true, cacheLeaseTimeMillis);
  }

  /*
   * Create HttpSchemaStore with configurable cache lease time.
   */
  public HttpSchemaStore(EspressoClient espressoClient, boolean readOnly, long cacheLeaseTimeMillis)
  {
    _espressoClient = espressoClient;
    _readOnly = readOnly;
    _cacheLeaseTimeMillis = cacheLeaseTimeMillis;
  }

  /*
   * Set the credential string for schema operations. If this is not set, then schema operations will be carried out without an Authorization header.
   * If this is set, then schema operations will have the Authorization header set to "Basic " + credential.
   */
  public void setSchemaOperationCredential(String credential)
  {
    _schemaOperationCredential = credential;
  }

  /**
   * The paging loop stops only when a page holds fewer parts than the batch size. A count of zero
   * or less could never produce such a page, so it is rejected here.
   */
  public void setGetBatchSize(int batchSize)
  {
    if (batchSize <= 0)
    {
      throw new IllegalArgumentException("Cannot set a non-positive batch size: " + batchSize);
    }
    _batchSize = batchSize;
  }

  /**
   * After this, the next read of any key goes to the server.
   */
  public void clear()
  {
    _schemaCache.clear();
  }

  @Override
  public DBSchema getLatestDBSchema(String dbName) throws EspressoException
  {
    // Latest lookups pass the key without its version, so validate expects one part here, one less
    // than the DB table's full length of two.
    String[] keyParts = {dbName};
    List<EspressoSchema> schemas = get(SchemaConstants.DB_SCHEMA_TABLE_NAME, keyParts, GetOption.latest);
    if (schemas.isEmpty())
    {
      // An empty result becomes SchemaNotFoundException rather than null.
      throw new SchemaNotFoundException("Cannot find DB schema for " + dbName);
    }
    return (DBSchema) schemas.get(0);
  }

  @Override
  public DBSchema getDBSchemaByVersion(String dbName, int version) throws EspressoException
  {
    String[] keyParts = {dbName, String.valueOf(version)};
    List<EspressoSchema> schemas = get(SchemaConstants.DB_SCHEMA_TABLE_NAME, keyParts, GetOption.exactMatch);
    if (schemas.isEmpty())
    {
      throw new SchemaNotFoundException("Cannot find DB schema for " + dbName + "/" + version);
    }
    return (DBSchema) schemas.get(0);
  }

  @Override
  public boolean documentSchemaExists(String dbName, String documentSchemaName, int version)
  {
    try
    {
      // getDocumentSchemaByVersion throws instead of returning null when nothing matches, so any
      // exception is turned into false here. That covers a missing schema, a server or I/O failure
      // and a bad key, so false does not tell these cases apart.
      DocumentSchema dSch = getDocumentSchemaByVersion(dbName, documentSchemaName, version);
      return (dSch != null);
    } catch (Exception e)
    {
    }
    return false;
  }

  @Override
  public DocumentSchema getDocumentSchemaByVersion(String dbName,
                                                   String documentSchemaName,
                                                   int version) throws EspressoException
  {
    String[] keyParts = {dbName, documentSchemaName, String.valueOf(version)};
    List<EspressoSchema> schemas =
        get(SchemaConstants.DOCUMENT_SCHEMA_TABLE_NAME, keyParts, GetOption.exactMatch);
    if (schemas.isEmpty())
    {
      throw new SchemaNotFoundException("Cannot find Document schema for " + dbName + "/"
          + documentSchemaName + "/" + version);
    }
    return (DocumentSchema) schemas.get(0);
  }

  /**
   * Unlike the other latest getters, this one returns null instead of throwing when no version
   * exists.
   */
  public DocumentSchema getLatestDocumentSchema(String dbName, String documentSchemaName) throws EspressoException
  {
    String[] keyParts = {dbName, documentSchemaName};
    List<EspressoSchema> schemas =
        get(SchemaConstants.DOCUMENT_SCHEMA_TABLE_NAME, keyParts, GetOption.latest);
    if (schemas.isEmpty())
    {
      return null;
    }
    return (DocumentSchema) schemas.get(0);
  }

  @Deprecated
  @Override
  public TableSchema getTableSchema(String dbName, String tableName) throws EspressoException
  {
    // Deprecated alias that delegates straight to getLatestTableSchema.
    return getLatestTableSchema(dbName, tableName);
  }

  @Override
  public TableSchema getLatestTableSchema(String dbName, String tableName) throws EspressoException
  {
    String[] keyParts = {dbName, tableName };
    List<EspressoSchema> schemas = get(SchemaConstants.TABLE_SCHEMA_TABLE_NAME, keyParts, GetOption.latest);

    if (schemas.isEmpty())
    {
      throw new SchemaNotFoundException("Cannot find table schema for " + dbName + "/" + tableName);
    }
    return (TableSchema) schemas.get(0);
  }

  @Override
  public TableSchema getTableSchemaByVersion(String dbName, String tableName, int version) throws EspressoException
  {
    String[] keyParts = {dbName, tableName, String.valueOf(version)};
    List<EspressoSchema> schemas = get(SchemaConstants.TABLE_SCHEMA_TABLE_NAME, keyParts, GetOption.exactMatch);

    if (schemas.isEmpty())
    {
      throw new SchemaNotFoundException("Cannot find table schema for " + dbName + "/" + tableName
          + "/" + version);
    }
    return  (TableSchema) schemas.get(0);
  }

  /**
   * Shared read path: exactMatch takes a full key and yields at most one schema; latest takes the
   * key minus its version and yields at most one; all takes any prefix and yields every match in
   * server order.
   */
  private List<EspressoSchema> get(String tableName, String[] keyParts,
                                   GetOption getOption) throws EspressoException
  {
    // Runs before the cache or the network is touched, so a wrong key length fails with no side
    // effects.
    validate(tableName, keyParts.length, getOption);

    List<EspressoSchema> schemas = new ArrayList<EspressoSchema>();

    // Retrieve from cache if possible
    if (!getOption.equals(GetOption.all))
    {
      // This branch is skipped for all lookups, since one cached entry cannot stand for a whole
      // collection. A latest lookup reads the entry stored under the shortened key.
      CachedSchema cachedSchema = _schemaCache.get(getKeyString(tableName, keyParts));
      if (cachedSchema != null)
      {
        // The expiry test is inclusive. For example, an entry cached at t=1,000 with a 60,000 ms
        // lease expires at 61,000: a read at 61,000 is a hit, while a read at 61,001 removes the
        // entry and fetches again.
        if (cachedSchema._expirationTimestamp >= System.currentTimeMillis())
        {
          schemas.add(cachedSchema._schema);
          return schemas;
        }
        else
        {
          // For a full key this also drops the shortened latest entry of the same schema (see
          // removeCachedSchema).
          removeCachedSchema(tableName, keyParts);
        }
      }
    }

    if (getOption == GetOption.exactMatch)
    {
      EspressoSchema schema = getSingleSchema(tableName, keyParts);
      if (schema != null)
      {
        schemas.add(schema);
        // getSingleSchema has already cached this schema, so this put replaces that entry with a
        // fresh timestamp. The key comes from the descriptor the server returned, not from the
        // request.
        _schemaCache.put(getKeyString(tableName, schema.getDescriptor().getKeyParts()),
          new CachedSchema(schema, System.currentTimeMillis() + _cacheLeaseTimeMillis));
      }
    }
    else
    {
      // Latest and all lookups both page through the whole collection under the key prefix, and
      // each parsed schema is cached under its own full key.
      schemas = getSchemasInBatches(tableName, keyParts);
    }

    // The last element in the server's order is taken as the latest. The list is then cut down to
    // that single schema.
    if (getOption.equals(GetOption.latest) && !schemas.isEmpty())
    {
      // Cache the one and only element
      EspressoSchema lastSchema = schemas.get(schemas.size() - 1);
      // This entry is keyed by the descriptor's collection URI rather than by getKeyString, while
      // the paging loop has already cached the same schema under its full key.
      _schemaCache.put(lastSchema.getDescriptor().getCollectionURI(),
        new CachedSchema(lastSchema, System.currentTimeMillis() + _cacheLeaseTimeMillis));

      // Return only that one element
      schemas.clear();
      schemas.add(lastSchema);
    }
    return schemas;
  }

  // Only for exactMatching which has no pagination
  private EspressoSchema getSingleSchema(String schemaTableName, String[] keyParts)
      throws EspressoException
  {
    // The check repeats validate's exactMatch test because this method needs a fully specified
    // key; a mismatch throws IllegalArgumentException.
    if (keyParts.length != KEY_PART_SIZE_MAP.get(schemaTableName).intValue())
    {
      throw new IllegalArgumentException(
          "Get Single Schema only works for fully specified keys. SchemaTableName="
              + schemaTableName + ", KeyLength=" + keyParts.length);
    }

    // Start 0 with count 1 asks for a single row.
    GetRequest getReq =
        GetRequest.builder("schemata", schemaTableName, keyParts)
            .setStart(0).setCount(1).build();
    GetResponse response;
    try
    {
      // Transport failures are wrapped in EspressoException with the request key string.
      response = _espressoClient.execute(getReq);
    } catch (IOException e)
    {
      throw new EspressoException("Error in getting schema by request:" + getKeyString(schemaTableName,
      keyParts), e);
    }
    ResponseStatus status = response.getResponseStatus();
    if (!status.isAffirmativeResponse())
    {
      // NOT_FOUND returns null, so the caller's list stays empty and the public getter decides
      // whether to throw. Any other non-affirmative status throws with the response's status code.
      if (status == ResponseStatus.NOT_FOUND)
      {
        return null;
      }
      throw new EspressoException("Error in finding schema:"
          + getKeyString(schemaTableName, keyParts) + ", status"
          + response.getEspressoPollStatus() + ", message="
          + response.getEspressoErrorMessage() + ", errorClass="
          + response.getEspressoErrorClass(), status.getCode());
    }
    else
    {
      // Only the first part is read. Its content location gives the descriptor, and its
      // last-modified date is passed to the schema factory as a millisecond time.
      GetResponse.Part part = response.getPart(0);
      SchemaDescriptor descriptor = SchemaDescriptor.fromURI(part.getContentLocation().toString());
      EspressoSchema schema = SchemaUtil
          .createEspressoSchema(descriptor, part.getContent(), part.getLastModifiedDate().getTime());
      _schemaCache.put(getKeyString(schemaTableName, descriptor.getKeyParts()),
        new CachedSchema(schema, System.currentTimeMillis() + _cacheLeaseTimeMillis));
      return schema;
    }
  }

  private List<EspressoSchema> getSchemasInBatches(String schemaTableName, String[] keyParts)
          throws EspressoException
  {
    List<EspressoSchema> schemas = new ArrayList<EspressoSchema>();
    // Offset into the collection, advanced by the number of parts each page returns.
    int start = 0;
    GetResponse response;
    do
    {
      // Each round asks for up to _batchSize rows starting at the current offset, under the same
      // key prefix.
      GetRequest getReq =
          GetRequest.builder("schemata", schemaTableName, keyParts)
                  .setStart(start).setCount(_batchSize).build();
      try
      {
        response = _espressoClient.execute(getReq);
      } catch (IOException e)
      {
        throw new EspressoException("Error in getting schema by request:"
                + getKeyString(schemaTableName, keyParts), e);
      }
      ResponseStatus status = response.getResponseStatus();

      if (!status.isAffirmativeResponse())
      {
        if (status == ResponseStatus.NOT_FOUND)
        {
          // NOT_FOUND ends paging and keeps whatever earlier pages collected; on the first page it
          // means an empty result.
          break;
        }
        throw new EspressoException("Error in finding schema:" + getKeyString(schemaTableName, keyParts)
                + ", status" + response.getEspressoPollStatus() + ", message=" + response.getEspressoErrorMessage()
                + ", errorClass=" + response.getEspressoErrorClass(), status.getCode());
      }
      for (GetResponse.Part part : response.getParts())
      {
        try
        {
          // Each part's schema is parsed from its content location and body, then cached under its
          // own full key. Any failure here is rethrown as EspressoException naming the content
          // location.
          SchemaDescriptor descriptor = SchemaDescriptor.fromURI(part.getContentLocation().toString());
          EspressoSchema schema = SchemaUtil.createEspressoSchema(descriptor, part.getContent(), part.getLastModifiedDate().getTime());
          schemas.add(schema);

          // cache this subschema
          _schemaCache.put(getKeyString(schemaTableName, descriptor.getKeyParts()),
                  new CachedSchema(schema, System.currentTimeMillis() + _cacheLeaseTimeMillis));
        } catch (Exception e)
        {
          throw new EspressoException("Error in construct key:" + part.getContentLocation().toString());
        }
      }
      // Example with batch size 100 and 250 matching rows: requests start at 0, 100 and 200, and
      // the last returns 50 parts, so 50 < 100 ends the loop. With exactly 200 rows, a third
      // request is still sent, and it ends the loop either by NOT_FOUND or by returning fewer than
      // 100 parts.
      start += response.getPartCount();
    } while (response.getPartCount() >= _batchSize);  // get more to hit end of collection in case it is truncated
    return schemas;
  }

  @Override
  public List<DBSchema> getAllDBSchemas(String dbName) throws EspressoException
  {
    String[] keyParts = { dbName };
    // The all option always goes to the server; the parsed schemas are still cached one by one.
    List<EspressoSchema> schemas = get(SchemaConstants.DB_SCHEMA_TABLE_NAME, keyParts, GetOption.all);
    List<DBSchema> dbSchemas = new ArrayList<>(schemas.size());
    for (EspressoSchema schema : schemas)
    {
      dbSchemas.add((DBSchema) schema);
    }
    // Sorting with SchemaComparator makes the returned order independent of the order the server
    // sent.
    Collections.sort(dbSchemas, SchemaComparator.getInstance());
    return dbSchemas;
  }

  @Override
  public List<TableSchema> getAllTableSchemas(String dbName) throws EspressoException
  {
    String[] keyParts = { dbName };
    // One-part prefix: every version of every table schema in the database.
    List<EspressoSchema> schemas = get(SchemaConstants.TABLE_SCHEMA_TABLE_NAME, keyParts, GetOption.all);
    ArrayList<TableSchema> tableSchemas = new ArrayList<>(schemas.size());
    for (EspressoSchema schema : schemas)
    {
      tableSchemas.add((TableSchema) schema);
    }
    Collections.sort(tableSchemas, SchemaComparator.getInstance());
    return tableSchemas;
  }

  @Override
  public List<DocumentSchema> getAllDocumentSchemas(String dbName) throws EspressoException
  {
    String[] keyParts = { dbName };
    List<EspressoSchema> schemas =
        get(SchemaConstants.DOCUMENT_SCHEMA_TABLE_NAME, keyParts, GetOption.all);
    ArrayList<DocumentSchema> docSchemas = new ArrayList<>(schemas.size());
    for (EspressoSchema schema : schemas)
    {
      docSchemas.add((DocumentSchema) schema);
    }
    Collections.sort(docSchemas, SchemaComparator.getInstance());
    return docSchemas;
  }

  @Override
  public List<MetadataSchema> getAllMetadataSchemas(String schemaName)
      throws EspressoException
  {
    String[] keyParts = { schemaName };
    List<EspressoSchema> schemas = get(SchemaConstants.METADATA_SCHEMA_TABLE_NAME, keyParts, GetOption.all);
    ArrayList<MetadataSchema> metadataSchemas = new ArrayList<>(schemas.size());
    for (EspressoSchema schema : schemas)
    {
      metadataSchemas.add((MetadataSchema) schema);
    }
    Collections.sort(metadataSchemas, SchemaComparator.getInstance());
    return metadataSchemas;
  }


  @Override
  public List<TableSchema> getAllTableSchemas(String dbName, String schemaName) throws EspressoException
  {
    String[] keyParts = {dbName, schemaName};
    // Two-part prefix: every version of one named table schema.
    List<EspressoSchema> schemas = get(SchemaConstants.TABLE_SCHEMA_TABLE_NAME, keyParts, GetOption.all);
    ArrayList<TableSchema> tableSchemas = new ArrayList<>(schemas.size());
    for (EspressoSchema schema : schemas)
    {
      tableSchemas.add ((TableSchema) schema);
    }

    Collections.sort(tableSchemas, SchemaComparator.getInstance());
    return tableSchemas;
  }

  @Override
  public List<DocumentSchema> getAllDocumentSchemas(String dbName, String schemaName) throws EspressoException
  {
    String[] keyParts = {dbName, schemaName};
    // Two-part prefix: every version of one named document schema.
    List<EspressoSchema> schemas = get(SchemaConstants.DOCUMENT_SCHEMA_TABLE_NAME, keyParts,
                                       GetOption.all);
    ArrayList<DocumentSchema> documentSchemas = new ArrayList<>(schemas.size());
    for (EspressoSchema schema : schemas)
    {
      documentSchemas.add((DocumentSchema) schema);
    }

    Collections.sort(documentSchemas, SchemaComparator.getInstance());
    return documentSchemas;
  }

  @Override
  public void setIgnoreValidation(boolean ignoreValidation)
  {
    // Always throws; validation cannot be turned off for this store.
    throw new UnsupportedOperationException("Cannot ignore validation when uploading schema through router.");
  }

  @Override
  public MetadataSchema getLatestMetadataSchema(String name) throws EspressoException
  {
    String[] keyParts = { name };
    List<EspressoSchema> schemas = get(SchemaConstants.METADATA_SCHEMA_TABLE_NAME, keyParts, GetOption.latest);
    if (schemas.isEmpty())
    {
      throw new SchemaNotFoundException("Cannot find metadata schema for " + name + "/" + name);
    }
    return (MetadataSchema) schemas.get(0);
  }

  @Override
  public MetadataSchema getMetadataSchemaByVersion(String name, int version) throws EspressoException
  {
    String[] keyParts = {name, String.valueOf(version)};
    List<EspressoSchema> schemas = get(SchemaConstants.METADATA_SCHEMA_TABLE_NAME, keyParts, GetOption.exactMatch);
    if (schemas.isEmpty())
    {
      throw new SchemaNotFoundException("Cannot find Document schema for " + name + "/" + version);
    }
    return (MetadataSchema) schemas.get(0);
  }

  @Override
  public TableSchema getTableSchemaById(Integer id) throws EspressoException
  {
    // Id-based lookups always throw UnsupportedOperationException; only name and version keys are
    // served.
    throw new UnsupportedOperationException("getTableSchemaById is not supported by the HttpSchemaStore");
  }

  @Override
  public Integer getIdForTableSchema(String dbName, String tableName, int version) throws EspressoException
  {
    throw new UnsupportedOperationException("getIdForTableSchema is not supported by the HttpSchemaStore");
  }

  @Override
  public DBSchema getDBSchemaById(Integer id) throws EspressoException
  {
    throw new UnsupportedOperationException("getDBSchemaById is not supported by the HttpSchemaStore");
  }

  @Override
  public Integer getIdForDBSchema(String dbName, int version) throws EspressoException
  {
    throw new UnsupportedOperationException("getIdForDBSchema is not supported by the HttpSchemaStore");
  }

  /**
   * Write APIs
   */
  public DBSchema createDBSchema(DBSchema proposedDBSchema) throws EspressoException
  {
    // The read-only check runs before any request. The argument is returned as passed in, not a
    // copy reread from the server.
    checkWriteAllowed();
    createSchema(proposedDBSchema);
    return proposedDBSchema;
  }

  public DocumentSchema createDocumentSchema(DocumentSchema proposedDocumentSchema) throws EspressoException
  {
    checkWriteAllowed();
    createSchema(proposedDocumentSchema);
    return proposedDocumentSchema;
  }

  public TableSchema createTableSchema(TableSchema proposedTableSchema)
      throws EspressoException
  {
    checkWriteAllowed();
    createSchema(proposedTableSchema);
    return proposedTableSchema;
  }

  public MetadataSchema createMetadataSchema(MetadataSchema proposedMetadataSchema)
      throws EspressoException
  {
    checkWriteAllowed();
    createSchema(proposedMetadataSchema);
    return proposedMetadataSchema;
  }

  private void createSchema(EspressoSchema schema) throws EspressoException
  {
    // All schema writes go to the fixed "schemata" database.
    String dbName = "schemata";
    // The table comes from the descriptor type's path and the key from the descriptor, so the
    // descriptor fully decides where the schema is written.
    String tableName = schema.getDescriptor().getType().getPath();
    String[] keyParts = schema.getDescriptor().getKeyParts();

    // Invalidate the latest version in cache
    invalidateLatest(tableName, keyParts);
    // Before the put, invalidateLatest drops the cached latest entry so the next latest read
    // refetches. It needs a full key, so a descriptor without a version throws
    // IllegalArgumentException before any request.
    try
    {
      PutRequest.Builder putReqBuilder =
          PutRequest.builder(dbName, tableName, ContentType.APPLICATION_JSON,
                             schema.getValue(), keyParts);
      // The header is only set when a credential was supplied.
      if (_schemaOperationCredential != null) {
        putReqBuilder.setHeader("Authorization", "Basic " +
                                _schemaOperationCredential);
      }
      PutResponse response = _espressoClient.execute(putReqBuilder.build());

      if (response.getEspressoPollToken() != null) {
        // Polling happens before the status check, so a failed or timed-out poll throws even when
        // the put status was successful.
        pollUntilCompletion(dbName, tableName, keyParts, response.getEspressoPollToken(), POLL_TIMEOUT);
      }

      ResponseStatus responseStatus = response.getResponseStatus();
      // Only CREATED and OK count as success; any other status throws with its code.
      if (!responseStatus.equals(ResponseStatus.CREATED) && !responseStatus.equals(ResponseStatus.OK))
      {
        throw new EspressoException("Create Schema failed: responseStatus=" + responseStatus
            + "; errorMessage=" + response.getEspressoErrorMessage() + "; errorClass="
            + response.getEspressoErrorClass(), responseStatus.getCode());
      }
    }
    catch (IOException e)
    {
      throw new EspressoException("Caught exception while creating DB Schema "
          + schema.getDescriptor(), e);
    }
  }

  @Override
  public boolean deleteDBSchema(String databaseName, int version) throws EspressoException
  {
    // The read-only check runs before the key is built or the cache is touched.
    checkWriteAllowed();
    String[] keyParts = {databaseName, String.valueOf(version)};
    return deleteSchema(SchemaConstants.DB_SCHEMA_TABLE_NAME, keyParts);
  }

  @Override
  public boolean deleteDocumentSchema(String databaseName, String documentSchemaName, int version) throws EspressoException
  {
    checkWriteAllowed();
    String[] keyParts = {databaseName, documentSchemaName, String.valueOf(version)};
    return deleteSchema(SchemaConstants.DOCUMENT_SCHEMA_TABLE_NAME, keyParts);
  }

  @Override
  public boolean deleteTableSchema(String databaseName, String tableName, int version) throws EspressoException
  {
    checkWriteAllowed();
    String[] keyParts = {databaseName, tableName, String.valueOf(version)};
    return deleteSchema(SchemaConstants.TABLE_SCHEMA_TABLE_NAME, keyParts);
  }

  private void checkWriteAllowed()
  {
    if (_readOnly)
    {
      throw new IllegalStateException("Write is not allowed for read only store.");
    }
  }

  /**
   * Deletes one fully keyed schema. It returns true on NO_CONTENT, false on NOT_FOUND, and throws
   * otherwise.
   */
  private boolean deleteSchema(String tableName, String[] keyParts) throws EspressoException
  {
    // Unboxing turns this into a numeric comparison. For example, a DB schema key of one part is
    // rejected because two are expected.
    if (KEY_PART_SIZE_MAP.get(tableName) != keyParts.length)
    {
      throw new EspressoException("Key Part size mismatch. expected:"
          + KEY_PART_SIZE_MAP.get(tableName) + ", actual:" + keyParts.length);
    }
    // Both the exact entry and its latest entry are dropped before the request, so they are gone
    // even if the delete then fails.
    removeCachedSchema(tableName, keyParts);

    try
    {
      DeleteRequest.Builder delReqBuilder =
          DeleteRequest.builder("schemata", tableName, keyParts);
      if (_schemaOperationCredential != null) {
        delReqBuilder.setHeader("Authorization", "Basic " +
                                _schemaOperationCredential);
      }
      DeleteResponse delResponse =
          _espressoClient.execute(delReqBuilder.build());

      if (delResponse.getResponseStatus() == ResponseStatus.NO_CONTENT)
      {
        // Polling only happens on success. Its failure or timeout turns the result into an
        // exception instead of true.
        if (delResponse.getEspressoPollToken() != null) {
          pollUntilCompletion("schemata", tableName, keyParts, delResponse.getEspressoPollToken(), POLL_TIMEOUT);
        }
        return true;
      }
      else if (delResponse.getResponseStatus() == ResponseStatus.NOT_FOUND)
      {
        // The schema did not exist on the server.
        return false;
      }
      else
      {
        // Any other status throws, carrying the server's error message, error class and status
        // code.
        throw new EspressoException("Delete Schema failed: responseStatus="
            + delResponse.getResponseStatus() + "; errorMessage="
            + delResponse.getEspressoErrorMessage() + "; errorClass="
            + delResponse.getEspressoErrorClass(),
            delResponse.getResponseStatus().getCode());
      }
    }
    catch (IOException e)
    {
      throw new EspressoException("Error while Deleting Schema "
          + getKeyString(tableName, keyParts), e);
    }
  }


  @Override
  public boolean deleteMetadataSchema(String name, int version) throws EspressoException
  {
    checkWriteAllowed();
    String[] keyParts = {name, String.valueOf(version)};
    return deleteSchema(SchemaConstants.METADATA_SCHEMA_TABLE_NAME, keyParts);
  }

  /**
   * Has nothing to release; the client passed in is not closed here.
   */
  public void shutdownSynchronously() {}

  public boolean isValid()
  {
    // Always true.
    return true;
  }

  /**
   * Repeats a GET on the affected key with the poll token until the server reports a status other
   * than PENDING. FAILED throws, any other final status returns normally, and the deadline throws
   * a timeout error.
   */
  private void pollUntilCompletion(String dbName, String tableName, String[] keyParts, String token, long timeoutMillis)
      throws EspressoException
  {
    long startTime = System.currentTimeMillis();
    // Elapsed time is checked before each attempt. An attempt started just before the deadline
    // still completes, and no attempt starts after it.
    while (System.currentTimeMillis() - startTime < timeoutMillis)
    {
      GetRequest.Builder getReq = GetRequest.builder(dbName, tableName, keyParts);
      // The token ties the GET to the pending write or delete.
      getReq.setHeader("X-ESPRESSO-Poll-Token", token);

      try
      {
        GetResponse response = _espressoClient.execute(getReq.build());
        String pollStatus = response.getEspressoPollStatus();
        // A missing poll status and PENDING both lead to another round.
        if (pollStatus != null
                && Constants.PollStatus.valueOf(pollStatus) != Constants.PollStatus.PENDING)
        {
          if (Constants.PollStatus.valueOf(pollStatus) == Constants.PollStatus.FAILED)
          {
            throw new EspressoException("Schema operation failed for " + tableName + "/" + Arrays.asList(keyParts));
          }
          return;
        }
      }
      catch (IOException e)
      {
        // Transport errors are logged and the loop retries until the deadline.
        LOG.warn("Caught exception while polling token for " + tableName + "/" + Arrays.asList(keyParts));
      }
    }
    throw new EspressoException("Schema operation for " + tableName + "/" + Arrays.asList(keyParts)
        + " did not complete in " + timeoutMillis + " ms");
  }

  private void validate(String tableName, int numKeyParts, GetOption getOption)
      throws EspressoException
  {
    // Example for the table schema table (full length 3): exactMatch needs 3 parts, latest needs
    // 2, and all accepts any count.
    int maxKeyParts = KEY_PART_SIZE_MAP.get(tableName);
    if (getOption.equals(GetOption.exactMatch) && (maxKeyParts != numKeyParts))
      throw new EspressoException("ExactMatch Key size part size mismatch,  expected="
          + maxKeyParts + ", actual=" + numKeyParts);
    if (getOption.equals(GetOption.latest) && (maxKeyParts != numKeyParts + 1))
      throw new EspressoException("GetLatest Key size part size mismatch,  expected="
          + (maxKeyParts - 1) + ", actual=" + numKeyParts);
  }

  private enum GetOption
  {
    /**
     * Lookup modes: exactMatch uses a full key, latest uses the key minus its version, all uses
     * any prefix.
     */
    exactMatch, latest, all
  };

  /**
   * Holds a cached schema with its absolute expiration time in epoch milliseconds; both fields are
   * final, so an entry is replaced, never updated.
   */
  private static class CachedSchema
  {
    public final EspressoSchema _schema;
    public final long _expirationTimestamp;

    public CachedSchema(EspressoSchema schema, long expirationTimestamp)
    {
      _schema = schema;
      _expirationTimestamp = expirationTimestamp;
    }
  }

  /**
   * Builds the cache key. For example, table "T" with parts {"db", "7"} gives "/schemata/T/db/7".
   */
  private static String getKeyString(String tableName, String[] keyParts)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("/").append("schemata").append("/").append(tableName);
    for (String keyPart : keyParts)
    {
      sb.append("/").append(keyPart);
    }
    return sb.toString();
  }

  /**
   * Removes the cached latest entry, which get() stores under the full key minus its last part.
   * Partial keys are rejected with IllegalArgumentException.
   */
  private void invalidateLatest(String tableName, String[] keyParts)
  {
    if (keyParts.length != KEY_PART_SIZE_MAP.get(tableName))
    {
      throw new IllegalArgumentException(
          "Cannot invalidate the latest entry for partial key, tableName=" + tableName + ", size="
              + keyParts.length);
    }

    // Drops the version. For example, {"db", "tbl", "3"} becomes {"db", "tbl"}, and the entry
    // under "/schemata/<table>/db/tbl" is removed.
    String[] latestKeyParts = new String[keyParts.length - 1];
    System.arraycopy(keyParts, 0, latestKeyParts, 0, keyParts.length - 1);
    _schemaCache.remove(getKeyString(tableName, latestKeyParts));
  }

  private void removeCachedSchema(String tableName, String[] keyParts)
  {
    // Only a full key has a shortened latest entry above it to invalidate. For shorter keys, only
    // the entry under the key itself is removed.
    if (keyParts.length == KEY_PART_SIZE_MAP.get(tableName))
    {
      invalidateLatest(tableName, keyParts);
    }
    _schemaCache.remove(getKeyString(tableName, keyParts));
  }
}
