/*
 * Serves schema lookups for databases, tables and documents through three tiers: an in-memory
 * SchemaCache, an optional on-disk SchemaCache, then the EspressoSchemaRegistry. A miss in one
 * tier falls through to the next. A hit lower down is written back with notifySchema into the
 * tiers above it, so the next lookup for the same key is answered from memory. Creates go to the
 * registry first, and the schema it returns is then pushed into both caches; deletes, updates, id
 * lookups, listener handling and lifecycle calls are forwarded to the registry unchanged. As a
 * LocalIndexedReadWriteStore, its get follows the same tiered path for StoreRequests, while the
 * multi, head, query and batch operations answer without reading any tier.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.EspressoSchemaType;
import com.linkedin.espresso.schema.impl.SchemaChangeListener;
import com.linkedin.espresso.schema.impl.SchemaChangeNotifier;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;
import com.linkedin.espresso.store.LocalIndexedReadWriteStore;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.StoreRequest;
import com.linkedin.espresso.store.StoreResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SchemaManager implements EspressoSchemaRegistry,
                                      SchemaChangeNotifier,
                                      LocalIndexedReadWriteStore
                                      {
  /**
   * Fastest tier, consulted first by every cached lookup and refilled after any lower-tier hit;
   * the constructor rejects null, so it is always present.
   */
  private final SchemaCache _inMemCache;
  /**
   * Optional second tier; when it is null, lookups go from memory straight to the registry and
   * only the in-memory cache is refilled, which is why every use is guarded by a null check.
   */
  private final SchemaCache _onDiskCache;
  /**
   * Source of truth behind both caches; it also receives every write, delete, listener and
   * lifecycle call.
   */
  private final EspressoSchemaRegistry _schemaRegistry;
 
  /**
   * constructor - delegates most of the work to SchemaRegistry
   */
  public SchemaManager(SchemaCache inMemCache,
                       SchemaCache onDiskCache, 
                       EspressoSchemaRegistry schemaRegistry) throws EspressoException 
  {
    _schemaRegistry = schemaRegistry;
    // Only the in-memory cache is validated, and a null one fails with an unchecked
    // IllegalArgumentException rather than an EspressoException.
    if (inMemCache == null)
    {
      throw new IllegalArgumentException("InMemCache cannot be null");
    }
    _inMemCache = inMemCache;
    _onDiskCache = onDiskCache;
  }


  @Override
  public DBSchema getDBSchema(String dbName) throws EspressoException
  {   //watch read/write concurrency in SchemaCache impls
    DBSchema dbSchema = null;
    // Any exception from the in-memory cache is swallowed and treated as a miss. In the other
    // typed lookups below, cache exceptions propagate to the caller instead.
    try
    {
      dbSchema = _inMemCache.getDBSchema(dbName);
    }
    catch (Exception e)
    {
      /* empty */
    }

    if (null == dbSchema)
    {
      // The on-disk lookup is also treated as a miss if it fails; only an EspressoException from
      // the registry call below reaches the caller.
      try
      {
        dbSchema = null == _onDiskCache ? null : _onDiskCache.getDBSchema(dbName);
      }
      catch (Exception e)
      {
        /* empty */
      }

      // A disk hit is copied into memory only, since it is already on disk.
      if (null != dbSchema)
      {
        _inMemCache.notifySchema((EspressoSchema) dbSchema);
      }
      else
      {
        // Both caches missed, so ask the registry and fill both tiers on a hit. For example, the
        // first call for a database with empty caches reads the registry and notifies both caches,
        // and a second call returns right after the in-memory lookup. A null from the registry is
        // returned as null, and nothing is cached.
        dbSchema = _schemaRegistry.getDBSchema(dbName);
        if (null != dbSchema)
        {
          _inMemCache.notifySchema((EspressoSchema) dbSchema);
          if(null != _onDiskCache) _onDiskCache.notifySchema((EspressoSchema) dbSchema);
        }
      }
    }

    return dbSchema;
  }

  @Override
  public boolean documentSchemaExists(String dbName,
                                      String documentSchemaName,
                                      int version)
  {    
    // An in-memory hit answers at once; a miss continues through disk and registry, and any schema
    // found there is cached so that later checks stop here.
    if(_inMemCache.documentSchemaExists(dbName, documentSchemaName, version) == true)
    {
      return true;
    }
    
    //look in local cache
    try
    {
      if(null != _onDiskCache)
      {
        DocumentSchema docSchema = _onDiskCache.getDocumentSchemaByVersion(dbName, documentSchemaName, version);
        if(null != docSchema)
        {
          _inMemCache.notifySchema((EspressoSchema) docSchema);
          return true;
        }
      }

      //try _schemaRegistry now
      DocumentSchema docSchema = _schemaRegistry.getDocumentSchemaByVersion(dbName,
                                                                            documentSchemaName,
                                                                            version);
      if (docSchema == null)
      {
        return false;
      }
      _inMemCache.notifySchema((EspressoSchema) docSchema);
      if(null != _onDiskCache)_onDiskCache.notifySchema((EspressoSchema) docSchema);
      return true;
    }
    catch(EspressoException e)
    {
      // Any EspressoException from the disk cache or the registry is reported as false, so false
      // means either absent or not obtainable.
      return false;
    }                                         
                                                                                         
  }

  @Override
  public DocumentSchema getDocumentSchemaByVersion(String dbName,
                                                   String documentSchemaName,
                                                   int version) throws
                                                    EspressoException {
    // A version of -1 asks for the latest version and takes the latest-schema path instead of an
    // exact version match.
    if(version == -1)
    {
      return getLatestDocumentSchema(dbName, documentSchemaName);
    }
    //TODO: if actual schema version is needed, see if we can parse from raw schema
    DocumentSchema docSchema =
    _inMemCache.getDocumentSchemaByVersion(dbName,
                                           documentSchemaName,
                                           version);
    // Same tiered fallback as getDBSchema, but exceptions from either cache propagate instead of
    // counting as misses.
    if (null == docSchema) {
      docSchema = _onDiskCache == null ? null : _onDiskCache.getDocumentSchemaByVersion(dbName, documentSchemaName,version);

      if (null != docSchema) {
        _inMemCache.notifySchema((EspressoSchema) docSchema);
      }
      else {
        // A registry hit is pushed into both tiers, so the same database, name and version
        // resolves from memory next time.
        docSchema = _schemaRegistry.getDocumentSchemaByVersion(dbName,
                                                               documentSchemaName,
                                                               version);

        if (null != docSchema) {
          _inMemCache.notifySchema((EspressoSchema) docSchema);
          if (null != _onDiskCache) _onDiskCache.notifySchema((EspressoSchema) docSchema);          }
      }
    }
    return docSchema;
  }

  @Override
  public DocumentSchema getLatestDocumentSchema(String dbName,
                                                String documentSchemaName) throws
      EspressoException
  {

    // Latest-version lookup through memory, then disk, then registry; each tier decides for itself
    // which version is the latest.
    DocumentSchema docSchema =
    _inMemCache.getLatestDocumentSchema(dbName, documentSchemaName);
    if (null == docSchema)
    {
      docSchema = _onDiskCache == null ? null : _onDiskCache.getLatestDocumentSchema(dbName, documentSchemaName);

      if (null != docSchema) {
        _inMemCache.notifySchema((EspressoSchema) docSchema);
      }
      else {
        docSchema = _schemaRegistry.getLatestDocumentSchema(dbName, documentSchemaName);

        if (null != docSchema) {
          _inMemCache.notifySchema((EspressoSchema) docSchema);
          if (null != _onDiskCache) _onDiskCache.notifySchema((EspressoSchema) docSchema);
        }
      }
    }
    return docSchema;
  }

  @Override
  public TableSchema getTableSchema(String dbName, String tableName) throws EspressoException
  {
    // Tiered lookup keyed by database and table name only, with no version.
    TableSchema tableSchema =
    _inMemCache.getTableSchema(dbName,
                               tableName);
    if (null == tableSchema) {
      tableSchema = _onDiskCache == null ? null : _onDiskCache.getTableSchema(dbName, tableName);

      if (null != tableSchema) {
        _inMemCache.notifySchema((EspressoSchema) tableSchema);
      }
      else {
        tableSchema = _schemaRegistry.getTableSchema(dbName, tableName);

        if (null != tableSchema) {
          _inMemCache.notifySchema((EspressoSchema) tableSchema);
          if (null != _onDiskCache) _onDiskCache.notifySchema((EspressoSchema) tableSchema);
        }
      }
    }
      return tableSchema;
  }

  @Override
  public List<TableSchema> getAllTableSchemas(String dbName) throws EspressoException
  {
    // Bypasses both caches and reads the registry on every call; the result is not cached.
    return _schemaRegistry.getAllTableSchemas(dbName);
  }

  @Override
  public List<DocumentSchema> getAllDocumentSchemas(String dbName) throws
      EspressoException {
    // Disk is skipped here. Only a null from memory falls back to the registry, so an empty list
    // from memory is returned as it is. The registry's list is not written into either cache.
    List<DocumentSchema> documents = _inMemCache.getAllDocumentSchemas(dbName);
    if (documents == null)
    {
      documents = _schemaRegistry.getAllDocumentSchemas(dbName);
    }
    return documents;
  }


