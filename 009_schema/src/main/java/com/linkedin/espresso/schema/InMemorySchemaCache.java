/*
 * Keeps schemas in a concurrent map keyed by resource-key strings. The map is filled and pruned by
 * notifySchema and notifyDeleteSchema, which the registry can call once the constructor has
 * registered this cache as a listener on a non-null registry. Each notified schema is stored under
 * its own key and under a collection key that drops the last key part; that collection entry keeps
 * the highest version seen, so name-only lookups return the latest. Read methods rebuild key
 * strings with a leading slash and return null when an entry is absent or of the wrong type. Id
 * mapping, listing and most store operations are not served from the map.
 */
package com.linkedin.espresso.schema;

import com.google.common.base.Joiner;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.StoreRequest;
import com.linkedin.espresso.store.StoreResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class InMemorySchemaCache implements SchemaCache
{
  public static final Logger LOG = Logger.getLogger(InMemorySchemaCache.class);

  /**
   * Holds exact entries and collection entries in one map, so the same schema object can sit under
   * two keys.
   */
  private final ConcurrentHashMap<String, EspressoSchema> _schemaCache = new ConcurrentHashMap<String, EspressoSchema>();
  public InMemorySchemaCache(final EspressoSchemaRegistry schemaRegistry)
  {
    // With a null registry nothing is registered, so the cache stays empty unless notifySchema is
    // called directly.
    if(schemaRegistry != null) {
      schemaRegistry.registerListener(this);
    }
  }

  @Override
  public void notifySchema(final EspressoSchema schema)
  {
    // First, we cache the exact schema
    PartitionAwareResourceKey resourceKey = schema.getPartitionAwareResourceKey();
    // The exact entry is overwritten unconditionally, so notifying the same version again replaces
    // its stored object even when the collection entry is left alone.
    _schemaCache.put(resourceKey.toString(), schema);

    // Next, we cache the "collections" key for each bucket.  Only insert as winner the highest available.
    PartitionAwareResourceKey collectionResourceKey = new PartitionAwareResourceKey(resourceKey.getDbName(),
                                                                            resourceKey.getTableName(),
                                                                            Arrays.copyOf(resourceKey.getKeyParts(),
                                                                                          resourceKey.getKeyParts().length - 1),
                                                                            resourceKey.getKeyParts().length,
                                                                            0);

    // We only want to insert this exact schema if its the highest
    // so get the existing schema if any
    EspressoSchema currentSchemaInCollection = _schemaCache.get(collectionResourceKey.toString());
    // Worked example: notifying version 3 with key parts {mydb, Profile, 3} stores it under the
    // exact key and under the collection key for {mydb, Profile}. A collection entry at version 2
    // is replaced, while one at version 3 or higher is kept, because the comparison is strict.
    if (currentSchemaInCollection == null || (currentSchemaInCollection.getVersion() < schema.getVersion()))
    {
      _schemaCache.put(collectionResourceKey.toString(), schema);
    }
  }

  @Override
  public DBSchema getDBSchema(final String dbName)
  {
    // Reads the entry at /schemata/db/<dbName>; a hit depends on this string matching the toString
    // of a key stored by notifySchema.
    final EspressoSchema schema =
        _schemaCache.get(Joiner.on("/").join("", "schemata", "db", dbName));
    if (schema instanceof DBSchemaImpl)
    {
      return (DBSchemaImpl) schema;
    }
    return null;
  }

  @Override
  public boolean documentSchemaExists(String dbName, String documentSchemaName, int version)
  {
    // The version is joined in as text, so -1 is looked up literally here, unlike in
    // getDocumentSchemaByVersion.
    EspressoSchema schema =
        _schemaCache.get(Joiner.on("/").join("", "schemata", "document", dbName, documentSchemaName, version));
    return (schema instanceof DocumentSchemaImpl);
  }

  @Override
  public DocumentSchema getDocumentSchemaByVersion(final String dbName, final String documentSchemaName, final int version)
  {
    if (version == -1)
    {
      return getLatestDocumentSchema(dbName, documentSchemaName);
    }

    final EspressoSchema schema =
        _schemaCache.get(Joiner.on("/").join("", "schemata", "document", dbName, documentSchemaName, version));
    // The instanceof check filters out both a miss (null) and an entry of another schema type.
    if (schema instanceof DocumentSchemaImpl)
    {
      return (DocumentSchemaImpl) schema;
    }
    return null;
  }

  @Override
  public DocumentSchema getLatestDocumentSchema(String dbName, String documentSchemaName)
  {
    // Reads the collection entry for {dbName, documentSchemaName}, which notifySchema keeps at the
    // highest version seen.
    final EspressoSchema schema = _schemaCache.get(Joiner.on("/").join("", "schemata", "document", dbName, documentSchemaName));
    if (schema instanceof DocumentSchema)
    {
      return (DocumentSchema)schema;
    }
    return null;
  }

  @Override
  public TableSchema getTableSchema(final String dbName, final String tableName)
  {
    // Looks up by db and table names only, with no version part.
    final EspressoSchema schema =
        _schemaCache.get(Joiner.on("/").join("", "schemata", "table", dbName, tableName));
    if (schema instanceof TableSchema)
    {
      return (TableSchema) schema;
    }
    return null;
  }

  @Override
  public List<StoreResponse> get(StoreRequest request,
      int start, int count, RequestProcessingStats stats) {
    // Only the request key matters; start, count and stats are ignored. A miss returns null rather
    // than an empty list, so callers must check for null before indexing.
    final EspressoSchema schema = _schemaCache.get(request.getKey().toString());
    if (schema != null) {
      final List<StoreResponse> resourceList = new ArrayList<StoreResponse>(1);
      // The response carries the schema itself as its resource and echoes the request key.
      resourceList.add(new StoreResponse(schema, OperationResult.SUCCESS, -1L, request.getKey()));
      return resourceList;
    }
    return null;
  }
  public List<StoreResponse> get(StoreRequest request,
      RequestProcessingStats stats) {
    return null;
  }

  /**
     * not yet supported
     */
  public List<StoreResponse> multiget(List<StoreRequest> request, List<Condition> conditions, RequestProcessingStats stats)
  {
    final List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return responses;
  }

  public SearchResults<StoreResponse> getByQuery(StoreRequest partialRequest,
      long seq, long timeout, RequestProcessingStats stats) {
    final List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    // Answers with one UNSUPPORTED response carrying the request key instead of throwing, as head
    // and multihead also do.
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED, partialRequest.getKey()));
    return new SearchResults<StoreResponse>(responses, 0);
  }
  public List<StoreResponse> head(StoreRequest request,RequestProcessingStats stats)  {
    final List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED, request.getKey()));
    return responses;
  }
  public List<StoreResponse> head(StoreRequest request,
      int start, int count, RequestProcessingStats stats)  {
    final List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED, request.getKey()));
    return responses;
  }
  public List<StoreResponse> multihead(List<StoreRequest> requests, List<Condition> conditions, RequestProcessingStats stats)  {
    final List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
    responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return responses;
  }

  public SearchResults<StoreResponse> getByQueryOverPartitions(
      StoreRequest storeRequest, Set<Integer> masteredPartitions, long seq,
      long timeout, RequestProcessingStats stats) {
    return null;
  }

  @Override
  public List<TableSchema> getAllTableSchemas(String dbName)
      throws EspressoException {
    return null;
  }

  @Override
  public List<DocumentSchema> getAllDocumentSchemas(String dbName)
      throws EspressoException {
    return null;
  }

  @Override
  public void notifyDeleteSchema(EspressoSchema schema) {
    // First, we remove the exact schema
    PartitionAwareResourceKey resourceKey = schema.getPartitionAwareResourceKey();
    _schemaCache.remove(resourceKey.toString());

    // Next, we check the "collections" key for each bucket.  Only remove it if this resource key had the version
    PartitionAwareResourceKey collectionResourceKey = new PartitionAwareResourceKey(resourceKey.getDbName(),
                                                                                    resourceKey.getTableName(),
                                                                                    Arrays.copyOf(resourceKey.getKeyParts(),
                                                                                    resourceKey.getKeyParts().length - 1),
                                                                                    resourceKey.getKeyParts().length,
                                                                                    0);

    // We only want to remove this exact schema if it is the winner in the collection
    EspressoSchema currentSchemaInCollection = _schemaCache.get(collectionResourceKey.toString());
    if (currentSchemaInCollection != null)
    {
      // The collection entry is dropped only when it equals the deleted schema. No lower version
      // is moved into its place, so latest-version lookups for that name return null until
      // notifySchema runs again for that collection.
      if (currentSchemaInCollection.equals(schema))
      {
        _schemaCache.remove(collectionResourceKey.toString());
      }
    }
  }

  public EspressoSCN getStorageEngineWatermark(String dbName, int partition,
      RequestProcessingStats stats) {
    return null;
  }

  public void setGeneration(int generation, String dbName, int partition,
      RequestProcessingStats stats) {
  }

  public void print()
  {
    // Logs the entry count and every map key, which includes both exact and collection keys.
    LOG.info("START in_mem_cache");
    LOG.info("in_mem_cache: numOfEntry="+_schemaCache.size()+ " contains keys:");
    for(Map.Entry<String, EspressoSchema> entry: _schemaCache.entrySet())
    {
      LOG.info(entry.getKey());
    }
    LOG.info("END in_mem_cache");

  }

  public HashSet<String> getKeys(String prefix) {
    // A trailing slash is added so the prefix matches whole key segments, e.g. /schemata/table
    // becomes /schemata/table/ and will not match /schemata/tables/x.
    if(!prefix.endsWith("/"))
    {
      prefix += "/";
    }
    HashSet<String> keySet = new HashSet<String>();
    for(Map.Entry<String, EspressoSchema> entry: _schemaCache.entrySet())
    {
      EspressoSchema schema = entry.getValue();
      // Matching uses each stored schema's own key, not the map key. Collection entries therefore
      // report their schema's exact key, the set removes the duplicate, and only exact keys are
      // returned.
      String key = schema.getPartitionAwareResourceKey().toString();
      if(key.startsWith(prefix))
      {
        keySet.add(key);
      }
    }
    return keySet;
  }

  public EspressoSchema getValue(String key) {
    // Raw lookup by any map key, exact or collection, with no type filtering.
    return _schemaCache.get(key);
  }

  // id <--> schema mapping is not needed for the in memory cache
  @Override
  public TableSchema getTableSchemaById(Integer id) throws EspressoException
  {
    return null;
  }

  @Override
  public Integer getIdForTableSchema(String dbName, String tableName, int version) throws EspressoException
  {
    return null;
  }

  @Override
  public DBSchema getDBSchemaById(Integer id) throws EspressoException
  {
    return null;
  }

  @Override
  public Integer getIdForDBSchema(String dbName, int version) throws EspressoException
  {
    return null;
  }
}
