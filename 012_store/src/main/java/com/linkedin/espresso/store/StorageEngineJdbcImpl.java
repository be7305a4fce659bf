/*
 * Implements the generic part of a JDBC storage engine: reads, conditional creates,
 * read-modify-write updates and deletes, each alone or in batches, over a read pool and a write
 * pool. Subclasses supply the SQL through the generate* methods and handle SCNs, watermarks and
 * catalogs. Reads take a read-pool connection and release it when done. Each write takes a
 * write-pool connection, turns off auto-commit, sets the catalog, runs the DML and maps row counts
 * and condition checks to an OperationResult. It then runs the co-processors on that same
 * connection and passes it to CommitState, which commits or rolls back, stamps the commit SCN on
 * the responses, and releases or evicts the connection. Table and document schemas come from the
 * request when it carries them, and otherwise from its schema retriever.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.ResourceKeyBuilder;
import com.linkedin.espresso.common.api.ResourceType;
import com.linkedin.espresso.common.api.UpdateSpec;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.common.impl.ChecksumMismatchException;
import com.linkedin.espresso.common.impl.ConditionalOperationsHandler;
import com.linkedin.espresso.common.impl.IfMatchCondition;
import com.linkedin.espresso.common.impl.IfModifiedSinceCondition;
import com.linkedin.espresso.common.impl.IfNoneMatchCondition;
import com.linkedin.espresso.common.impl.IfUnmodifiedSinceCondition;
import com.linkedin.espresso.common.impl.UpdateSpecImpl;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.SchemaStoreAccessException;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.BlobUtils;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.avro.generic.GenericRecord;
import org.apache.log4j.Logger;

/**
 * Subclasses provide the statements, the SCN reads and writes, and the checksum flag. The base
 * setCatalog does nothing and the base getDBName returns null, so a subclass that keeps a database
 * per partition must override them.
 */
public abstract class StorageEngineJdbcImpl implements StorageEngine
{
  /**
   * update passes FOR_UPDATE to generateGetStatement for its read-modify-write read. Plain reads,
   * the re-reads after an insert and the existence check in delete pass READ_ONLY.
   */
  public static enum ReadMode
  {
    // Add SQL statements when acquiring locks on the row
    FOR_UPDATE, LOCK_IN_SHARE, READ_ONLY
  };

  /**
   * Shared by the nested CommitState, which logs commit, rollback and SCN failures through it.
   */
  public final static Logger LOG = Logger.getLogger(StorageEngineJdbcImpl.class.getName());
  /**
   * Set true by the constructor and changed by setIsAutoIncSupported. create returns UNSUPPORTED
   * for a key missing its last part when this is false, and reads generated keys only when it is
   * true.
   */
  private boolean            _isAutoIncSupported;
  /**
   * Used by get and multiget, and by delete to list a collection before deleting it.
   */
  protected final ConnectionPool      _readPool;
  /**
   * Used by every write path and by getWatermark.
   */
  protected final ConnectionPool      _writePool;

  /**
   * Owns one write connection from the moment a write path builds it until close, which decides
   * commit or rollback from the error flag and then hands the connection back to the pool. Write
   * paths set their local conn to null before calling close so that their finally block does not
   * close a second time.
   */
  protected static class CommitState
  {
    private Connection _conn = null;
    private boolean _isError = false;
    private ConnectionPool _pool;
	private final StorageEngineJdbcImpl _storageEngine;
    /**
     * True when the request is not a databus replication event; passed on to getCommitSCN.
     */
    private boolean _isUserRequest = false;

    public CommitState(Connection conn, ConnectionPool pool, StorageEngineJdbcImpl storageEngine, boolean isUserRequest)
    {
      _conn = conn;
      _pool = pool;
      _storageEngine = storageEngine;
      _isUserRequest = isUserRequest;
    }

    /**
     * Marks the transaction for rollback at close. multicreate and multiupdate also read _isError
     * directly to skip co-processing once any request has failed.
     */
    public void setError()
    {
      _isError = true;
    }

    /**
     * delete and multidelete construct their state, set the error at once so that any early return
     * or exception rolls back, and clear it only after the delete has been judged successful.
     */
    public void clearError()
    {
      _isError = false;
    }

    /**
     * Commits or rolls back with no responses to stamp.
     */
    public void close()
    {
      close(new ArrayList<StoreResponse>(0));
    }

    /**
     * A null response gives an empty list, so the transaction still ends and the connection still
     * goes back.
     */
    public void close(StoreResponse storeResponse)
    {
      List<StoreResponse> storeResponses = new ArrayList<StoreResponse>(1);
      if (storeResponse != null) storeResponses.add(storeResponse);
      close(storeResponses);
    }

    /**
     * Changes the given list in place: a commit failure replaces every response with one
     * FAIL_CANNOT_COMMIT, and each response that has a request key gets the commit SCN. Callers
     * that return this same list, or closed.get(0), therefore hand out the final outcome. The SCN
     * is read even after a rollback.
     */
    public void close(List<StoreResponse> storeResponses)
    {
      if (storeResponses == null) storeResponses = new ArrayList<StoreResponse>(0);
      boolean evict = false;
      if (!_isError) {
        try {
          // With auto-commit on, each statement has already committed, so there is nothing to
          // commit.
          if (!_conn.getAutoCommit())
            _conn.commit();
        } catch (SQLException e) {
          LOG.warn("Cannot commit transaction" + e);
          _isError = true;
          evict = true;
          // After a failed commit, the callers' successful results must not stand, so only the
          // failure remains; it then falls through to the rollback below.
          storeResponses.clear();
          storeResponses.add(new StoreResponse(OperationResult.FAIL_CANNOT_COMMIT, e));
        }
      }

      if (_isError) {
        try {
          // Reached both for errors flagged by callers and for a commit that just failed.
          if (!_conn.getAutoCommit())
            _conn.rollback();
        } catch (SQLException e) {
          LOG.warn("Cannot rollback transaction" + e);
          evict = true;
        }
      }

      try {
        // Asked only after commit or rollback has finished. An exception here leaves the
        // responses' results as they are, but the connection is evicted.
        EspressoSCN scn = _storageEngine.getCommitSCN(_conn, _isUserRequest);
        for (StoreResponse storeResponse : storeResponses) {
          PartitionAwareResourceKey key = storeResponse.getRequestResourceKey();
          //update the scn only for responses that carry a request key
          if (key != null) {
            // Each keyed response gets its own EspressoSCN object carrying the same generation and
            // sequence, so a batch of three keyed responses holds three equal SCNs.
            scn = new EspressoSCN(scn.getGeneration(), scn.getSequence());
            storeResponse.setScn(scn);
          }
        }
      } catch (Exception e) {
        LOG.error("Error in trying to get commit scn ", e);
        evict = true;
      }
      // A connection whose commit, rollback or SCN read failed is evicted; any other goes back to
      // the pool through releaseConnection.
      if (evict)
        _pool.evictConnection(_conn);
      else
        _pool.releaseConnection(_conn);
    }
  }

  public StorageEngineJdbcImpl(ConnectionPool readPool, ConnectionPool writePool)
  {
    _readPool = readPool;
    _writePool = writePool;

    // Update this flag for engines that do not support auto increment primary key.
    _isAutoIncSupported = true;
  }