/**
   * We need to propagate this to watch flows and broadcast to other node local caches?
   */
  @Override
  public DBSchemaImpl createDBSchema(DBSchemaImpl proposedDBSchema) throws
      EspressoException
  {

  // The registry creates and returns the stored schema. Only that returned object, not the
  // proposal, is cached, and only when it is non-null; if the registry throws, the caches are left
  // untouched.
  DBSchemaImpl dbSchema = _schemaRegistry.createDBSchema(proposedDBSchema);
  if( null != dbSchema)
  {
    _inMemCache.notifySchema(dbSchema);
    if(null != _onDiskCache)_onDiskCache.notifySchema(dbSchema);
  }
    return dbSchema;
  }
  @Override
  public DocumentSchemaImpl createDocumentSchema(DocumentSchemaImpl proposedDocumentSchema) throws
      EspressoException
  {
    // Same create-then-cache order as createDBSchema, so the caches only ever receive a schema the
    // registry has returned.
    DocumentSchemaImpl docSchema = _schemaRegistry.createDocumentSchema(proposedDocumentSchema);
    if( null != docSchema)
    {
      _inMemCache.notifySchema(docSchema);
      if(null != _onDiskCache)_onDiskCache.notifySchema(docSchema);
    }

    return docSchema;
  }
  @Override
  public TableSchemaImpl createTableSchema(TableSchemaImpl proposedTableSchema) throws
      EspressoException
  {

   // Mirrors the other create methods for table schemas.
   TableSchemaImpl tableSchema = _schemaRegistry.createTableSchema(proposedTableSchema);
   if( null != tableSchema)
   {
     _inMemCache.notifySchema(tableSchema);
     if(null != _onDiskCache)_onDiskCache.notifySchema(tableSchema);
   }
   return tableSchema;
  }

  @Override
  public List<StoreResponse> delete(final StoreRequest request, RequestProcessingStats stats)
  {
    // Store-level writes (delete here, create and update below) go straight to the registry;
    // neither cache is touched.
    return _schemaRegistry.delete(request, stats);
  }

  public List<StoreResponse> get(final StoreRequest request, RequestProcessingStats stats)
  {
    // Unranged read: forwards start 0 and count -1 to the ranged get.
    return get(request, 0, -1, stats);
  }

 
  @Override
  public List<StoreResponse> get(StoreRequest request, int start, int count, RequestProcessingStats stats)
  {
    EspressoSchemaType resourceType = null;
    PartitionAwareResourceKey key = request.getKey();
    
    // The key's table name selects the schema type used later to rebuild schema objects from
    // cached resources: "db", "table" or "document". Any other name, such as "index", returns a
    // single ERROR response without consulting any tier.
    if(key.getTableName().equals("db"))
    {
      resourceType = EspressoSchemaType.DBSchema;
    }
    else
    if(key.getTableName().equals("table"))
    {
      resourceType = EspressoSchemaType.TableSchema;
    }
    else
    if(key.getTableName().equals("document"))
    {
      resourceType = EspressoSchemaType.DocumentSchema;
    }
    else
    {
      // only DB/table/document schemas are supported

      List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
      responses.add(new StoreResponse(OperationResult.ERROR));
      return responses;
    }
    
    List<StoreResponse> dbSchemaResources = null;
    //try getting from in mem cache first
    dbSchemaResources = _inMemCache.get(request, start, count, stats);
    // A tier's answer counts as a hit only if the list is non-empty and its first response is
    // SUCCESS; later responses are not inspected.
    if(dbSchemaResources != null &&
       dbSchemaResources.size() > 0 &&
       dbSchemaResources.get(0).getOperationResult() == OperationResult.SUCCESS)
    {
     return dbSchemaResources;
    }
    
    boolean success = false;
    //check on disk cache
    dbSchemaResources = null == _onDiskCache ? null : _onDiskCache.get(request, start, count, stats);
    if (null != dbSchemaResources && dbSchemaResources.size() > 0 &&
        dbSchemaResources.get(0).getOperationResult() == OperationResult.SUCCESS) {
      success = true;
    }
    try {
      if (success && dbSchemaResources.size() > 0) {

        //cache them in memory for next time
        for (StoreResponse response : dbSchemaResources) {
          Resource schemaResource = response.getResource();
          switch (resourceType) {
            case DBSchema:
              DBSchemaImpl dbSchema = DBSchemaImpl.fromResource(schemaResource);
              _inMemCache.notifySchema(dbSchema);
              break;
            case TableSchema:
              TableSchemaImpl tableSchema = TableSchemaImpl.fromResource(
                  schemaResource);
              _inMemCache.notifySchema(tableSchema);
              break;
            case DocumentSchema:
              DocumentSchemaImpl docSchema =
                  DocumentSchemaImpl.fromResource(schemaResource);
              _inMemCache.notifySchema(docSchema);
              break;
          }
        }
        return dbSchemaResources;
      }

      //miss in local on disk and cache. try to schemas from _schemaRegistry
      dbSchemaResources = _schemaRegistry.get(request, start, count, stats);
      success = false;
      if (dbSchemaResources != null &&
          dbSchemaResources.size() > 0 &&
          dbSchemaResources.get(0).getOperationResult() ==
          OperationResult.SUCCESS) {
        success = true;
      }

      //cache them in memory and on disk for next time
      if (success && dbSchemaResources.size() > 0) {
        // Registry results are written to both tiers, as in the typed lookups.
        for (StoreResponse response : dbSchemaResources) {
          Resource schemaResource = response.getResource();
          switch (resourceType) {
            case DBSchema:
              DBSchemaImpl dbSchema = DBSchemaImpl.fromResource(schemaResource);
              _inMemCache.notifySchema(dbSchema);
              if(null != _onDiskCache)_onDiskCache.notifySchema(dbSchema);
              break;
            case TableSchema:
              TableSchemaImpl tableSchema = TableSchemaImpl.fromResource(
                  schemaResource);
              _inMemCache.notifySchema(tableSchema);
              if(null != _onDiskCache)_onDiskCache.notifySchema(tableSchema);
              break;
            case DocumentSchema:
              DocumentSchemaImpl docSchema = DocumentSchemaImpl.fromResource(
                  schemaResource);
              _inMemCache.notifySchema(docSchema);
              if(null != _onDiskCache)_onDiskCache.notifySchema(docSchema);
              break;
          }
        }
      }
    } catch (EspressoSchemaParseException e) {
      //dbSchemaResources contains response with wrong schema since re-caching failed
      //return appropriate response
      dbSchemaResources.clear();
      // The whole result becomes one SCHEMA_BAD response, whichever tier produced it; schemas
      // parsed before the failing one stay in the caches.
      dbSchemaResources.add(new StoreResponse(OperationResult.SCHEMA_BAD));
    }
    return dbSchemaResources;


  }

  @Override
  public StoreResponse create(final StoreRequest request, int schemaVersion, RequestProcessingStats stats)
  {
    // Creation with the caller's schema version is handled by the registry alone; the caches are
    // not updated.
    return _schemaRegistry.create(request, schemaVersion, stats);
  }

  @Override
  public StoreResponse update(final StoreRequest request, RequestProcessingStats stats)
  {
    return _schemaRegistry.update(request, stats);
  }

  @Override
  public void registerListener(SchemaChangeListener listener) {
    // The SchemaChangeNotifier role is filled by the registry: listeners are registered and
    // bootstrapped there, not in the caches.
    _schemaRegistry.registerListener(listener);
  }

  @Override
  public boolean bootstrapAllListeners() {
    return _schemaRegistry.bootstrapAllListeners();
  }


  @Override
  public void start() throws Exception {
    // Starting starts only the registry; the caches get no lifecycle call here.
    _schemaRegistry.start();
  }
  

  /**
   * The multi-key, head and multi-write operations below are not served: each returns a
   * one-element list holding an UNSUPPORTED response.
   */
  public List<StoreResponse> multiget(final List<StoreRequest> reqs,
      List<Condition> conds,
      RequestProcessingStats stats) {
    
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return responses;

  }
  
  /**
   * Query reads return an UNSUPPORTED response wrapped in SearchResults, with 0 as the second
   * argument.
   */
  public SearchResults<StoreResponse> getByQuery(StoreRequest partialRequest,
      long minValidScn,
      long pollTimeoutMillis,
      RequestProcessingStats stats) {
       List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
       responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
       return new SearchResults<StoreResponse>(responses, 0);
    
  }

  public List<StoreResponse> head(StoreRequest request, RequestProcessingStats stats) {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return responses;
  }
  public List<StoreResponse> head(StoreRequest request,
      int start,
      int count,
      RequestProcessingStats stats) {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return responses;
  }

  public List<StoreResponse> multihead(List<StoreRequest> requests,
                            List<Condition> conditions,
                            RequestProcessingStats stats) {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return responses;
  }

  public List<StoreResponse> multicreate(List<StoreRequest> requests, RequestProcessingStats stats) {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return responses;
  }

  public List<StoreResponse> multiupdate(List<StoreRequest> requests, RequestProcessingStats stats) {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return responses;
  }
  
  public List<StoreResponse> multidelete(List<StoreRequest> requests,
                              List<Condition> conds,
                              RequestProcessingStats stats) {
    List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return responses;
  }

  /**
   * Batch put does nothing and reports 0.
   */
  public long batchput(StoreRequest request, RequestProcessingStats stats)
  {
    return 0;
  }

  @Override
  public void shutdownSynchronously() {
    // Shutdown is forwarded to the registry only.
    _schemaRegistry.shutdownSynchronously();
  }

  /**
   * Returns null rather than a SearchResults.
   */
  public SearchResults<StoreResponse>
  getByQueryOverPartitions(StoreRequest storeRequest,
                           Set<Integer> masteredPartitions,
                           long minValidScn,
                           long pollTimeoutMs,
                           RequestProcessingStats stats) {
    return null;
  }


  @Override
  public boolean bootstrapListener(SchemaChangeListener listener) {
    return _schemaRegistry.bootstrapListener(listener);
  }


  @Override
  public boolean deleteDBSchema(String databaseName, int version) throws
      EspressoException {
   // Schema deletes are handled by the registry; entries already held in the in-memory or on-disk
   // cache are not evicted here.
   return _schemaRegistry.deleteDBSchema(databaseName, version);
  }

  @Override
  public boolean deleteDocumentSchema(String databaseName, String documentSchemaName, int version) throws
      EspressoException {
    return _schemaRegistry.deleteDocumentSchema(databaseName, documentSchemaName, version);
  }

  @Override
  public boolean deleteTableSchema(String databaseName, String tableName, int version) throws
      EspressoException {
    return _schemaRegistry.deleteTableSchema(databaseName, tableName, version);
  }
  
  /**
   * No watermark is kept for schemas, so null is returned.
   */
  public EspressoSCN getStorageEngineWatermark(String dbName,
                                               int partition,
                                               RequestProcessingStats stats)
  {
    return null;
  }
  
  public void setGeneration(int generation, String dbName, int partition, RequestProcessingStats stats)
  {
    //NOOP
  }

  @Override public TableSchema getTableSchemaById(Integer id)
      throws EspressoException {
    // Id lookups and id assignments for table and database schemas are answered by the registry
    // without consulting either cache.
    return _schemaRegistry.getTableSchemaById(id);
  }

  @Override public Integer getIdForTableSchema(String database, String table,
      int version) throws EspressoException {
    return _schemaRegistry.getIdForTableSchema(database, table, version);
  }

  @Override public DBSchema getDBSchemaById(Integer id)
      throws EspressoException {
    return _schemaRegistry.getDBSchemaById(id);
  }

  @Override public Integer getIdForDBSchema(String database, int version)
      throws EspressoException {
    return _schemaRegistry.getIdForDBSchema(database, version);
  }

  @Override
  public boolean isValid() {
    // Validity is that of the registry alone.
    return _schemaRegistry.isValid();
  }


  
}
