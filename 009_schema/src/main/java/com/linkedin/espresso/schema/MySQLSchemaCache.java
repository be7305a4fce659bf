/*
 * Keeps Espresso schemas in a local storage engine and reads them back as typed DB, table and
 * document schema objects. Once it is registered with the schema registry, each schema the
 * registry propagates is written through notifySchema as JSON under the schema's own resource key.
 * Each read builds a "schemata" resource key from the database and schema names, calls the
 * single-key get, and maps the first response's operation result to a return value or an
 * exception. The other read-store entry points answer UNSUPPORTED or return null.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.SchemaNotFoundException;
import com.linkedin.espresso.schema.api.SchemaStoreAccessException;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.StorageEngine;
import com.linkedin.espresso.store.StoreRequest;
import com.linkedin.espresso.store.StoreResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class MySQLSchemaCache implements SchemaCache{
	
  public final static String MODULE = MySQLSchemaCache.class.getName();
  public final static Logger LOG = Logger.getLogger(MODULE);
  
  /**
   * Backing store for every read and write. Schemas are stored and looked up here by resource key.
   */
  private final StorageEngine _storageEngine;
  /**
   * Passed into most store requests this class builds, and is the source of schema change
   * notifications.
   */
  private final EspressoSchemaRegistry _schemaRegistry;

  public MySQLSchemaCache(StorageEngine storageEngine, EspressoSchemaRegistry schemaRegistry)
  {
    _storageEngine = storageEngine;
    _schemaRegistry = schemaRegistry;
  
    // Only with a registry does notifySchema get called, so a cache built with null is only filled
    // by writes made elsewhere.
    if (_schemaRegistry != null)
      _schemaRegistry.registerListener(this);  //Propagate schema
  }
  
  @Override
  public void notifySchema(EspressoSchema schema) {
    // this is pretty blind to the schema, just write out the bytes using the resource key.
    try {
      // Schema bytes go in unparsed, keyed by the schema's own resource key, so the get methods
      // below find them under the same key shape.
      StoreRequest request = new StoreRequest(schema.getPartitionAwareResourceKey(), null,
                  schema.getValue(), ContentType.APPLICATION_JSON, _schemaRegistry);
      // The create result is not checked, so a rejected write is no more visible than an
      // exception.
      _storageEngine.create(request, null);
    }
    catch (Exception e) {
      // Write failures are swallowed and only logged at debug level, so a failed cache write never
      // reaches the notifier.
      if(LOG.isDebugEnabled())
        LOG.debug("Cannot cache schema on disk", e);
    }
   }
  
  @Override
  public DBSchemaImpl getDBSchema(String dbName) throws EspressoException
  {
    String[] fileURI = {dbName};
    // Key path is schemata/db/{dbName}; for "orders" the URI array is {"orders"}.
    PartitionAwareResourceKey dbSchemaResourceKey =
        new PartitionAwareResourceKey("schemata",
                                      "db",
                                      fileURI,
                                      2,
                                      0);
    StoreResponse response = null;
    
    // Any failure during the lookup returns null instead of throwing. This includes an empty
    // response list, which makes get(0) throw.
    try {
      List<StoreResponse> result = get(new StoreRequest(dbSchemaResourceKey, null, null, null, _schemaRegistry), 0, 1, null);
      response = result.get(0);
    } catch (Exception e) {
      return null;
    }
    
    Resource schemaResource = response.getResource();
    // A response that arrives but carries no resource is an error, unlike the null returned above.
    if (schemaResource == null)
    {
      throw new EspressoException("Cannot get DB Schema");
    }
    else
    {
      DBSchemaImpl dbSchema = DBSchemaImpl.fromResource(schemaResource);
      return dbSchema;
    }
  }
  
  /**
   * Any exception is reported as false, so a store failure looks the same as a missing schema.
   */
  @Override
  public boolean documentSchemaExists(String dbName,
                                          String schemaName,
                                          int version)
  {
    try{
      String[] fileURI = {dbName, schemaName, String.valueOf(version)};
      PartitionAwareResourceKey documentSchemaResourceKey =
          new PartitionAwareResourceKey("schemata",
                                        "document",
                                        fileURI,
                                        3,
                                        0);

      List<StoreResponse> documentSchemaResourceList = 
          get(new StoreRequest(documentSchemaResourceKey, null, null, null, _schemaRegistry), 0, 1, null);
      
      // Only the first response is inspected, since the request asks for at most one key group.
      OperationResult result = documentSchemaResourceList.get(0).getOperationResult();
      return result == OperationResult.SUCCESS;
    }
    catch(Exception e) {
      return false;
    }
  }
  
  @Override
  public DocumentSchemaImpl getDocumentSchemaByVersion(String dbName,
                                               String documentSchemaName,
                                               int version) throws EspressoException
  {
    DocumentSchemaImpl documentSchema;
    // A version of -1 means the latest schema. Any other value, even a negative one, is looked up
    // as an exact version.
    if(version == -1) {
      documentSchema = getLatestDocumentSchema(dbName, documentSchemaName);
    }
    else
    {
      // Key path is schemata/document/{db}/{name}/{version}; version 3 becomes the string "3".
      String[] fileURI = {dbName, documentSchemaName, String.valueOf(version)};
      PartitionAwareResourceKey resourceKey =
          new PartitionAwareResourceKey("schemata",
                                        "document",
                                        fileURI,
                                        3,
                                        0);
      documentSchema = getDocumentSchemaFromResourceKey(resourceKey);
    }
    return documentSchema;
  }

  @Override
  public DocumentSchemaImpl getLatestDocumentSchema(String dbName ,
      String documentSchemaName)throws EspressoException
  {
    String[] schemaURI = {dbName, documentSchemaName};
    // The key has only db and name, with no version part; which stored version comes back is
    // decided by the storage engine's lookup on this shorter key.
    PartitionAwareResourceKey documentSchemaResourceKey =
        new PartitionAwareResourceKey("schemata",
                                      "document",
                                       schemaURI,
                                       3,
                                       0);
    return getDocumentSchemaFromResourceKey(documentSchemaResourceKey);
  }

  /**
   * Shared by both document lookups. Three schema error results become distinct exceptions. Any
   * other result goes on to parse the first response's resource.
   */
  private DocumentSchemaImpl getDocumentSchemaFromResourceKey(PartitionAwareResourceKey
                                   documentSchemaResourceKey) throws EspressoException
  {
    List<StoreResponse> documentSchemaResourceList = 
        get(new StoreRequest(documentSchemaResourceKey, null, null, null, this), 0, 1, null);
    // Throws IndexOutOfBoundsException if the engine returns an empty list, because get(0) is
    // called unchecked.
    OperationResult result = documentSchemaResourceList.get(0).getOperationResult();
    if(result == OperationResult.SCHEMA_ACCESS_ERROR)
    {
        throw new SchemaStoreAccessException("Cannot Access the schema store to get the schema ");
    }
    else if(result == OperationResult.SCHEMA_NOT_FOUND)
    {
        throw new SchemaNotFoundException("Cannot not find the schema");
    }
    else if(result == OperationResult.SCHEMA_BAD)
    {
        throw new EspressoSchemaParseException("The schema was corrupt");
    }

    DocumentSchemaImpl documentSchema =
        DocumentSchemaImpl.fromResource(documentSchemaResourceList.get(0).getResource());

    return documentSchema;
  }
  
  @Override
  public TableSchemaImpl getTableSchema(String dbName, String tableName) throws EspressoException
  {
    // Key path is schemata/table/{db}/{table}.
    String[] fileURI = {dbName, tableName};
    PartitionAwareResourceKey tableSchemaResourceKey =
        new PartitionAwareResourceKey("schemata",
                                      "table",
                                      fileURI,
                                      3,
                                      0);
    return getTableSchemaFromResourceKey(tableSchemaResourceKey);
  }

  /**
   * Same error mapping as the document lookup, plus FAIL_NO_SUCH_ROW. So getTableSchema returns
   * null for an absent table instead of throwing.
   */
  private TableSchemaImpl getTableSchemaFromResourceKey(PartitionAwareResourceKey tableSchemaResourceKey)
      throws EspressoException
  {

    StoreRequest request = new StoreRequest(tableSchemaResourceKey, null, null, null, _schemaRegistry);
    List<StoreResponse> tableSchemaResources = get(request, 0, 1, null);

    OperationResult result = tableSchemaResources.get(0).getOperationResult();
    if(result == OperationResult.SCHEMA_ACCESS_ERROR)
    {
      throw new SchemaStoreAccessException("Cannot Access the schema store to get the schema ");
    }
    else if(result == OperationResult.SCHEMA_NOT_FOUND)
    {
      throw new SchemaNotFoundException("Cannot not find the schema");
    }
    else if(result == OperationResult.SCHEMA_BAD)
    {
      throw new EspressoSchemaParseException("The schema was corrupt");
    }
    else if(result == OperationResult.FAIL_NO_SUCH_ROW)
    {
      // Callers of getTableSchema must handle this null.
      return null;
    }

    TableSchemaImpl tableSchema =
        TableSchemaImpl.fromResource(tableSchemaResources.get(0).getResource());

    return tableSchema;
  }

	/**
	 * Delegates with the caller's key template index and group count. The read methods here pass 0
	 * and 1 for one item, or 0 and -1 for every item under the key prefix.
	 */
	@Override
  public List<StoreResponse> get(StoreRequest request, int keyTemplateIndex, int keyGroupCount, RequestProcessingStats stats) {
		return _storageEngine.get(request, keyTemplateIndex, keyGroupCount, true, stats);
  }

  /**
   * Passes -1 for both the key template index and the key group count.
   */
  public List<StoreResponse> get(StoreRequest request, RequestProcessingStats stats) {
		return _storageEngine.get(request, -1, -1, true, stats);
  }
	
  /**
   * Multi-key reads are not served. The caller gets a one-element list whose only response is
   * UNSUPPORTED.
   */
  public List<StoreResponse> multiget(List<StoreRequest> request, List<Condition> conditions, RequestProcessingStats stats) {
		List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
		responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
	  return responses;
  }

	/**
	 * Query reads answer with one UNSUPPORTED response and a count argument of 0.
	 */
	public SearchResults<StoreResponse> getByQuery(StoreRequest partialRequest,
      long sequence, long timeoutMs, RequestProcessingStats stats) {
		List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
		responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
    return new SearchResults<StoreResponse>(responses, 0);
  }

  /**
   * Each head variant answers the same way as multiget, with one UNSUPPORTED response.
   */
  public List<StoreResponse> head(StoreRequest request, RequestProcessingStats stats) {
		List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
		responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
	  return responses;
  }

  public List<StoreResponse> head(StoreRequest request, int keyTemplateIndex, int keyGroupCount, RequestProcessingStats stats) {
		List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
		responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
	  return responses;
  }

  public List<StoreResponse> multihead(List<StoreRequest> requests, List<Condition> conditions, RequestProcessingStats stats) {
		List<StoreResponse> responses = new ArrayList<StoreResponse>(1);
		responses.add(new StoreResponse(OperationResult.UNSUPPORTED));
	  return responses;
  }


	/**
	 * Unlike the other unsupported reads, this returns null instead of an UNSUPPORTED response, so
	 * callers must check for null.
	 */
	public SearchResults<StoreResponse> getByQueryOverPartitions(
			StoreRequest storeRequest, Set<Integer> masteredPartitions, long sequence,
			long requestTimeoutMs, RequestProcessingStats stats) {
		return null;
	}

	@Override
  public List<TableSchema> getAllTableSchemas(String dbName) throws EspressoException
  {
    String[] fileURI = {dbName};
    // The key holds only the db name, so with a group count of -1 the read returns every table
    // schema under schemata/table/{db}.
    PartitionAwareResourceKey tableSchemaResourceKey =
        new PartitionAwareResourceKey("schemata",
                                      "table",
                                      fileURI,
                                      3,
                                      0);
        
    List<StoreResponse> tableSchemaResources = get(new StoreRequest(tableSchemaResourceKey, null, null, null, _schemaRegistry), 0, -1, null);
    
    ArrayList<TableSchema> tableSchemas = new ArrayList<TableSchema>(tableSchemaResources.size());
    for(StoreResponse storeResponse : tableSchemaResources)
    {
      // Responses without a resource are skipped, so the list can be shorter than the response
      // count. It stays in the order the engine returned.
      if(storeResponse.getResource() != null)
        tableSchemas.add(TableSchemaImpl.fromResource(storeResponse.getResource()));
    }
    
    return tableSchemas;
  }
  
  @Override
  public List<DocumentSchema> getAllDocumentSchemas(String dbName)
      throws EspressoException
  {
    String[] keyURI = {dbName};
    PartitionAwareResourceKey documentSchemaResourceKey =
        new PartitionAwareResourceKey("schemata",
                                      "document",
                                      keyURI,
                                      3,
                                       0);
    // Like getAllTableSchemas, this reads every document schema under schemata/document/{db}. The
    // result is then sorted here.
    List<StoreResponse> documentSchemaResources = get(new StoreRequest(documentSchemaResourceKey, null, null, null, this), 0, -1, null);
    
    ArrayList<DocumentSchema> documentSchemas = new ArrayList<DocumentSchema>(documentSchemaResources.size());
    for(StoreResponse storeResponse : documentSchemaResources)
    {
      if(storeResponse.getResource() != null)
        documentSchemas.add(DocumentSchemaImpl.fromResource(storeResponse.getResource()));
    }

    // Sorts by name, then by ascending version. For example (b,1), (a,2), (a,1) becomes (a,1),
    // (a,2), (b,1).
    Collections.sort(documentSchemas, new Comparator<DocumentSchema>()
    {
      @Override
      public int compare(DocumentSchema o1, DocumentSchema o2)
      {
        String name1 = o1.getName();
        String name2 = o2.getName();

        int nameCompare = name1.compareTo(name2);
        if(nameCompare == 0)
        {
          int version1 = o1.getVersion();
          int version2 = o2.getVersion();

          // Equal name and version compare as 0, so duplicates keep their relative order under
          // Collections.sort.
          return version1 - version2;
        }

        return nameCompare;
      }
    });

    return documentSchemas;
  }

	/**
	 * Deletions are ignored, so a deleted schema stays readable from this cache.
	 */
	@Override
  public void notifyDeleteSchema(EspressoSchema espressoSchema) {
	  // not supported yet
  }

  /**
   * No watermark is tracked, and setGeneration below does nothing.
   */
  public EspressoSCN getStorageEngineWatermark(String dbName, int partition,
      RequestProcessingStats stats) {
	  return null;
  }

  public void setGeneration(int generation, String dbName,
      int partition, RequestProcessingStats stats) {
  }

  /**
   * None of the four id-based lookups are backed by this store. Each returns null for every input.
   */
  @Override
  public TableSchema getTableSchemaById(Integer id) throws EspressoException
  {
    return null;
  }

  @Override
  public Integer getIdForTableSchema(String dbName, String tableName,
      int version) throws EspressoException
  {
    return null;
  }

  @Override
  public DBSchema getDBSchemaById(Integer id) throws EspressoException
  {
    return null;
  }

  @Override
  public Integer getIdForDBSchema(String dbName, int version)
      throws EspressoException
  {
    return null;
  }
  
}