  /**
   * Records the time spent waiting on the pool even when getConnection throws, because the finally
   * block always runs. stats may be null.
   */
  protected Connection getConnection(ConnectionPool pool, RequestProcessingStats stats)
  {
    long startT = System.nanoTime();

    try {
      return pool.getConnection();
    } finally {
      if (stats != null) {
        stats.addMysqlPoolLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
    }
  }

  /**
   * Prefers the schema already on the request. Otherwise it looks the schema up by database and
   * table name and wraps any EspressoException. The fetched schema is not stored back on the
   * request, so each call without one repeats the lookup.
   */
  protected TableSchema getTableSchema(StoreRequest request) throws SchemaStoreAccessException
  {
    PartitionAwareResourceKey key = request.getKey();
    TableSchema schema = request.getTableSchema();

    if (schema == null) {
      try {
        schema = request.getSchemaRetriever().getTableSchema(key.getDbName(),
            key.getTableName());
      } catch (EspressoException e) {
        throw new SchemaStoreAccessException("Error accessing the schema store for DB " + key.getDbName() +
                                             " and table " + key.getTableName(), e);
      }
    }
    return schema;
  }

  /**
   * Same lookup order as getTableSchema, at database level. The error text still names the table
   * from the key.
   */
  protected DBSchema getDBSchema(StoreRequest request) throws SchemaStoreAccessException
  {
    PartitionAwareResourceKey key = request.getKey();
    DBSchema schema = request.getDbSchema();

    if (schema == null) {
      try {
        schema = request.getSchemaRetriever().getDBSchema(key.getDbName());
      } catch (EspressoException e) {
        throw new SchemaStoreAccessException("Error accessing the schema store for DB " + key.getDbName() +
                                             " and table " + key.getTableName(), e);
      }
    }
    return schema;
  }

  /**
   * Get the latest document schema for a given Table.
   * @param request
   * @return Latest DocumentSchema
   * @throws SchemaStoreAccessException
   */
  protected DocumentSchema getLatestDocumentSchema(StoreRequest request, TableSchema tableSchema)
                                                                          throws SchemaStoreAccessException
  {
    // A document schema carried on the request wins, whatever its version. The table schema is
    // fetched only when the schema must come from the retriever.
    DocumentSchema docSchema = request.getDocumentSchema();
    if (docSchema == null) {
      if (tableSchema == null) {
        tableSchema = getTableSchema(request);
      }
      if (docSchema == null) {
        try {
          // The retriever is keyed by the partition key of the table's document schema key plus
          // the document schema name.
          docSchema = request.getSchemaRetriever().getLatestDocumentSchema(
                     tableSchema.getDocumentSchemaKey().getPartitionKey(),
                     tableSchema.getDocumentSchemaName());
        } catch (EspressoException e) {
          throw new SchemaStoreAccessException("Error accessing the schema store for document schema", e);
        }
      }
    }
    return docSchema;
  }

  /**
   * Get a specific version of document schema for a given Table. If version is -1, returns latest.
   * @param request
   * @param version -1 returns latest
   * @return DocumentSchema given by the version number
   * @throws SchemaStoreAccessException
   */
  protected DocumentSchema getDocumentSchema(StoreRequest request, TableSchema tableSchema, int version)
                                                                          throws SchemaStoreAccessException
  {
    // With version -1 the request's own document schema is returned when it has one. With any
    // other version the retriever is always consulted, even if the request carries a schema.
    if (tableSchema == null) {
      tableSchema = getTableSchema(request);
    }
    try {
      if( version == -1)
        return getLatestDocumentSchema(request, tableSchema);
      else {
        return request.getSchemaRetriever().getDocumentSchemaByVersion(
            tableSchema.getDocumentSchemaKey().getPartitionKey(),
            tableSchema.getDocumentSchemaName(),
            version);
      }
    } catch (EspressoException e) {
      throw new SchemaStoreAccessException("Error accessing the schema store for document schema", e);
    }
  }

  /**
   * Reads one row from startIndex on: timestamp, etag, schema version, the blob only when getData
   * is true, and then, for collection keys, one column per missing key part in schema order.
   * Example: startIndex 1, getData true, and a collection key with 1 of 3 parts: columns 1 to 3
   * hold the metadata, 4 holds the blob, and 5 and 6 are the second and third key parts appended
   * to the key.
   */
  protected Resource getResourceFromRS(ResultSet rs, PartitionAwareResourceKey key,
                                       TableSchema tableSchema, boolean getData, int startIndex) throws SQLException
  {
    int currentIndex = startIndex;
    PartitionAwareResourceKey getResourceKey = key;

    // Get the timestamp
    long timestamp = rs.getLong(currentIndex++);

    // Get the etag
    String etag = rs.getString(currentIndex++);

    // Get the schema version
    int schemaVersion = rs.getInt(currentIndex++);

    // Get the blob
    byte[] value = null;
    if (getData) {
      Blob valueBlob = rs.getBlob(currentIndex++);
      // JDBC blob positions start at 1, so this reads the whole value. The length is narrowed to
      // int.
      value = valueBlob.getBytes(1,(int)valueBlob.length());
    }

    if (key.getResourceType().equals(ResourceType.COLLECTION))
    {
      // Key parts already present in the request key are skipped; the schema's key part types from
      // this index on describe the columns that follow.
      int startPos = key.getKeyParts().length;
      for (int i = 0; i < key.getNumKeyPartsMissing(); i++)
      {
        KeyPartType keyPart = tableSchema.getKeyPartTypes().get(startPos + i);
        switch (keyPart.getType())
        {
          case INT :
          {
            int keyPartValue = rs.getInt(currentIndex++);
            getResourceKey = getResourceKey.cloneWithAppendedKeyPart(Integer.toString(keyPartValue));
            break;
          }
          case LONG :
          {
            long keyPartValue = rs.getLong(currentIndex++);
            getResourceKey = getResourceKey.cloneWithAppendedKeyPart(Long.toString(keyPartValue));
            break;
          }
          case STRING :
          {
            String keyPartValue = rs.getString(currentIndex++);
            getResourceKey = getResourceKey.cloneWithAppendedKeyPart(keyPartValue);
            break;
          }
        }
      }
    }
    // The returned key is partition-unaware and includes the appended parts, so each collection
    // row gets its own full key.
    return new Resource(getResourceKey.getPartitionUnawareKey(), value, timestamp, etag, schemaVersion);
  }

  /**
   * Gives the result that stands when there is no stored row to compare against; update and create
   * start from it. A null list gives SUCCESS. Otherwise the first recognised condition decides:
   * If-Match gives FAIL_IF_MATCH, If-Modified-Since gives FAIL_IF_MODIFIED_SINCE, and
   * If-Unmodified-Since or If-None-Match give SUCCESS. An empty list, or one with no recognised
   * type, gives ERROR. Example: [IfNoneMatch, IfMatch] gives SUCCESS, since the loop stops at the
   * first match.
   */
  protected OperationResult getConditionCheckResult(List<Condition> conditions)
  {
    if (conditions == null)
      return OperationResult.SUCCESS;
    OperationResult result = OperationResult.ERROR;
    for (Condition c : conditions)
    {
      if (c instanceof IfMatchCondition)
      {
        result = OperationResult.FAIL_IF_MATCH;
        break;
      }
      else if (c instanceof IfModifiedSinceCondition)
      {
        result = OperationResult.FAIL_IF_MODIFIED_SINCE;
        break;
      }
      else if (c instanceof IfUnmodifiedSinceCondition
          || c instanceof IfNoneMatchCondition)
      {
        result = OperationResult.SUCCESS;
        break;
      }
    }
    return result;
  }
  
  /**
   * The validate call decides alone; the initial value is always overwritten.
   */
  protected OperationResult getConditionCheckResult(Resource attributes, List<Condition> conditions)
  {
    OperationResult result = OperationResult.FAIL_NO_SUCH_ROW;
    result = ConditionalOperationsHandler.validate(attributes,conditions);
    return result;
  }  

  /**
   * Returns one response per stored row in the range start and count, each checked against the
   * request's conditions. An SQL or schema failure replaces everything with one error response,
   * and no rows gives one FAIL_NO_SUCH_ROW.
   */
  @Override
  public List<StoreResponse> get(StoreRequest request, int start, int count, boolean getData, RequestProcessingStats stats)
  {
    ConnectionPool pool = _readPool;
    Connection conn = null;
    PartitionAwareResourceKey key = request.getKey();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<StoreResponse> responseList = new ArrayList<StoreResponse>(1);

    // The measured latency covers the schema lookup, the pool wait and the query.
    long startT = System.nanoTime();

    try
    {
      TableSchema tableSchema = getTableSchema(request);
      conn = getConnection(pool, stats);
      // Switches to the partition's database before the statement is prepared; the base version
      // does nothing.
      setCatalog(conn, getDBName(request.getKey()));
      stmt = generateGetStatement(conn, tableSchema, key, start, count, getData, ReadMode.READ_ONLY);
      rs = stmt.executeQuery();
      while(rs.next())
      {
        // Rows from generateGetStatement start with the timestamp in column 1.
        Resource record = getResourceFromRS(rs, key, tableSchema, getData, 1);
        OperationResult result=getConditionCheckResult(record, request.getConditions());
        
        // Each response carries the request key, which for a collection is partial; the row's full
        // key is in the resource. The sequence is -1.
        StoreResponse response = new StoreResponse(record, result, -1, key);
        responseList.add(response);
      }
    }
    catch (SQLException e)
    {
      LOG.warn("Error during SQL Execution", e);
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.ERROR, key));
    }
    catch (SchemaStoreAccessException e)
    {
      LOG.warn("Could not access Schema", e);
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR,key));
    }
    finally
    {
      if (stats != null) {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException e)
        {
          LOG.error("Error closing Result set", e);
        }
      }
      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (SQLException e)
        {
          LOG.error("Error closing sql statement", e);
        }
      }
      // Read connections are released, not evicted, even after an SQL error, since nothing was
      // written.
      if (conn != null)
      {
        pool.releaseConnection(conn);
        conn = null;
      }

    }

    // Only an empty query result gets here, because every error path has already added a response.
    if (responseList.size() == 0)
    {
      responseList.add(new StoreResponse(OperationResult.FAIL_NO_SUCH_ROW,key));
    }
    return responseList;
  }

  /**
   * All partitions are read on one connection, which is released whatever the outcome.
   */
  @Override
  public List<StoreResponse> multiget(List<StoreRequest> requests, List<Condition> conditions, boolean getData, RequestProcessingStats stats)
  {
    ConnectionPool pool = _readPool;
    Connection conn = getConnection(pool, stats);
    try {
      return multiget(conn, requests, conditions, getData, stats);
    } finally {
      if (conn != null)
      {
        pool.releaseConnection(conn);
        conn = null;
      }
    }
  }

  /**
   * Also used by multidelete on its open transaction, with stats null. The table and database
   * schemas come from the first request, so every request is read against that table. Requests are
   * grouped by partition, each group is read with one statement, rows are gathered by full key,
   * and responses are then built in request order.
   */
  private List<StoreResponse> multiget(Connection conn, List<StoreRequest> requests, List<Condition> conditions,
                                       boolean getData, RequestProcessingStats stats)
  {
    final boolean isDebug = LOG.isDebugEnabled();
    ArrayList<StoreResponse> responseList = new ArrayList<StoreResponse>(requests.size());
    // Counts the distinct partitions to choose between one statement and one per partition.
    Set<Integer> partitionsInvolved = new HashSet<Integer>(requests.size());

    for(StoreRequest request : requests)
    {
      partitionsInvolved.add(request.getKey().getPartitionId());
    }

    Map<PreparedStatement,Integer> stmts = new HashMap<PreparedStatement,Integer>();
    List<ResultSet> resultSets = new ArrayList<ResultSet>();
    PreparedStatement stmt = null;

    long startT = System.nanoTime();

    // Keyed by the partition-unaware key read back from each row; if two rows yield the same key,
    // the later one wins.
    Map<PartitionUnawareResourceKey,StoreResponse> tempResult = new HashMap<PartitionUnawareResourceKey,StoreResponse>(requests.size());
    HashMap<Integer, List<StoreRequest>> partitionRequestMap = new HashMap<Integer, List<StoreRequest>>(partitionsInvolved.size());
    try
    {
      // requests must not be empty: get(0) throws IndexOutOfBoundsException, which no catch here
      // handles.
      StoreRequest firstRequest = requests.get(0);
      TableSchema tableSchema = getTableSchema(firstRequest);
      DBSchema dbSchema = getDBSchema(firstRequest);
      final int numRequests = requests.size();
      // With a single partition, the whole request list goes into one statement without grouping.
      if (partitionsInvolved.size() <= 1)
      {
        int partitionId = requests.get(0).getKey().getPartitionId();
        setCatalog(conn, getDBName(dbSchema.getName(), partitionId));
        stmt = generateSinglePartitionMultiGetSQL(conn, tableSchema, requests, getData);
        stmts.put(stmt,partitionId);
        executeMultiget(conditions, getData, resultSets, stmt, tempResult, tableSchema, dbSchema, partitionId);
      }
      else
      {
        // Each partition list is sized for all requests, which is the upper bound when every
        // request shares one partition.
        for(StoreRequest request : requests) {
        	if (!partitionRequestMap.containsKey(request.getKey().getPartitionId())) {
        		partitionRequestMap.put(request.getKey().getPartitionId(), new ArrayList<StoreRequest>(numRequests));
        	}
        	partitionRequestMap.get(request.getKey().getPartitionId()).add(request);
        }
        // HashMap order, so partitions are queried in no fixed order; the loop over requests below
        // restores the caller's order.
        for(Map.Entry<Integer, List<StoreRequest>> partitionRequest : partitionRequestMap.entrySet())
        {
          int partitionId = partitionRequest.getKey();
          // The catalog is switched per partition on the same connection before each statement is
          // prepared.
          setCatalog(conn, getDBName(dbSchema.getName(), partitionId));
          stmt = generateSinglePartitionMultiGetSQL(conn, tableSchema, partitionRequest.getValue(), getData);
          stmts.put(stmt,partitionRequest.getKey());
          executeMultiget(conditions, getData, resultSets, stmt, tempResult, tableSchema, dbSchema,partitionId);
        }
      }

      // No rows at all gives one FAIL_NO_SUCH_ROW per request, in request order.
      if (tempResult.size() == 0 )
      {
        responseList.clear();
        for (StoreRequest request : requests)
          responseList.add(new StoreResponse(OperationResult.FAIL_NO_SUCH_ROW, request.getKey()));
        return responseList;
      }
      // A collection request collects every fetched row sharing its partition key, so it can yield
      // zero or more responses, in map order. Example: rows a/1 and a/2 for a request on
      // collection a give two responses. A collection with no rows adds nothing, while a missing
      // single resource adds FAIL_NO_SUCH_ROW.
      for(StoreRequest r: requests)
      {
        PartitionAwareResourceKey k = r.getKey();
        if(k.getResourceType().equals(ResourceType.COLLECTION))
        {
          // Rebuilt from the partition key alone, so only that part is compared.
          k = ResourceKeyBuilder.fromKeyParts(dbSchema, tableSchema, new String[]{k.getPartitionKey()});
          for (PartitionUnawareResourceKey itrKey : tempResult.keySet()) {
            if (itrKey.getPartitionKey().equals(k.getPartitionKey()))
              responseList.add(tempResult.get(itrKey));
          }
        } else if (tempResult.containsKey(k.getPartitionUnawareKey())) {
          StoreResponse resp = tempResult.get(k.getPartitionUnawareKey());
          responseList.add(resp);
        } else {
            responseList.add(new StoreResponse(OperationResult.FAIL_NO_SUCH_ROW, r.getKey()));
            if (isDebug) LOG.debug("Could not find resource with key " + r.getKey() + " in the database.");
        }
      }
      return responseList;
    }
    catch (SQLException e)
    {
      LOG.error("SQL Exception", e);
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.ERROR));
      return responseList;
    }
    catch (InvalidEspressoRequestException e)
    {
      LOG.info("Invalid Request", e);
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.INVALID_REQUEST));
      return responseList;
    }
    catch (SchemaStoreAccessException e)
    {
      LOG.info("Error while accessing the schema Store", e);
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR));
      return responseList;
    }
    finally
    {
      // Closes every result set and statement opened for any partition. The connection belongs to
      // the caller and stays open.
      if (stats != null) {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }

      for(ResultSet resultSet : resultSets)
      {
        try
        {
          resultSet.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing result set", e);
        }
      }
      for (PreparedStatement stmt1 : stmts.keySet())
      {
        if (stmt1 != null)
        {
          try
          {
            stmt1.close();
          }
          catch (SQLException e)
          {
            LOG.warn("Error closing sql statement", e);
          }
        }
      }
    }
  }

  /**
   * Registers the result set with the caller before reading it, so the caller's finally closes it
   * even if reading fails. Rows start with the key parts, and the metadata follows at maxKeyParts
   * + 1; a table with 3 key parts puts the timestamp in column 4.
   */
  private ResultSet executeMultiget(List<Condition> conditions, boolean getData, List<ResultSet> resultSets, PreparedStatement stmt, Map<PartitionUnawareResourceKey, StoreResponse> tempResult, TableSchema tableSchema, DBSchema dbSchema, int partitionId) throws SQLException, InvalidEspressoRequestException
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Partition is " +partitionId);
    }
    ResultSet rs = stmt.executeQuery();
    resultSets.add(rs);

    while(rs.next())
    {
      PartitionAwareResourceKey key = ResourceKeyBuilder.fromResultSet(dbSchema, tableSchema, rs);
      Resource record = getResourceFromRS(rs, key, tableSchema, getData, key.getMaxKeyParts() +1);
      OperationResult resultOfRecord = getConditionCheckResult(record, conditions);
      StoreResponse resp = new StoreResponse(record, resultOfRecord, -1, key);
      // Each response keeps its own full key and the result of checking that row against the
      // shared conditions.
      tempResult.put(key.getPartitionUnawareKey(), resp);
    }
    return rs;
  }

  /**
   * Runs one create as its own transaction. Only INSERTED or REPLACED run the co-processors and
   * commit; any other result rolls back. The returned response is read back from the closed list,
   * because close may have replaced it with FAIL_CANNOT_COMMIT or given it an SCN.
   */
  @Override
  public StoreResponse create(StoreRequest request, RequestProcessingStats stats)
  {
    long startT = System.nanoTime();
    ConnectionPool pool = _writePool;
    Connection conn = getConnection(pool, stats);
    PartitionAwareResourceKey key = request.getKey();
    // The commit-SCN lookup is told whether this is a user write or a replicated one.
    CommitState comState = new CommitState(conn, pool, this, !request.isDatabusConsumerReplicationEvent());
    StoreResponse response = null;
    try
    {
      try {
        // The insert and the co-processor writes are then committed together by CommitState.close.
        if (conn.getAutoCommit())
          conn.setAutoCommit(false);

        String dbName= getDBName(key);
        setCatalog(conn, dbName);

        // If the request is coming from databus, then set sequence number
        if (request.isDatabusConsumerReplicationEvent()) {
          // Replicated writes carry their source SCN, which is set on the connection before the
          // insert.
          setSCN(conn, request.getScn(), dbName);
        }
      } catch (SQLException e) {
        LOG.warn("Cannot start transaction", e);
        comState.setError();
        response = new StoreResponse(OperationResult.ERROR, key);
        return response;
      }

      response = create(request, conn, stats);

      OperationResult result = response.getOperationResult();
      if (result != OperationResult.INSERTED && result != OperationResult.REPLACED) {
        comState.setError();
      } else {
        List<StoreResponse> responseList = coProcess(request.getKey().getPartitionId(),
            request.isDatabusConsumerReplicationEvent(), stats, conn, comState, request.getCoProcessors(), response);
        // The single-response coProcess returns exactly one element: the given response, or the
        // ERROR that replaced it.
        assert responseList.size() == 1;
        response = responseList.get(0);
      }

      List<StoreResponse> closed = new ArrayList<StoreResponse>(1);
      closed.add(response);
      // Marks the connection as handed to close, so the finally does not close it again.
      conn = null;
      comState.close(closed);
      return closed.get(0);
    }
    finally
    {
      if (stats != null) {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
      // Non-null only after the early return on a failed transaction start, which has set the
      // error, or after an exception; either way close rolls back.
      if (conn != null)
      {
        comState.close(response);
      }
    }
  }

  /**
   * Inserts on the caller's open transaction and never commits. It resolves the schemas, validates
   * or checks the data, derives the etag, checks missing key parts, runs the insert and turns its
   * row count into a result. It then fills in any auto-increment key and converts the data to the
   * response schema. Used by create, multicreate and multiupdate.
   */
  protected StoreResponse create(StoreRequest request, Connection conn, RequestProcessingStats stats)
  {
    byte[] data   = null;
    String etag   = null;
    // A request without an inner request object gets null flags, replication state and expiry, and
    // -1 schema versions.
    Integer flags = request.getRequest() != null ? request.getRequest().getFlags() : null;
    String rstate = request.getRequest() != null ? request.getRequest().getReplicationState() : null;
    Long expires  = request.getRequest() != null ? request.getRequest().getExpiration() : null;
    long currentTime = request.getTimestamp();
    PartitionAwareResourceKey key = request.getKey();
    PreparedStatement dmlStmt = null;
    PreparedStatement getStmt = null;
    // -1 asks for the latest document schema; it is replaced by the resolved version below.
    int requestSchemaVersion = request.getRequest() != null ? request.getRequest().getRequestSchemaVersion() : -1;
    int responseSchemaVersion = request.getRequest() != null ? request.getRequest().getResponseSchemaVersion() : -1;
    PartitionUnawareResourceKey insertedResourceKey = null;
    List<Condition> conditions = request.getConditions();
    // The pre-check result. For example, If-Match against no stored row is FAIL_IF_MATCH, and a
    // row count of 1 keeps that rather than reporting INSERTED.
    OperationResult result = getConditionCheckResult(conditions);
    List<ResultSet> resultSets = new ArrayList<ResultSet>(2);
    GenericRecord indexableRec = null;
    TableSchema tableSchema;
    DocumentSchema requestDocSchema;

    try
    {
      tableSchema = getTableSchema(request);
      requestDocSchema = getDocumentSchema(request, tableSchema, requestSchemaVersion);
      requestSchemaVersion = requestDocSchema.getVersion();
      // Without an explicit response version, the document is returned in the schema it was
      // written with.
      responseSchemaVersion = responseSchemaVersion == -1? requestDocSchema.getVersion(): responseSchemaVersion;
      // For the checksum table, replicated and DR writes go through verifyChecksum instead of blob
      // validation; indexableRec stays null on this path. A null result discards the write:
      // SUCCESS is returned with no insert, and since the callers commit only INSERTED or
      // REPLACED, the transaction then rolls back.
      if (tableSchema.getName().equals("checksum_esp") &&
        (request.isDatabusConsumerReplicationEvent() || request.isDRRequest())) {
          // if the checksum is to be discarded in one of the specified situations, return success.
        try {
          data = verifyChecksum(conn, request, tableSchema);
          if (data == null)
          {
            return new StoreResponse(OperationResult.SUCCESS, key);
          }
        } catch ( SQLException e) {
          LOG.warn("Caught SQL Exception while verifying checksum", e);
          return new StoreResponse(OperationResult.ERROR, key);
        } catch (ChecksumMismatchException e) {
          LOG.error("There is a Checksum mismatch for Key " + key, e);
          return new StoreResponse(OperationResult.ERROR, key, e);
        }
      } else {
        // Blob Validation
        indexableRec = BlobInspector.getGenericRecord(request.getData(), request.getDataEncoding(),
                                                          requestDocSchema, requestDocSchema);
        if (BlobInspector.byteStorageInvolved(requestDocSchema, requestDocSchema))
          data = request.getData();
        else
          data = BlobInspector.serialize(indexableRec,requestDocSchema.getStorageEncoding(), requestDocSchema);
      }

      // The etag is the CRC of the exact stored bytes, so identical bytes give identical etags;
      // the re-reads below rely on this to recognise this write.
      etag = BlobUtils.getCRC(data);

      // Starts as the request key and gains the generated last part when auto-increment supplies
      // it.
      insertedResourceKey = key.getPartitionUnawareKey();
      List<KeyPartType> keyPartList = tableSchema.getKeyPartTypes();

      /**
       * If the last keypart is auto-increment, it is treated by the partition function as always last so it can be missing.
       * If any more than that is missing or the last keypart is not auto-increment, we should generate an error.
       *
       * If the user request has missing key parts, then the table should support auto-increment columns.
       */
      int numKeysMissing = request.getKey().getNumKeyPartsMissing();
      // Example: a table with 3 key parts whose last is auto-increment accepts a 2-part key (1
      // missing) but rejects a 1-part key (2 missing) with INVALID_REQUEST.
      if (numKeysMissing > 1 ||
          (numKeysMissing == 1 && !tableSchema.isLastKeyPartAutoIncrement()))
      {
        return new StoreResponse(OperationResult.INVALID_REQUEST,request.getKey());
      } else if (numKeysMissing > 0 && !_isAutoIncSupported) {
          return new StoreResponse(OperationResult.UNSUPPORTED,request.getKey());
      } else
      {
        try
        {
          // The conditions are built into the insert itself, and the row count returned tells
          // which case happened.
          dmlStmt = generateInsertStatement(conn, tableSchema, key, data, etag,
                                             flags, rstate, expires, conditions, currentTime, requestSchemaVersion);

          // Counts go through executeInsertStatement, which a subclass can override.
          int rowCount = executeInsertStatement(dmlStmt);

          // With a count of 1 the result becomes INSERTED unless the pre-check already failed.
          // With conditions and a full key, the row is read back: if its etag and timestamp equal
          // this write's, INSERTED stands; otherwise the conditions are evaluated against the
          // stored row.
          if (rowCount == 1) {
            if (!OperationResult.isConditionFailure(result))
              result = OperationResult.INSERTED;
            // Keys missing their auto-increment part are skipped, since the row cannot be read
            // back by the request key.
            if (result == OperationResult.INSERTED && conditions != null && numKeysMissing == 0) {
              // an existing row that the conditions left as it was counts 1 as well: it does not hold this write
              getStmt = generateGetStatement(conn, tableSchema, key, 0, 1, true, ReadMode.READ_ONLY);
              ResultSet rs = getStmt.executeQuery();
              resultSets.add(rs);
              if (rs.next()) {
                Resource resource = getResourceFromRS(rs, key, tableSchema, true, 1);
                // A differing etag or timestamp means the stored row is not this write. The
                // validate result, which is not INSERTED, then makes the method return it without
                // a resource.
                if (!etag.equals(resource.getEtag()) || currentTime != resource.getTimestamp())
                  result = getConditionCheckResult(resource, conditions);
              }
            }
          } else if (rowCount == 3) {
            result = OperationResult.REPLACED;
            if (conditions != null) {
              for (Condition c : conditions) {
                if ((c.getType().equals("If-None-Match")) && (c.getValue().equals("*")))
                  result = OperationResult.FAIL_IF_NONE_MATCH;
              }
            }
          } else if (rowCount == 2) {
            if (conditions != null && conditions.size() == 1)
            {
              Condition c = conditions.get(0);
              if (c.getType().equals("If-Match"))
                result = OperationResult.FAIL_IF_MATCH;
              else if (c.getType().equals("If-Modified-Since"))
                result = OperationResult.FAIL_IF_MODIFIED_SINCE;
              else if (c.getType().equals("If-None-Match"))
                result = OperationResult.FAIL_IF_NONE_MATCH;
              else if (c.getType().equals("If-Unmodified-Since"))
                result = OperationResult.FAIL_IF_UNMODIFIED_SINCE;
            } else {
                /**
                 * Not exactly one condition: check the stored row within the same transaction.
                 */
                getStmt = generateGetStatement(conn, tableSchema, key, 0,1,true, ReadMode.READ_ONLY);
                ResultSet rs = getStmt.executeQuery();
                Resource resource = null;
                if (rs.next()) {
                    resource = getResourceFromRS(rs, key, tableSchema, true, 1);
                    // Without conditions, REPLACED needs etag, timestamp and schema version all to
                    // equal this write; any difference, or a missing row, gives ERROR.
                    if (conditions == null || conditions.size() == 0) {
                        if ((etag.equals(resource.getEtag())
                            && currentTime == resource.getTimestamp()
                            && requestSchemaVersion == resource.getSchemaVersion()))
                            result = OperationResult.REPLACED;
                        else
                            result = OperationResult.ERROR;
                    } else {
                        result = getConditionCheckResult(resource, conditions);
                    }
                } else {
                    result = OperationResult.ERROR;
                }
            }
          } else {
            // Any other count, such as 0, is an error.
            result = OperationResult.ERROR;
          }

          if (result != OperationResult.INSERTED && result != OperationResult.REPLACED) {
            // Failure responses carry only the result, with no key or resource.
            return new StoreResponse(result );
          }

          // Reads the key the database generated and appends it as the last key part, only when
          // the request key is shorter than the schema. Example: key parts a and b of 3, generated
          // value 42, give a/b/42.
          if (_isAutoIncSupported && numKeysMissing > 0)
          {
            // the key is missing the last key part(auto-increment)
            // to successfully parse the generated key we would need to have at least 1 key part that is not auto increment
            ResultSet rs = dmlStmt.getGeneratedKeys();
            resultSets.add(rs);

            if (rs.next() && key.getKeyParts().length < keyPartList.size())
            {
              // The generated key is read as an int from the first column.
              int autoIncKeyFromApi = rs.getInt(1);
              insertedResourceKey = key.getPartitionUnawareKey().cloneWithAppendedKeyPart(
                  Integer.toString(autoIncKeyFromApi));
            }
          }
        }
        catch (SQLException e)
        {
          // SQL failures during the insert, the re-reads or the key fetch become ERROR with the
          // request key; the caller then rolls back.
          LOG.warn("Caught SQL exception during insert:", e);
          return new StoreResponse(OperationResult.ERROR, key);
        }
      }
    }
    catch (SchemaStoreAccessException e)
    {
      LOG.warn("Cannot access Schema", e);
      return new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR, key);
    } catch (BlobParsingException e)
    {
      LOG.warn("Cannot covnert the input blob", e);
      return new StoreResponse(OperationResult.BLOB_MALFORMED, key);
    }
    finally
    {
      // Closes the result sets, the read-back statement and the insert statement. The connection
      // stays open for the caller's transaction.
      for(ResultSet rs : resultSets)
      {
        if (rs != null)
        {
          try
          {
            rs.close();
          }
          catch (SQLException sqlE)
          {
            LOG.warn("Failed to close resultSet", sqlE);
          }
        }
      }
      if (getStmt != null)
      {
        try
        {
          getStmt.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing SQL Get statement", e);
        }
      }
      if (dmlStmt != null)
      {
        try
        {
          dmlStmt.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing SQL DML statement on Insert", e);
        }
      }
    }
    // Convert the document from the operation's request schema to the response schema.
    Throwable responseError = null;
    // Conversion runs only when the response version differs. A failure leaves the write and its
    // result as they were, returns the stored bytes unconverted and attaches an
    // InvalidEspressoRequestException with code 406 to the response.
    if (responseSchemaVersion != requestSchemaVersion)
    {
        try
        {
            DocumentSchema responseDocSchema = getDocumentSchema(request,tableSchema, responseSchemaVersion);
            data = BlobInspector.convert(
                    request.getDataEncoding(), requestDocSchema.getStorageEncoding(),
                    data, requestDocSchema,responseDocSchema);
        }
        catch (Exception e)
        {
            responseError = new InvalidEspressoRequestException("Unable to convert stored document " +
                    "from request schema_version=" + requestSchemaVersion +
                    " to response schema_version=" + responseSchemaVersion + ". ", 406);
        }
    }
    // Carries the possibly generated key, the request timestamp, the etag of the stored bytes and
    // the response version. The indexable record and the request schema version are what the
    // co-processors receive through getIndexableRecord and getIndexSchemaVersion.
    return new StoreResponse(new Resource(insertedResourceKey, data, currentTime, etag, responseSchemaVersion), result, -1,
                             key, indexableRec, requestSchemaVersion, responseError);
  }

  /**
   * Creates every request in one transaction. A failed request sets the error but the loop goes
   * on, so each request still gets a response, and then all are rolled back together.
   * Co-processors run over all responses only when none failed. requests must not be empty.
   */
  @Override
  public List<StoreResponse> multicreate(List<StoreRequest> requests, RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>();
    ConnectionPool pool = _writePool;
    Connection conn = null;

    conn = getConnection(pool, stats);
    CommitState comState = new CommitState(conn, pool, this, !requests.get(0).isDatabusConsumerReplicationEvent());

    // Started after the pool wait, which getConnection records separately.
    long startT = System.nanoTime();
    try
    {
      conn.setAutoCommit(false);

      // The SCN and database of the first request are set once for the whole batch.
      if (requests.get(0).isDatabusConsumerReplicationEvent()) {
         setSCN(conn, requests.get(0).getScn(), getDBName(requests.get(0).getKey()));
      }

      for (StoreRequest request : requests)
      {
        // Each request can target its own partition database, so the catalog is reset per request.
        setCatalog(conn, getDBName(request.getKey()));
        StoreResponse response = create(request, conn, stats);
        OperationResult result = response.getOperationResult();
        if (result != OperationResult.INSERTED && result != OperationResult.REPLACED) {
          comState.setError();
        }
        responses.add(response);
      }
      if (!comState._isError) {
          coProcess(requests.get(0).getKey().getPartitionId(),
                  requests.get(0).isDatabusConsumerReplicationEvent(), stats,
                  conn, comState, requests.get(0).getCoProcessors(), responses);
      }

      return responses;
    }
    catch (SQLException e)
    {
      LOG.error("SQL Exception while performing a transactional create", e);
      comState.setError();
      responses.clear();
      responses.add(new StoreResponse(OperationResult.ERROR));
      return responses;
    }
    finally
    {
      if (stats != null) {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
      if (conn != null)
      {
        // conn is never set to null here, so close always runs on the returned list, and its
        // changes (commit failure, SCNs) reach the caller.
        comState.close(responses);
      }
    }
  }

  /**
   * Same transaction pattern as create, but success means INSERTED or UPDATED.
   */
  @Override
  public StoreResponse update(StoreRequest request, RequestProcessingStats stats)
  {
    long startT = System.nanoTime();
    ConnectionPool pool = _writePool;
    Connection conn = getConnection(pool, stats);

    CommitState comState = new CommitState(conn, pool, this, !request.isDatabusConsumerReplicationEvent());
    StoreResponse response = null;
    try
    {
      try {
        if (conn.getAutoCommit())
          conn.setAutoCommit(false);

        setCatalog(conn, getDBName(request.getKey()));
      } catch (SQLException e) {
        LOG.warn("Cannot start transaction", e);
        comState.setError();
        response = new StoreResponse(OperationResult.ERROR, request.getKey());
        return response;
      }

      response = update(request, conn);

      OperationResult result = response.getOperationResult();
      if (result != OperationResult.INSERTED && result != OperationResult.UPDATED) {
        comState.setError();
      } else {
        List<StoreResponse> responseList = coProcess(request.getKey().getPartitionId(),
            request.isDatabusConsumerReplicationEvent(), stats, conn, comState, request.getCoProcessors(), response);
        assert responseList.size() == 1;
        response = responseList.get(0);
      }

      List<StoreResponse> closed = new ArrayList<StoreResponse>(1);
      closed.add(response);
      conn = null;
      comState.close(closed);
      return closed.get(0);

    } finally
    {
      if (stats != null) {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }

      if (conn != null)
      {
        comState.close(response);
        conn = null;
      }
    }
  }

  /**
   * This method updates a row in 3 steps:
   *       1. read the existing value for key using FOR UPDATE in a transaction
   *       2. create the updated blob
   *       3. execute the INSERT or UPDATE within the same transaction as the read
   * @param request
   * @param conn
   * @return
   */
  private StoreResponse update(StoreRequest request, Connection conn)
  {
    TableSchema tableSchema=null;
    int schemaVersion = 0;
    PartitionAwareResourceKey key = request.getKey();
    List<Condition> conditions = request.getConditions();
    UpdateSpec spec = null;
    PreparedStatement readStmt = null;
    PreparedStatement writeStmt = null;
    Resource newRecord = null;
    List<ResultSet> resultSets = new ArrayList<ResultSet>(2);
    Integer flags = request.getRequest() != null ? request.getRequest().getFlags() : null;
    String rstate = request.getRequest() != null ? request.getRequest().getReplicationState() : null;
    Long expires  = request.getRequest() != null ? request.getRequest().getExpiration() : null;
    // Stands when no row exists. For example, If-Match on a missing row gives FAIL_IF_MATCH and
    // the method returns before applying the spec.
    OperationResult result = getConditionCheckResult(conditions);
    GenericRecord indexableRec = null;

    try
    {
      // The update spec is parsed before any database access.
      spec = UpdateSpecImpl.parse(request.getData(), request.getDataEncoding());
      tableSchema = getTableSchema(request);
      long currentTime = request.getTimestamp();
      String etag=null;
      byte[] updatedBlob=null;
      // Asks the generator for a locking read, so the read and the write below fall in the same
      // transaction, which CommitState.close ends.
      readStmt = generateGetStatement(conn, tableSchema, key, 0, 1, true, ReadMode.FOR_UPDATE);
      ResultSet rs = readStmt.executeQuery();
      resultSets.add(rs);

      Resource currentRecord = null;
      int currentRecordVersion = -1;
      // Only an existing row is checked against the conditions; its schema version decides how the
      // spec reads it.
      if (rs.next())
      {
        currentRecord = getResourceFromRS(rs, key, tableSchema, true, 1);
        currentRecordVersion = currentRecord.getSchemaVersion();
        result = getConditionCheckResult(currentRecord, conditions);
      }

      if (OperationResult.isConditionFailure(result))
        return new StoreResponse(result, key);

      /**
       * In the event of a conditional failure above, we will fail early without 
       * evaluating if the poor update spec is already expressed in the given 
       * requestSchema; which is why, this step is intentionally delayed to this point.
       */
      DocumentSchema newDocSchema = getDocumentSchema(request, tableSchema,
                          request.getRequest() != null ? request.getRequest().getRequestSchemaVersion() : -1);
      schemaVersion = newDocSchema.getVersion();
      // With no stored row, the spec reads and writes in the request schema. Otherwise it reads
      // the row in the schema version the row was stored with and writes in the new one.
      DocumentSchema currentDocSchema = (currentRecordVersion == -1 ? newDocSchema
                                        : getDocumentSchema(request, tableSchema, currentRecordVersion));
      // The updatedblob is encoded as a storage-encoded blob that is indexable against the newDocSchema.
      updatedBlob = spec.applyUpdate(currentRecord, newDocSchema, currentDocSchema);
      indexableRec = spec.getUpdatedRecord();

      /**
       * If the last keypart is auto-increment, it is treated by the partition function as always last so it can be missing.
       * If any more than that is missing or the last keypart is not auto-increment, we should generate an error.
       */
      int numKeysMissing = request.getKey().getNumKeyPartsMissing();
      // The same key-part rule as create, checked after the spec has been applied.
      if (numKeysMissing > 1 ||
          (numKeysMissing == 1 && !tableSchema.isLastKeyPartAutoIncrement()))
      {
        return new StoreResponse(OperationResult.INVALID_REQUEST,key);
      }

      // A new etag and the request timestamp go on the row, whether it is inserted or updated.
      etag = BlobUtils.getCRC(updatedBlob);
      newRecord = new Resource(key.getPartitionUnawareKey(), updatedBlob, currentTime, etag, schemaVersion);
      // No row means insert with no conditions, since they were already checked against the
      // absence; an existing row is overwritten. Neither statement's update count is examined.
      if (currentRecord == null)
      {
        writeStmt = generateInsertStatement(conn, tableSchema,key, updatedBlob, etag,
                                            flags, rstate, expires, null , currentTime, schemaVersion);
        writeStmt.executeUpdate();
        result = OperationResult.INSERTED;
      }
      else
      {
        if(LOG.isDebugEnabled())
        {
          // Decodes the stored bytes and the update bytes with the platform charset, for logging
          // only.
          LOG.debug("Current Record " + new String(currentRecord.getValue()));
          LOG.debug("Update Blob " +new String(request.getData()));
        }

        writeStmt = generateUpdateStatement(conn, tableSchema, key, updatedBlob, etag,
                                             flags, rstate, expires, currentTime, schemaVersion);
        writeStmt.executeUpdate();
        result = OperationResult.UPDATED;
      }
    }
    catch (SQLException sqlException)
    {
      // The failure log includes the text of whichever statements were prepared.
      StringBuffer error = new StringBuffer("SQL Exception during processing.");
      if (readStmt != null)
      {
        error.append(" Read statement is ").append(readStmt.toString()).append(". ");

        if (writeStmt != null)
        {
          error.append(" Write statement is ").append(writeStmt.toString()).append(".");
        }
      }
      LOG.warn(error.toString(),sqlException);
      return new StoreResponse(OperationResult.ERROR,key);
    }
    catch (BlobParsingException blobException)
    {
      LOG.warn("Exception parsing the blob during update() .", blobException);
      return new StoreResponse(OperationResult.BLOB_MALFORMED,key);
    }
    catch (SchemaStoreAccessException schemaException)
    {
      LOG.warn("Schema access exception",schemaException);
      return new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR,key);
    }
    catch (EspressoException espressoException)
    {
      LOG.warn("Exception during processing",espressoException);
      return new StoreResponse(OperationResult.ERROR,key);
    }
    finally
    {
      for(ResultSet rs : resultSets)
      {
        if (rs != null)
        {
          try
          {
            rs.close();
          }
          catch (SQLException e)
          {
            LOG.warn("Failed to close result set", e);
          }
        }
      }

      if (readStmt != null)
      {
        try
        {
          readStmt.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing read statement", e);
        }
      }

      if (writeStmt != null)
      {
        try
        {
          writeStmt.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing write statement", e);
        }
      }
    }
    // Carries the new record, plus the indexable record and schema version that the co-processors
    // receive.
    return new StoreResponse(newRecord, result, -1,key, indexableRec, schemaVersion, null);
  }

  /**
   * Updates every request in one transaction. A key missing only its auto-increment last part is
   * sent to create, and the rest to update. Success here means INSERTED or UPDATED, so a create
   * that returns REPLACED counts as a failure and rolls the whole batch back.
   */
  @Override
  public List<StoreResponse> multiupdate(List<StoreRequest> requests, RequestProcessingStats stats)
  {
    List<StoreResponse> responses = new ArrayList<StoreResponse>();
    ConnectionPool pool = _writePool;
    Connection conn = getConnection(pool, stats);
    CommitState comState = new CommitState(conn, pool, this, !requests.get(0).isDatabusConsumerReplicationEvent());
    long startT = System.nanoTime();
    try
    {
      if (conn.getAutoCommit())
        conn.setAutoCommit(false);

      for (StoreRequest request : requests)
      {
        setCatalog(conn, getDBName(request.getKey()));

        StoreResponse response;
        // Uses the table schema carried on the request, without the lookup that getTableSchema
        // would do.
        if (request.getKey().getNumKeyPartsMissing() == 1
            && request.getTableSchema().isLastKeyPartAutoIncrement())
        {
          response = create(request, conn, stats);
        }
        else
        {
          response = update(request, conn);
        }
        OperationResult result = response.getOperationResult();
        if (result != OperationResult.INSERTED && result != OperationResult.UPDATED) {
          comState.setError();
        }
        responses.add(response);
      }

      if (!comState._isError && requests.size() > 0){
        StoreRequest firstRequest = requests.get(0);
        coProcess(firstRequest.getKey().getPartitionId(),
            firstRequest.isDatabusConsumerReplicationEvent(), stats, conn, comState,
            firstRequest.getCoProcessors(), responses);
      }
      return responses;
    }
    catch (SQLException e)
    {
      LOG.error("SQL Exception while performing a transactional update", e);
      comState.setError();
      responses.add(new StoreResponse(OperationResult.ERROR));
      return responses;
    }
    finally
    {
      if (stats != null) {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }

      if (conn != null)
      {
        comState.close(responses);
        conn = null;
      }
    }
  }

  /**
   * Deletes one key or one collection in its own transaction. The transaction starts flagged as an
   * error and is committed only once the delete is judged successful. If nothing was deleted, a
   * read tells a missing row (FAIL_NO_SUCH_ROW) from a failed condition. A row that exists, passes
   * its conditions and was still not deleted gives an empty, committed list.
   */
  @Override
  public List<StoreResponse> delete(StoreRequest request, RequestProcessingStats stats)
  {
    ConnectionPool pool = _writePool;
    Connection conn = null;
    PartitionAwareResourceKey key = request.getKey();
    List<Condition> conditions = request.getConditions();
    PreparedStatement delStmt = null;
    PreparedStatement getStmt = null;
    List<StoreResponse> responseList = new ArrayList<StoreResponse>(1);
    long startT = System.nanoTime();
    ResultSet rs = null;
    List<StoreResponse> deletedResources = null;

    if (request.getKey().getResourceType() == ResourceType.COLLECTION)
    {
      // Lists the collection first, on a read-pool connection outside the delete's transaction, so
      // each deleted row can be reported with its own key.
      deletedResources = get(request, 0, Integer.MAX_VALUE, false, stats);
    }

    conn = getConnection(pool, stats);
    CommitState comState = new CommitState(conn, pool, this, !request.isDatabusConsumerReplicationEvent());
    // Every early return and exception below leaves this set, so close rolls back.
    comState.setError();
    try
    {
      TableSchema tableSchema = getTableSchema(request);
      if (conn.getAutoCommit()) {
        conn.setAutoCommit(false);
      }
      String mysqlDBName = getDBName(key);
      setCatalog(conn, mysqlDBName);
      if (request.isDatabusConsumerReplicationEvent()) {
        setSCN(conn, request.getScn(), mysqlDBName);
      }

      delStmt = generateDeleteStatement(conn, tableSchema, request, conditions);
      int rows = delStmt.executeUpdate();

      if (rows != 0)
      {
        if (key.getResourceType() == ResourceType.COLLECTION)
        {
          for (StoreResponse response : deletedResources )
          {
            // Each response is keyed by the row's full key, with the request's maximum key part
            // count and partition id.
            responseList.add(new StoreResponse(response.getResource(), OperationResult.DELETED, response.getSequence(),
                             new PartitionAwareResourceKey(response.getResource().getKey(), key.getMaxKeyParts(), key.getPartitionId())));
          }
        }
        else
        {
          responseList.add(new StoreResponse(OperationResult.DELETED,key));
        }
      }
      else
      {
        // The read only checks that the row exists and holds its metadata; the data is not
        // fetched.
        getStmt = generateGetStatement(conn, tableSchema, key, 0, 1, false, ReadMode.READ_ONLY);
        rs = getStmt.executeQuery();
        if(!rs.next())
        {
          responseList.clear();
          responseList.add(new StoreResponse(OperationResult.FAIL_NO_SUCH_ROW,key));
          return responseList;
        }
        Resource record = getResourceFromRS(rs,key,tableSchema,false,1);
        OperationResult result = getConditionCheckResult(record, request.getConditions());
        if(OperationResult.isConditionFailure(result))
        {
          responseList.clear();
          responseList.add(new StoreResponse(result,key));
          return responseList;
        }
      }

      // From here close commits, unless a co-processor sets the error again.
      comState.clearError();

      // Each DELETED response is passed to onDelete on the same connection.
      coProcess(request.getKey().getPartitionId(),
                request.isDatabusConsumerReplicationEvent(), stats, conn,
                comState, request.getCoProcessors(), responseList);

    } catch (SQLException e) {
      LOG.error("SQL Exception while performing a delete", e);
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.ERROR, key));
      return responseList;
    } catch (SchemaStoreAccessException e) {
      LOG.error("Error while accessing the schema store", e);
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR, key));
      return responseList;
    } finally {
      if (stats != null) {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Failed to close resultSet", e);
        }
      }

      if (delStmt != null)
      {
        try
        {
          delStmt.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing SQL Delete statement", e);
        }
      }

      if (getStmt != null)
      {
        try
        {
          getStmt.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing SQL Get statement", e);
        }
      }
      // conn is never set to null here, so close always runs. It commits or rolls back according
      // to the flag, and stamps the SCN on any keyed responses.
      if (conn != null)
      {
        comState.close(responseList);
        conn = null;
      }
    }
    return responseList;
  }

  /**
   * Deletes all requests with one statement in one transaction. Responses come from a multiget run
   * first on that transaction with the shared conditions: rows reported SUCCESS become DELETED,
   * and other results, such as FAIL_NO_SUCH_ROW or condition failures, are passed on. requests
   * must not be empty.
   */
  @Override
  public List<StoreResponse> multidelete(List<StoreRequest> requests, List<Condition> conditions, RequestProcessingStats stats)
  {
    ConnectionPool pool = _writePool;
    Connection conn = null;
    PreparedStatement delStmt = null;
    PreparedStatement getStmt = null;
    StoreRequest firstRequest = requests.get(0);
    Map<String, StoreRequest> resourceMap = new HashMap<String,StoreRequest>(requests.size());
    List<StoreResponse> responseList = null;

    for (StoreRequest request : requests)
    {
      resourceMap.put(request.getKey().toUri(), request);
    }

    long startT = System.nanoTime();
    ResultSet rs = null;
    conn = getConnection(pool, stats);
    // Starts flagged as an error, as in delete, so any exception rolls back.
    CommitState comState = new CommitState(conn, pool, this, !requests.get(0).isDatabusConsumerReplicationEvent());
    comState.setError();
    try
    {
      TableSchema tableSchema = getTableSchema(firstRequest);
      if (conn.getAutoCommit())
        conn.setAutoCommit(false);

      // The SCN of the first request is set once for the whole batch.
      if (requests.get(0).isDatabusConsumerReplicationEvent()) {
         setSCN(conn, requests.get(0).getScn(), getDBName(requests.get(0).getKey()));
      }

      setCatalog(conn, getDBName(firstRequest.getKey()));

      // Reading on the transaction's own connection sees the rows as they are just before the
      // delete.
      List<StoreResponse> existingResources = multiget(conn, requests, conditions, false, null);

      responseList = new ArrayList<StoreResponse>(existingResources.size());

      for (StoreResponse response : existingResources)
      {
        OperationResult result = response.getOperationResult() == OperationResult.SUCCESS ? OperationResult.DELETED : response.getOperationResult();
        // Only the result and request key are kept; the resources are dropped.
        responseList.add(new StoreResponse(result, response.getRequestResourceKey()));
      }
    delStmt = generateDeleteStatement(conn, tableSchema, requests, conditions);
    delStmt.executeUpdate();

    // Coprocess delete
    comState.clearError();
    coProcess(firstRequest.getKey().getPartitionId(), firstRequest.isDatabusConsumerReplicationEvent(), stats, conn, comState,
         firstRequest.getCoProcessors(), responseList);

    } catch (SQLException e) {
      LOG.error("SQL Exception", e);
      // Any partial response list is replaced by one keyless error, and close rolls back.
      responseList = new ArrayList<StoreResponse>();
      responseList.add(new StoreResponse(OperationResult.ERROR));
      return responseList;
    } catch (SchemaStoreAccessException e) {
      LOG.error("Error while accessing the schema store", e);
      responseList = new ArrayList<StoreResponse>();
      responseList.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR));
      return responseList;
    } finally {
      if (stats != null) {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Failed to close resultSet", e);
        }
      }

      if (delStmt != null)
      {
        try
        {
          delStmt.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing SQL Delete statement", e);
        }
      }

      if (getStmt != null)
      {
        try
        {
          getStmt.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing SQL Get statement", e);
        }
      }
      if (conn != null)
      {
        comState.close(responseList);
        conn = null;
      }
    }
    return responseList;
  }

  /**
   * Wraps one response for the list form. The returned list holds either that response or the
   * ERROR that replaced it.
   */
  private List<StoreResponse> coProcess(int partitionId, boolean isReplication, RequestProcessingStats stats,
                              Connection conn,
                              CommitState comState, List<CoProcessor> coProcessors, StoreResponse response)
  {
    List<StoreResponse> returnResponseList = new ArrayList<StoreResponse>();
    returnResponseList.add(response);
    coProcess(partitionId, isReplication, stats, conn, comState, coProcessors, returnResponseList);

    return returnResponseList;
  }

  /**
   * Runs each co-processor on each response in order. Their RequestContext holds a
   * SingleConnectionPool around the caller's open connection, so their work happens on the
   * transaction that CommitState.close later ends. Any exception flags the transaction for
   * rollback and replaces the caller's list in place with one ERROR.
   */
  private void coProcess(int partitionId, boolean isReplication, RequestProcessingStats stats,
      Connection conn, CommitState comState, List<CoProcessor> coProcessors,
      List<StoreResponse> responseList)
  {
    // Does nothing when there are no co-processors or no responses.
    if (coProcessors == null || responseList == null || coProcessors.isEmpty() || responseList.isEmpty())
    {
      return;
    }
    ConnectionPool connectionPool = new SingleConnectionPool(new NonCommittingConnection(conn));
    RequestContext ctx = new RequestContext(connectionPool);
    PartitionAwareResourceKey resourceKey = null;
    try
    {
      for (StoreResponse response : responseList)
      {
        Resource res = response.getResource();
        // The resource key, which after an auto-increment insert includes the generated part, is
        // combined with the partition id. Responses without a resource fall back to the request
        // key.
        if (res != null) {
          PartitionUnawareResourceKey responseResourceKey = response.getResource().getKey();
          resourceKey = new PartitionAwareResourceKey(responseResourceKey,
              responseResourceKey.getKeyParts().length, partitionId);
        } else {
          resourceKey = response.getRequestResourceKey();
        }
        for (CoProcessor coProcessor : coProcessors)
        {
          // DELETED goes to onDelete, INSERTED to onCreate, and REPLACED or UPDATED to onUpdate;
          // any other result is skipped.
          switch (response.getOperationResult())
          {
          case DELETED:
            coProcessor.onDelete(resourceKey, isReplication, stats, ctx);
            break;
          case INSERTED:
            coProcessor.onCreate(resourceKey, response.getIndexableRecord(), response.getIndexSchemaVersion(), isReplication, stats, ctx);
            break;
          case REPLACED:
          case UPDATED:
            coProcessor.onUpdate(resourceKey, response.getIndexableRecord(), response.getIndexSchemaVersion(), isReplication, stats, ctx);
            break;
          default:
            break;
          }
        }
      }
    }
    catch (Exception e)
    {
      // The ERROR carries the key last being processed and the exception, and it replaces every
      // response, including ones already handled.
      LOG.error("Exception while executing co-processor for " + Arrays.toString(responseList.toArray()), e);
      comState.setError();
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.ERROR, resourceKey, e));
    }
  }

  /**
   * Lets a subclass declare that it cannot generate auto-increment keys; create then rejects keys
   * missing their last part with UNSUPPORTED.
   */
  protected void setIsAutoIncSupported(boolean value)
  {
    _isAutoIncSupported = value;
  }

  /**
   * Closes both pools; no connection should be taken after this.
   */
  @Override
  public void shutDown()
  {
    _readPool.shutDown();
    _writePool.shutDown();
  }

  /**
   * Throws on every call.
   */
  @Override
  public long batchput(StoreRequest request, RequestProcessingStats stats){
    throw new UnsupportedOperationException("This method should not be called");
  }

  /**
   * Reads the watermark on a write-pool connection. An SQL failure returns generation -1 and
   * sequence -1 instead of throwing, and the connection is released in either case.
   */
  @Override
  public EspressoSCN getWatermark(String dbName, int partition, RequestProcessingStats stats) {
    ConnectionPool pool = _writePool;
    Connection conn = null;

    long startT = System.nanoTime();
    EspressoSCN mark = null;
    try {
      conn = getConnection(pool, stats);
      mark = getWatermark(conn, dbName, partition);
    } catch (SQLException e) {
      mark = new EspressoSCN(-1 , -1);
      LOG.error("SQLException during getting High watermark", e);
    } finally {
      if (stats != null)
      {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
      if (conn != null)
      {
        pool.releaseConnection(conn);
        conn = null;
      }
    }
    // The debug line handles a null result from a subclass.
    LOG.debug("getWatermark scn (" + (mark == null ? "null,null)" : (mark.getGeneration() + "," + mark.getSequence()  + ")")));
    return mark;
  }

  protected abstract EspressoSCN getWatermark(Connection conn, String dbName, int partition) throws SQLException;
  /**
   * Called before the DML of a replicated create, multicreate, delete or multidelete, with the
   * request's SCN and the target database name.
   */
  public abstract void setSCN(Connection conn, EspressoSCN scn, String dbName);
  @Override
  public abstract void setSCN(String dbName, int partition, EspressoSCN scn, RequestProcessingStats stats);
  @Override
  public abstract void setGeneration(int partition, String dbName, int generation, RequestProcessingStats stats);
  @Override
  public abstract Iterator<Resource> iterator(DBSchema dbSchema, TableSchema tableSchema, int partitionId, int count) throws EspressoException;

  /**
   * The base version accepts the data unchanged. An override returns null to discard a checksum
   * write, or throws ChecksumMismatchException, which create reports as ERROR with the exception
   * attached.
   */
  public byte[] verifyChecksum(Connection conn, StoreRequest request, TableSchema ckTableSchema) throws SchemaStoreAccessException, BlobParsingException, IllegalArgumentException, SQLException, ChecksumMismatchException
  {
    return request.getData();
  }
  protected void setCatalog(Connection conn, String key) throws SQLException { }
  protected String getDBName(String name, int partitionId) { return null; }
  protected String getDBName(PartitionAwareResourceKey key) { return null; }
  /**
   * Worked example: a driver count of 2 becomes 3, which create reports as REPLACED (or
   * FAIL_IF_NONE_MATCH); counts of 0 and 1 pass through unchanged.
   */
  protected int executeInsertStatement(PreparedStatement stmt) throws SQLException
  {
    // MariaDB counts a duplicate row the upsert changed as 2 (one it left as it was as 1); the callers read the
    // patched server's counts: 3 for a changed duplicate, 2 for an unchanged one
    int rowCount = stmt.executeUpdate();
    return rowCount == 2 ? 3 : rowCount;
  }
  /**
   * The columns must start with timestamp, etag and schema version, then the blob when getData is
   * true, then the missing key parts for collections, as getResourceFromRS reads them from index
   * 1.
   */
  protected abstract PreparedStatement generateGetStatement(Connection conn, TableSchema tableSchema,
                              PartitionAwareResourceKey key, int start, int count, boolean getData, ReadMode readMode)
                              throws SQLException;
  /**
   * Each row must start with the key parts that ResourceKeyBuilder.fromResultSet reads, followed
   * by the same columns getResourceFromRS reads from maxKeyParts + 1.
   */
  protected abstract PreparedStatement generateSinglePartitionMultiGetSQL(Connection conn, TableSchema tableSchema,
                              List<StoreRequest> requests, boolean getData) throws SQLException;

  /**
   * The conditions go into the statement, and create derives its result from the row count after
   * executeInsertStatement. For keys missing their auto-increment part, create reads the generated
   * key from this statement.
   */
  protected abstract PreparedStatement generateInsertStatement(Connection conn,TableSchema tableSchema, PartitionAwareResourceKey key, byte[] data, String etag,
      Integer flags, String replicationState, Long expires, List<Condition> conditions, long timestamp, int schemaVersion) throws SQLException;

  /**
   * Used by update to overwrite an existing row; its update count is not examined.
   */
  protected abstract PreparedStatement generateUpdateStatement(Connection conn, TableSchema tableSchema, PartitionAwareResourceKey key, byte[] data, String etag, Integer flags, String replicationState, Long expires, long timestamp, int schemaVersion)
      throws SQLException;

  /**
   * delete reads the update count: zero sends it to the existence and condition check.
   */
  protected abstract PreparedStatement generateDeleteStatement(Connection conn, TableSchema tableSchema, StoreRequest request,List<Condition> conditions) throws SQLException;

  /**
   * One statement covers every request in the batch, with the shared conditions.
   */
  protected abstract PreparedStatement generateDeleteStatement(Connection conn, TableSchema tableSchema, List<StoreRequest> requests,List<Condition> conditions) throws SQLException;

  @Override
  public abstract boolean isEspressoChecksumSupported();
  /**
   * Called by CommitState.close after the commit or rollback; an exception makes close evict the
   * connection.
   */
  protected abstract EspressoSCN getCommitSCN(Connection conn, boolean isUserRequest) throws SQLException;
}
