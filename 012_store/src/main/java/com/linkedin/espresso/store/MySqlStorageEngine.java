/*
 * Stores and reads documents in MySQL over JDBC, with one MySQL database per
 * database-and-partition pair, building on the generic JDBC engine it extends and taking its
 * MySQL-specific SQL from MySqlStatementFactory. Reads, metadata writes (generation, sequence,
 * SCN), DDL, bulk loads and audit writes each borrow a connection from the read pool and hand it
 * back in a finally block. Checksums run in two halves: computeAndInsertChecksum finds a batch's
 * end key, checksums that key range and stores the result through create(); verifyChecksum later
 * recomputes the same range locally and compares. DDL, bulk-load and audit statements run with
 * MySQL binary logging switched off for the session, and it is switched back on before the
 * connection is reused. Batch puts go to a BatchProcessor, backup and restore calls go to a
 * BackupRestorable, and settings flow from the mutable Config builder into an immutable
 * StaticConfig.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionKey;
import com.linkedin.espresso.common.api.PartitionManager;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.SimplePartitionKeyImpl;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.ConfigLoader;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.impl.BlobParsingException;
import com.linkedin.espresso.common.impl.ChecksumMismatchException;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;
import com.linkedin.espresso.common.impl.PartitionAwareEspressoRequest;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.SchemaStoreAccessException;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.ChecksumDocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.ChecksumTableSchemaImpl;
import com.linkedin.espresso.store.backuprestore.BackupException;
import com.linkedin.espresso.store.backuprestore.BackupRestorable;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.espresso.store.backuprestore.MySqlBackupRestorable;
import com.linkedin.espresso.store.backuprestore.RestoreException;
import com.linkedin.espresso.store.connection.LISocketConnectionPool;
import com.linkedin.espresso.store.connection.MySqlDbcpConnectionPool;
import com.linkedin.espresso.store.dbchecker.ChecksumVerifierStatistics;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.avro.generic.GenericRecord;
import org.apache.log4j.Logger;

public class MySqlStorageEngine extends StorageEngineJdbcImpl
    implements BackupRestorable
{

  public static final Logger LOG = Logger.getLogger(MySqlStorageEngine.class.getName());

  /**
   * Fixed database and table handed to the BatchProcessor at construction; batchput passes its own
   * per-request database name to insert().
   */
  private  static final String BATCH_DB = "TopicDB";
  private  static final String BATCH_TABLE = "test";
  /**
   * Audit database and table shared by createStateTransitionAuditTable, recordStateTransition,
   * getStateTransitions and clearStateTransitions.
   */
  private  static final String AUDIT_DB = "AuditDB";
  private  static final String STATE_TRANSITION_TABLE = "state_transition";
  /**
   * May be null when the BatchProcessor constructor threw, so batchput and shutDown both check for
   * null before using it.
   */
  private final BatchProcessor _batchProcessor;
  /**
   * Receives every backup and restore call; the engine itself holds no backup state.
   */
  private final BackupRestorable _backupRestorable;
  /**
   * Read by getCommitSCN for the slave wait settings and by shouldThrowErrorOnChecksumMismatch for
   * the mismatch flags.
   */
  private final MySqlStorageEngine.StaticConfig  _config;
  
  /**
   * Stays null unless the setter is called; while null, verifyChecksum reports no statistics on a
   * mismatch.
   */
  private StatsNotifier _checksumStatsNotifier = null;

  public void setChecksumStatsNotifier(StatsNotifier checksumStatsNotifier)
  {
    this._checksumStatsNotifier = checksumStatsNotifier;
  }
  /**
   * Result of one checksum batch: the key that closed the range and the number of rows
   * checksummed; an empty range is reported as a null key with 0 rows.
   */
  public static class ChecksumResult
  {
    private final PartitionAwareResourceKey _endKey;
    private final int _nRows;

    public ChecksumResult(PartitionAwareResourceKey endKey, int nRows)
    {
      _endKey = endKey;
      _nRows = nRows;
    }

    public PartitionAwareResourceKey getEndKey()
    {
      return _endKey;
    }

    public int getnRows()
    {
      return _nRows;
    }
  }

  /**
   * Extracts configuration using a configuration prefix
   * @param prefix Configuration prefix
   * @param properties   Configuration properties
   * @return {@link StaticConfig} containing the configuration
   * @throws IOException
   * @throws InvalidConfigException
   */
  static private MySqlStorageEngine.StaticConfig getStaticConfigFromProperties(
      String prefix,
      Properties properties
  )
      throws IOException,
      InvalidConfigException
  {
    // The fresh builder starts from the defaults in Config's constructor: flush size 200, JDBC
    // batch mode, and both mismatch flags false.
    Config config = new Config();
    ConfigLoader<StaticConfig> staticConfigLoader =
        new ConfigLoader<StaticConfig>(prefix, config);
    StaticConfig staticConfig = staticConfigLoader.loadConfig(properties);
    return staticConfig;
  }

  /**
   * Chain of construction: properties become a StaticConfig, which yields a DBCP pool, which feeds
   * the private constructor and then the full one.
   */
  public MySqlStorageEngine(String prefix, Properties properties)
      throws InvalidConfigException, IOException
  {
    this(getStaticConfigFromProperties(prefix, properties));
  }

  public MySqlStorageEngine(StaticConfig config)
      throws IOException
  {
    this(config, new MySqlDbcpConnectionPool(config.getConnectionPool()));
  }

  /**
   * Private so that one pool instance both serves the engine and supplies the connection factory
   * of the MySQL backup delegate; both end up talking to the same server.
   */
  private MySqlStorageEngine(StaticConfig config, MySqlDbcpConnectionPool pool)
      throws IOException
  {
    this(config, pool, new LISocketConnectionPool(config.getLiSocketConnectionPool()),
         config.getBatchFlushSize(), config.isBatchDryRun(), config.getBatchMode(),
         new MySqlBackupRestorable(config.getBackupRestore(), pool.getConnectionFactory(),
                                   BackupRestorableType.MySQL));
  }

  /**
   * A failure to build the BatchProcessor is only logged, so the engine still serves every
   * non-batch operation; batchput then logs an error and returns 0.
   */
  public MySqlStorageEngine(StaticConfig staticConfig,
                            ConnectionPool pool,
                            LISocketConnectionPool liSocketConnectionPool,
                            int batchFlushSize,
                            boolean batchDryRun,
                            BatchProcessor.BatchMode batchMode,
                            BackupRestorable backupRestore
  )
  {
    // The same pool is given to the parent for both of its pools, which is why every method here
    // draws its connections from _readPool, including those that write.
    super(pool, pool);
    _config = staticConfig;
    _backupRestorable = backupRestore;
    BatchProcessor batchProcessor = null;
    try
    {
      // Arguments follow the BatchProcessor constructor order, with the fixed batch database and
      // table constants.
      batchProcessor = new BatchProcessor(pool, liSocketConnectionPool, batchFlushSize,
                                          batchDryRun, batchMode, BATCH_DB, 0, BATCH_TABLE);
    } catch ( EspressoException e)
    {
      LOG.error("Could not create batch processor", e);
    }
    _batchProcessor = batchProcessor;
  }

  /**
   * The cast only holds when the engine was built through a constructor that creates a
   * MySqlDbcpConnectionPool; the public full constructor accepts any ConnectionPool, and any other
   * type raises ClassCastException here.
   */
  public MySqlDbcpConnectionPool getConnectionPool()
  {
    return (MySqlDbcpConnectionPool)_readPool;
  }

  /**
   * Reads up to count rows for the key starting at start, turns each row into a Resource, and
   * pairs it with the outcome of checking the request's conditions against that row. The returned
   * list always holds at least one element: the rows found, a single error response, or a single
   * FAIL_NO_SUCH_ROW.
   */
  @Override
  public List<StoreResponse> get(StoreRequest request,
                           int start,
                           int count,
                           boolean getData, RequestProcessingStats stats)
  {
    request.getSchemaRetriever();
    final ConnectionPool pool =  _readPool;
    Connection conn = null;
    PartitionAwareResourceKey key = request.getKey();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList<StoreResponse> responseList = new ArrayList<StoreResponse>(1);
    long startT = System.nanoTime();
    try
    {
      TableSchema tableSchema = getTableSchema(request);
      conn = getConnection(pool, stats);
      // Switches the connection's default database to the per-partition database derived from the
      // key, so the generated statement runs against that partition.
      setCatalog(conn, MySqlStatementFactory.getDBName(request.getKey()));

      stmt =
          MySqlStatementFactory.generateGetStatement(conn, tableSchema, key, start, count, getData, ReadMode.READ_ONLY);

      rs = stmt.executeQuery();
      while (rs.next())
      {
        Resource record = getResourceFromRS(rs, key, tableSchema, getData, 1);
        // Conditions are evaluated per returned row, so with several rows each response carries
        // its own outcome.
        OperationResult result = getConditionCheckResult(record, request.getConditions());
        StoreResponse response = new StoreResponse(record, result, -1, key);
        responseList.add(response);
      }
    } catch (SQLException e)
    {
      LOG.warn("Error during SQL Execution", e);
      // Rows gathered before the failure are dropped, so the caller sees exactly one error
      // response rather than a mix of rows and an error.
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.ERROR, key));
    } catch (SchemaStoreAccessException e)
    {
      LOG.warn("Could not access Schema", e);
      responseList.clear();
      responseList.add(new StoreResponse(OperationResult.SCHEMA_ACCESS_ERROR, key));
    }
    finally
    {
      // Latency is recorded before the result set and statement are closed, so it covers schema
      // lookup, connection acquisition and query execution but not cleanup. Example: a start at
      // t=1,000,000 ns and a finally at t=3,500,000 ns records 2.5 ms.
      if (null != stats)
      {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }

      if (rs != null)
      {
        try
        {
          rs.close();
        } catch (SQLException e)
        {
          LOG.error("Error closing Result set", e);
        }
      }
      if (stmt != null)
      {
        try
        {
          stmt.close();
        } catch (SQLException e)
        {
          LOG.error("Error closing sql statement", e);
        }
      }
      if (conn != null)
      {
        // The connection goes back to the pool rather than being closed, which keeps it open for
        // reuse.
        pool.releaseConnection(conn);
        conn = null;
      }
    }
    // Reached only when the query succeeded with no rows; the error paths have already added their
    // single response, so they are not overwritten here.
    if ( 0 == responseList.size() ) {
      responseList.add(new StoreResponse(OperationResult.FAIL_NO_SUCH_ROW, key));
    }
    return responseList;
  }

  /**
   * The parent's catalog hook: in MySQL the JDBC catalog is the database, so this selects which
   * partition database later unqualified statements use.
   */
  @Override
  public void setCatalog(Connection conn, String catalog)
      throws SQLException
  {
    conn.setCatalog(catalog);
  }

  /**
   * Builds a start key holding only the lowest value of the first key part, declared with the
   * table's full key-part count. INT gives "-2147483648", LONG gives "-9223372036854775808",
   * STRING gives the empty string, and any other type throws IllegalArgumentException.
   */
  public PartitionAwareResourceKey generateChecksumStartKey(TableSchema tableSchema,
                                                       int partitionId)
      throws IllegalArgumentException
  {
    List<KeyPartType> keyPartTypes = tableSchema.getKeyPartTypes();
    String[] keyParts = new String[1];

    switch(keyPartTypes.get(0).getType())
    {
      case INT :
        keyParts[0] = Integer.toString(Integer.MIN_VALUE);
        break;
      case LONG :
        keyParts[0] = Long.toString(Long.MIN_VALUE);
        break;
      case STRING :
        keyParts[0] = "";
        break;
      default :
        throw new IllegalArgumentException("Unrecognized key type:" + keyPartTypes.get(0).getType());
    }

    return new PartitionAwareResourceKey(tableSchema.getDBName(),
        tableSchema.getName(),
        keyParts,
        keyPartTypes.size(),
        partitionId);
  }

  /**
   * Verifies one checksum record arriving in request data against the local rows it describes. It
   * returns null when this key already has a row in the local checksum table (ckTableSchema), and
   * otherwise returns the bytes to keep: the original data when both checksum and row count match,
   * or a re-serialized record whose errorString describes the mismatch. It throws instead when
   * shouldThrowErrorOnChecksumMismatch allows it for the request type.
   */
  @Override
  public byte[] verifyChecksum(Connection conn, StoreRequest request, TableSchema ckTableSchema)
      throws SchemaStoreAccessException, BlobParsingException, IllegalArgumentException, SQLException, ChecksumMismatchException
  {
    final SchemaRetriever schemaRetriever = request.getSchemaRetriever();
    PartitionAwareResourceKey key = request.getKey();
    byte[] data = request.getData();
    // The record key is built in computeAndInsertChecksum as [partition key, table name], so part
    // 1 names the table being checked.
    String tableName = key.getKeyParts()[1];
    TableSchema tableSchema;
    boolean recordUpdated = false;

    ChecksumDocumentSchemaImpl ckDocSchema;
    try
    {
      tableSchema = schemaRetriever.getTableSchema(key.getDbName(), tableName);
      ckDocSchema = new ChecksumDocumentSchemaImpl(key.getDbName());
    } catch (EspressoException e)
    {
      LOG.error("Could not get TableSchema("+conn.getCatalog()+"."+tableName+")", e);
      throw new SchemaStoreAccessException("Could not get TableSchema for " + key.getDbName() + "." + tableName);
    }

    // Decodes the blob as Avro binary, with the checksum document schema serving as both writer
    // and reader schema.
    GenericRecord rec = BlobInspector.deserialize(data,
                                         ContentType.AVRO_BINARY, ckDocSchema, ckDocSchema);
    String startKeyStr = rec.get("startKey").toString();
    String endKeyStr;
    Object endKeyObj = rec.get("endKey");

    // endKey is absent when the sender had no end key, which means the range runs from the start
    // key to the end of the table.
    endKeyStr = (null == endKeyObj) ? null: endKeyObj.toString();

    PartitionAwareResourceKey endKey = null;
    // The casts expect the field types written by computeAndInsertChecksum: batchNumber and
    // numRows as Integer, and masterChecksum as Long.
    Integer batchNumber = (Integer) rec.get("batchNumber");
    Integer numRows = (Integer)rec.get("numRows");
    Long masterChecksum = (Long)rec.get("masterChecksum");
    String checksumSource = rec.get("checksumSource").toString();

    // A previously recorded error string is logged and cleared before verifying again
    if ( rec.get("errorString") != null)
    {
        LOG.info("Checksum table replication event with non-null error string("+ conn.getCatalog()+"." + tableName +"):" + "startKey=" + startKeyStr + ","
            + "batchNumber=" + batchNumber + "," + "numRows=" + numRows + "," + "checksumSource=" + checksumSource + "," +
            "errorString='" + rec.get("errorString").toString() + "'" +
            ",endKey='" + (null == endKeyStr? "null": endKeyStr));

        // Clearing the old error string means a record that now verifies cleanly is stored without
        // another host's earlier error; recordUpdated forces re-serialization even on success.
        rec.put("errorString", null);
        recordUpdated = true;
    }

    PartitionAwareResourceKey startKey;
    try
    {
      // Keys are rebuilt with the incoming request's partition and the table's full key-part
      // count, so the range query targets this partition's rows.
      startKey = new PartitionAwareResourceKey(PartitionUnawareResourceKey.fromURI(startKeyStr),
                                               tableSchema.getKeyPartTypes().size(),  key.getPartitionId());

      // Applies only when the parsed start key has no parts and the first key part is a STRING. In
      // that case the locally generated lowest key (first part empty) takes its place.
      if ( ( startKey.getKeyParts().length < 1) && (tableSchema.getKeyPartTypes().get(0).getType() ==
                                                                    KeyPartType.Type.STRING))
      {
        // startKey is too short; generate the lowest start key locally
        startKey = generateChecksumStartKey(tableSchema, key.getPartitionId());

        LOG.info("Using locally generated Startkey = " + startKey);
      }

      // With a null end key, the checksum range below has no upper bound.
      if ( null != endKeyStr)
      {
        endKey = new PartitionAwareResourceKey(
            PartitionUnawareResourceKey.fromURI(endKeyStr),
            tableSchema.getKeyPartTypes().size(),
            key.getPartitionId());

        LOG.debug("The endKey is  = " + endKey);
      }
    } catch (Exception e)
    {
      LOG.error("Could not parse Checksum key("+ conn.getCatalog()+"." + tableName +"):" + startKeyStr );
      throw new BlobParsingException("Could not parse Checksum key " + startKeyStr);
    }

    // The checksum SQL text is built from the key range before the duplicate check, but it is only
    // prepared once that check finds nothing.
    String sql = MySqlStatementFactory.generateComputeChecksumStatement(tableSchema, startKey, endKey);

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try
    {
      // Looks up this checksum record's own key in the local checksum table, without data and with
      // a count of 100; any row means the event was already handled.
      pstmt = MySqlStatementFactory.generateGetStatement(conn, ckTableSchema, key, 0, 100, false, ReadMode.READ_ONLY);
      rs = pstmt.executeQuery();
      if ( rs.next())
      {
        LOG.info("We have already seen this checksum event " + key.toUri() + ". Skipping the Verification");
        return null;
      }
      // The first statement is closed and its variables reset to null, so the finally block only
      // closes the checksum statement prepared next.
      rs.close(); rs = null;
      pstmt.close(); pstmt = null;

      pstmt = conn.prepareStatement(sql);

      MySqlStatementFactory.populateGenerateChecksumStatement(pstmt, tableSchema, startKey, endKey);
      rs = pstmt.executeQuery();
      // The result of next() is not checked; the aggregate checksum query is read from its first
      // row.
      rs.next();

      // Column names checksum and nrows must match the aliases produced by
      // generateComputeChecksumStatement.
      long checksum = rs.getLong("checksum");
      int nRows = rs.getInt("nrows");
      StringBuilder sb = new StringBuilder();

      // Comparing the primitive long with the Long field unboxes masterChecksum. Example: a master
      // value of 12345 against a local 12340 appends a "Checksum Mismatch:" entry naming both
      // values and the source host.
      if ( checksum != masterChecksum)
      {
        String errMsg = "MasterChecksum=" + masterChecksum + ",SlaveChecksm=" + checksum
            + ",Source="+ checksumSource;
        sb.append("Checksum Mismatch:" +  errMsg + ":");
        LOG.error("Checksum mismatch(" + conn.getCatalog() + "." + tableName +"):"+errMsg);
      }
      // Row counts are checked independently of the checksum, so both mismatch entries can appear
      // in one message; for example, a master count of 100 against a local 98 adds the second
      // entry.
      if ( nRows != numRows)
      {
        String errMsg = "MasterNumRows=" + numRows + ",SlaveNumRows=" + nRows;

        sb.append("NumRows Mismatch:MasterNumRows=" + errMsg + ":");
        LOG.error("NumRows mismatch("+ conn.getCatalog()+"."+tableName+"):"+errMsg);
      }

      // An empty builder means both checks passed, so the original bytes are returned unless the
      // error string was cleared earlier.
      if ( sb.length() == 0)
      {
        if ( recordUpdated)
        {
          data = BlobInspector.serialize(rec, ckDocSchema.getStorageEncoding(), ckDocSchema);
        }
        return data;
      }

      // checksum verifications done

      if (_checksumStatsNotifier != null)
      {
        _checksumStatsNotifier.notify(new ChecksumVerifierStatistics(),  new MonitoringUnit(key.getDbName(),
                                                                                            key.getPartitionId(), tableName, EspressoRequest.Type.GET));
      }

      // Throwing replaces the annotated record entirely, so nothing carrying the mismatch text is
      // returned to the caller.
      if (shouldThrowErrorOnChecksumMismatch(request))
      {
        throw new ChecksumMismatchException(sb.toString());
      }

      // Appended only after the throw decision, so the exception message omits the start key and
      // host that the stored record carries.
      sb.append("startKey="+ startKey + ":VerifiedBy:");

      //Doc has error-string field. Use that to log error from this host
      try
      {
        // Names the verifying host in the error string; if the local name cannot be resolved,
        // "Unknown host" is used instead.
        String host = InetAddress.getLocalHost().getCanonicalHostName();
        sb.append(host);
      } catch (UnknownHostException e)
      {
        sb.append("Unknown host");
      }

      // The mismatch text travels inside the returned record's errorString, so the stored copy
      // carries the failure.
      rec.put("errorString", sb.toString());
      data = BlobInspector.serialize(rec, ckDocSchema.getStorageEncoding(), ckDocSchema);
      return data;
    } catch ( SQLException e)
    {
      LOG.warn("Exception when verifying checksum(" +  conn.getCatalog()+"."+tableName+"):" +e.toString());
      throw e;
    } catch ( BlobParsingException e)
    {
      LOG.warn("Could not re-serialize record after checksum mismatch(" +  conn.getCatalog()+"."+tableName+"):" +e.toString());
      throw e;
    } finally
    {
      // Both closes are attempted before any close failure is rethrown. A throw from this finally
      // block replaces whatever the try block was returning or throwing.
      SQLException e = null;

      if ( null != rs)
      {
        try { rs.close(); } catch (SQLException x) { e = x; LOG.warn("Could not close Resultset(" + conn.getCatalog()+"." +tableName+"):" + x.toString()); }
      }

      if ( null != pstmt)
      {
        try { pstmt.close(); } catch (SQLException x) { e = x; LOG.warn("Could not close PreparedStatement(" + conn.getCatalog()+"." +tableName+"):" + x.toString());  }
      }

      if ( null != e)
      {
        throw e;
      }
    }
  }
  
  /**
   * Each flag applies to only one request kind. With just the DR flag set, a mismatch throws for
   * DR requests, while replication events get an annotated record instead.
   */
  private boolean shouldThrowErrorOnChecksumMismatch(StoreRequest req)
  {
    if ( (_config.getThrowErrorOnDrEventChecksumMismatch() && req.isDRRequest()) ||
        (_config.getThrowErrorOnDatabusReplicationEventChecksumMismatch() && req.isDatabusConsumerReplicationEvent()))
      return true;

    return false;
  }

  /**
   * Iteration itself is done by MySqlTabletIterator, which is given the read pool and fetchSize so
   * it can take connections itself.
   */
  @Override
  public Iterator<Resource> iterator(DBSchema dbSchema, TableSchema tableSchema, int partitionId, int fetchSize)
      throws EspressoException
  {
    final ConnectionPool pool =  _readPool;
    return new MySqlTabletIterator(dbSchema, tableSchema,partitionId, pool, fetchSize);
  }

  /**
   * Works on the caller's connection, which is neither released nor closed here. The two integer
   * columns of the first row form the SCN, and (-1, -1) is returned when no row exists.
   */
  @Override
  protected EspressoSCN getWatermark(Connection conn, String dbName,
				     int partition) throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    EspressoSCN mark = null;
    try
      {
	stmt = MySqlStatementFactory.generateGetWatermark(conn, dbName,partition);
	rs = stmt.executeQuery();
	if ( rs.next())
	  {
	    mark = new EspressoSCN(rs.getInt(1), rs.getInt(2));
	  }
	else
	  {
	    mark = new EspressoSCN(-1,-1);
	  }
      }
    finally
      {
	if ( rs != null)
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
	if (stmt != null)
	  {
	    try
	      {
		stmt.close();
	      }
	    catch (SQLException e)
	      {
		LOG.warn("Error closing SQL Delete statement", e);
	      }
	  }
      }
    return mark;
  }
  
  /**
   * The slave wait is requested only when configuration enables it and the call serves a user
   * request; the timeout is passed through unchanged. A failing query is logged and the method
   * returns null, a missing row yields (-1, -1), and a failure while closing is rethrown wrapped
   * in a new SQLException.
   */
  @Override
  protected EspressoSCN getCommitSCN(Connection conn, boolean isUserRequest) throws SQLException
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    EspressoSCN mark = null;
    // we want to check slave only for user requests
    boolean waitForSlave = _config.getWaitForSlave() && isUserRequest;

    try
    {
      stmt = MySqlStatementFactory.generateGetCommitSCN(conn, waitForSlave,  _config.getSlaveTimeOut());
      rs = stmt.executeQuery();
      if ( rs.next())
      {
        // Unlike getWatermark, the commit SCN comes from a single long column, using the
        // one-argument SCN constructor.
        mark = new EspressoSCN(rs.getLong(1));
      }
      else
      {
        mark = new EspressoSCN(-1,-1);
        LOG.warn("failed to retrieve commit scn " + waitForSlave + _config.getSlaveTimeOut());
      }
    }
    catch(SQLException e) {
      LOG.warn("exception in retrieving commit scn " + waitForSlave + _config.getSlaveTimeOut());
    }
    finally
    {
      if ( rs != null)
      {
        try
        {
          rs.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Failed to close resultSet", e);
          throw new SQLException(e);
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
          LOG.warn("Error closing SQL Delete statement", e);
          throw new SQLException(e);
        }
      }
    }
    return mark;
  }

  /**
   * No catalog is set here; the statement receives dbName and partition directly. SQL failures are
   * logged and not rethrown, so callers get no signal that the write failed.
   */
  @Override
  public void setGeneration(int generation, String dbName, int partition, RequestProcessingStats stats)
  {
    Connection conn = null;
    final ConnectionPool pool =  _readPool;
    long startT = System.nanoTime();
    PreparedStatement stmt = null;

    try
    {
      conn = getConnection(pool, stats);

      stmt = MySqlStatementFactory.generateSetGeneration(conn, generation, dbName, partition);
      stmt.execute();
    } catch (SQLException e)
    {
      LOG.error("SQLException during setting generation ID", e);
    }
    finally
    {
      if (null != stats)
      {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS) );
      }

      if (stmt != null)
      {
        try
        {
          stmt.close();
        } catch (SQLException e)
        {
          LOG.warn("Error closing SQL Delete statement", e);
        }
      }
      if (conn != null)
      {
        pool.releaseConnection(conn);
        conn = null;
      }
    }

  }
  
  /**
   * Same shape as setGeneration: one statement on a pooled connection, with failures logged rather
   * than thrown and latency recorded in the finally block.
   */
  @Override
  public void setSequence(int sequence, String dbName, int partition, RequestProcessingStats stats)
  {
    Connection conn = null;
    final ConnectionPool pool =  _readPool;
    long startT = System.nanoTime();
    PreparedStatement stmt = null;

    try
    {
      conn = getConnection(pool, stats);

      stmt = MySqlStatementFactory.generateSetSequence(conn, sequence, dbName, partition);
      stmt.execute();
    } catch (SQLException e)
    {
      LOG.error("SQLException during setting generation ID", e);
    }
    finally
    {
      if (null != stats)
      {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS) );
      }

      if (stmt != null)
      {
        try
        {
          stmt.close();
        } catch (SQLException e)
        {
          LOG.warn("Error closing SQL Delete statement", e);
        }
      }
      if (conn != null)
      {
        pool.releaseConnection(conn);
        conn = null;
      }
    }

  }

  /**
   * Derives the MySQL database name from dbName and partitionId, then writes the SCN on a pooled
   * connection. Failures are only logged.
   */
  @Override
  public void setSCN(String dbName, int partitionId, EspressoSCN scn, RequestProcessingStats stats)
  {
    Connection conn = null;
    final ConnectionPool pool =  _readPool;
    long startT = System.nanoTime();
    PreparedStatement stmt = null;
    try
    {
      conn = getConnection(pool, stats);
      stmt = MySqlStatementFactory.generateSetSCN(conn, scn, MySqlStatementFactory.getDBName(dbName, partitionId));
      stmt.execute();
    } catch (SQLException e)
    {
      LOG.error("SQLException during setting generation ID for " + dbName +"_"+partitionId+"("+scn+")", e);
    }
    finally
    {
      if (null != stats)
      {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS) );
      }
      if (stmt != null)
      {
        try
        {
          stmt.close();
        } catch (SQLException e)
        {
          LOG.warn("Error closing SQL Delete statement", e);
        }
      }
      if (conn != null)
      {
        pool.releaseConnection(conn);
        conn = null;
      }
    }
  }

  /**
   * Uses the caller's connection and leaves it open, so the SCN write joins whatever transaction
   * that connection is in; failures are only logged.
   */
  @Override
  public void setSCN(Connection conn, EspressoSCN scn, String mysqlDbName)
  {
    PreparedStatement stmt = null;
    try{
      stmt = MySqlStatementFactory.generateSetSCN(conn, scn, mysqlDbName);
      stmt.execute();
    }
    catch (SQLException e) {
      LOG.error("SQLException during setting generation ID", e);
    }
    finally
    {

      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Error closing SQL Delete statement", e);
        }
      }
    }
  }

  /**
   * Name mapping comes entirely from MySqlStatementFactory; the per-key overload below uses the
   * same factory.
   */
  @Override
  public String getDBName(String name, int partitionId)
  {
    return MySqlStatementFactory.getDBName(name, partitionId);
  }

  @Override
  public String getDBName(PartitionAwareResourceKey key)
  {
    return MySqlStatementFactory.getDBName(key);
  }

  /**
   * Each statement override in this group forwards unchanged to MySqlStatementFactory, which holds
   * all the MySQL SQL text.
   */
  @Override
  public PreparedStatement generateGetStatement(Connection conn,
                                                TableSchema tableSchema,
                                                PartitionAwareResourceKey key,
                                                int start,
                                                int count,
                                                boolean getData,
                                                ReadMode mode)
      throws SQLException
  {
    return MySqlStatementFactory.generateGetStatement(conn, tableSchema, key, start, count,
                                                      getData, mode);
  }

  @Override
  public PreparedStatement generateSinglePartitionMultiGetSQL(Connection conn,
                                            TableSchema tableSchema,
                                            List<StoreRequest> requests,
                                            boolean getData)
      throws SQLException
  {
    return MySqlStatementFactory.generateSinglePartitionMultiGetSQL(conn, tableSchema, requests, getData);
  }

  @Override
  public PreparedStatement generateInsertStatement(Connection conn,
                                                   TableSchema tableSchema,
                                                   PartitionAwareResourceKey key,
                                                   byte[] data,
                                                   String etag,
                                                   Integer flags,
                                                   String rstate,
                                                   Long expires,
                                                   List<Condition> conditions,
                                                   long currentTime,
                                                   int schemaVersion)
      throws SQLException
  {
    // The factory takes currentTime before conditions, unlike this method's parameter order, so
    // the arguments are reordered here.
    return MySqlStatementFactory.generateInsertStatement(conn, tableSchema, key, data, etag, flags, rstate, expires,currentTime, conditions, schemaVersion);
  }

  @Override
  public PreparedStatement generateUpdateStatement(Connection conn,
                                                   TableSchema tableSchema,
                                                   PartitionAwareResourceKey key,
                                                   byte[] updatedBlob,
                                                   String etag,
                                                   Integer flags,
                                                   String rstate,
                                                   Long expires,
                                                   long currentTime,
                                                   int schemaVersion)
      throws SQLException
  {
    return MySqlStatementFactory.generateUpdateStatement(conn, tableSchema, key, updatedBlob, etag, flags, rstate, expires, currentTime,schemaVersion);
  }

  @Override
  public PreparedStatement generateDeleteStatement(Connection conn,
                                                   TableSchema tableSchema,
                                                   StoreRequest request,
                                                   List<Condition> conditions)
      throws SQLException
  {
    return MySqlStatementFactory.generateDeleteStatement(conn, tableSchema, request, conditions);
  }

  @Override
  public PreparedStatement generateDeleteStatement(Connection conn,
                                                   TableSchema tableSchema,
                                                   List<StoreRequest> requests,
                                                   List<Condition> conditions)
      throws SQLException
  {
    return MySqlStatementFactory.generateDeleteStatement(conn, tableSchema, requests, conditions);
  }


  /**
   * Tells callers this engine supports checksum computation and verification.
   */
  @Override
  public boolean isEspressoChecksumSupported()
  {
    return true;
  }

  /**
   * Shuts down the parent first, then the batch processor if one was created.
   */
  @Override
  public void shutDown()
  {
    super.shutDown();
    if (_batchProcessor != null)
    {
      _batchProcessor.shutdown();
    }
  }

  /**
   * Returns the BatchProcessor's insert result, or 0 when there is no processor or the insert
   * throws. The target is the per-partition MySQL database name, not the logical database name.
   */
  @Override
  public long batchput(StoreRequest request, RequestProcessingStats stats)
  {
    if (_batchProcessor == null)
    {
      LOG.error("Batch processor is not available");
      return 0;
    }
    try
    {
      return _batchProcessor.insert(getDBName(request.getKey()), //need mysql_name for batchProcessor.
                                    request.getTableSchema().getName(),
                                    request.getRequest().getContainedRequests());
    } catch (EspressoException e)
    {
      LOG.error(e);
      return 0;
    }
  }


  /**
   * Issues one DROP per partition, numbered 0 to numPartitions-1, each as its own DDL call. A
   * failure stops the loop with the earlier partitions already dropped; true is returned only
   * after all succeed.
   */
  public boolean dropDatabase(DBSchema dbSchema)
      throws EspressoException
  {

    for (int partitionId = 0; partitionId < dbSchema.getPartitionManager().getNumPartitions(); partitionId++)
    {
      String dropDBSql = MySqlStatementFactory.generateDropDatabase(dbSchema.getName(),partitionId);
      executeDDLStatement(dropDBSql);
    }
    return true;
  }

  @Override
  public void dropDatabasePartition(String dbName, int partition)
      throws EspressoException {
    // Runs through executeDDLStatement, so the drop is made with binary logging off.
    String dropDBSql = MySqlStatementFactory.generateDropDatabase(dbName, partition);
    executeDDLStatement(dropDBSql);
  }

  /**
   * Drops the table's tablet in every partition, in partition order, stopping at the first
   * failure.
   */
  public boolean dropTable(DBSchema dbSchema, TableSchema tableSchema)
      throws EspressoException
  {

    for (int partitionId = 0; partitionId < dbSchema.getPartitionManager().getNumPartitions(); partitionId++)
    {
      dropTablet(tableSchema, partitionId);
    }
    return true;
  }

  /**
   * One DDL statement drops the table's copy in a single partition database.
   */
  @Override
  public void dropTablet(TableSchema tableSchema, int partitionId)
      throws EspressoException
  {
    String dbName = tableSchema.getDBName();
    String dropTabletSql = MySqlStatementFactory.generateDropTablet(dbName,
                                                                    tableSchema.getName(),
                                                                    partitionId);
    executeDDLStatement(dropTabletSql);

  }

  /**
   * Creates one MySQL database per partition, from 0 to numPartitions-1. A failure stops the loop
   * with the earlier databases left in place.
   */
  public boolean createDatabase(DBSchema dbSchema)
      throws EspressoException
  {
    int numPartitions = dbSchema.getPartitionManager().getNumPartitions();

    for (int partitionId = 0; partitionId < numPartitions; partitionId++)
    {
      String createDBSql = MySqlStatementFactory.generateCreateDatabase(dbSchema.getName(), partitionId);
      executeDDLStatement(createDBSql);
    }
    return true;
  }


  @Override
  public boolean createDatabasePartition(String dbName, int partition)
      throws EspressoException {
    // Runs through executeDDLStatement, so the create is made with binary logging off.
    String createDBSql = MySqlStatementFactory.generateCreateDatabase(dbName, partition);
    executeDDLStatement(createDBSql);
    return true;
  }

  /**
   * Asks JDBC metadata for a base table of this name inside the partition's database; a metadata
   * failure becomes an exception that wraps the SQLException.
   */
  @Override
  public boolean doesTableExist(String dbName, int partition, String tableName)
      throws EspressoException {
    final ConnectionPool pool =  _readPool;
    Connection conn = getConnection(pool, null);
    ResultSet rs = null;
    try {
      DatabaseMetaData dbMeta = conn.getMetaData();
      // Copying the empty array gives a one-slot array, which is then set to "TABLE" so views and
      // other object types are excluded.
      String[] tableTypes = Arrays.copyOf(new String[0], 1);
      tableTypes[0] = "TABLE";
      rs = dbMeta.getTables(getDBName(dbName, partition), null, tableName, tableTypes);
      if (null != rs && rs.next())
        return true;
      else
        return false;
    }
    catch (SQLException e)
    {
      LOG.warn("Could not execute sql for " + dbName+"_"+partition+"."+ tableName, e);
      throw new EspressoException("Failed to execute sql for " + dbName+"_"+partition+"."+tableName, e);
    }
    finally
    {
      if (null != rs)
      {
        try
        {
          rs.close();
        } catch (SQLException e)
        {
          LOG.warn("Failed to close resultSet for " + dbName+"_"+partition+"."+tableName, e);
        }
      }
      if (null != conn)
      {
        try
        {
          conn.close();
        }
        catch (SQLException e)
        {
          LOG.warn("Could not close Connection for "+ dbName+"_"+partition+"."+tableName, e);
        }
      }
    }
  }

  /**
   * Runs the factory's delete of checksum records, parameterized by nDays, in the partition's
   * database with autocommit on, so the delete commits as soon as it executes. SQL failures
   * propagate to the caller.
   */
  public void deleteOldChecksumRecords(String dbName,
                                       int partition,
                                       int nDays)
      throws SQLException
  {
    final ConnectionPool pool =  _readPool;
    Connection conn = getConnection(pool, null);
    PreparedStatement pstmt = null;

    // The connection is not released directly here; the finally block calls comState.close()
    // instead.
    CommitState comState = new CommitState(conn, pool, this, false);

    try
    {
      if (!conn.getAutoCommit())
      {
        conn.setAutoCommit(true);
      }

      setCatalog(conn, MySqlStatementFactory.getDBName(dbName, partition));
      pstmt = MySqlStatementFactory.generateDeleteOldChecksumRecordsStatement(conn, nDays);
      pstmt.execute();
    } catch (SQLException e)
    {
      throw e;
    }
    finally
    {
      if (pstmt != null)
      {
        pstmt.close();
      }

      if (conn != null)
      {
        comState.close();
      }
    }
  }


  public void createTable(DBSchema dbSchema, TableSchema tableSchema, boolean deleteIfExists)
      throws EspressoException
  {

    for (int partitionId = 0; partitionId < dbSchema.getPartitionManager().getNumPartitions(); partitionId++)
    {
      createTablet(tableSchema, partitionId, deleteIfExists);
    }
  }

  @Override
  public void createTablet(TableSchema tableSchema, int partitionId, boolean deleteIfExists)
      throws EspressoException
  {
    tableSchema.getDBName();

    List<String> createTableSql;

    createTableSql = MySqlStatementFactory.generateCreateTabletSQL(tableSchema,
                                                                   partitionId,
                                                                   deleteIfExists
    );
    for ( String instruction: createTableSql) {
      executeDDLStatement(instruction);
    }
  }

  @Override
  public boolean databasePartitionExists(String dbName, int partition)
      throws EspressoException
  {
    String mysqlDbName = getDBName(dbName, partition);
    Statement stmt = null;
    ResultSet rs = null;

    final ConnectionPool pool =  _readPool;
    Connection conn = getConnection(pool, null);

    try
    {
      String sql = "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME = ?";
      PreparedStatement pstmt = conn.prepareStatement(sql);
      stmt = pstmt;
      pstmt.setString(1, mysqlDbName);
      rs = pstmt.executeQuery();
      return rs.first();
    }
    catch (SQLException e)
    {
      throw new EspressoException("Error while trying to check if " + mysqlDbName + " exists", e);
    }
    finally
    {
      if (null != rs)
      {
        try
        {
          rs.close();
        }
        catch (SQLException e)
        {
          LOG.error("Error occurred while closing result set. Was checking if " + mysqlDbName + " exists.", e);
        }
      }
      if (null != stmt)
      {
        try
        {
          stmt.close();
        }
        catch (SQLException e)
        {
          LOG.error("Error occurred while closing statement. Was checking if " + mysqlDbName + " exists.", e);
        }
      }
      pool.releaseConnection(conn);
    }

  }

  /**
   * Runs a batch in two steps on separate connections: first find the key that ends a batch of
   * maxRows rows from startKey, then checksum that range and store the record. The recorded
   * latency covers both steps.
   */
  public ChecksumResult computeAndInsertChecksum(SchemaRetriever schemaRetriever,
                                                 DBSchema dbSchema,
                                                 TableSchema tableSchema,
                                                 PartitionAwareResourceKey startKey,
                                                 int maxRows,
                                                 int batchNum,
                                                 RequestProcessingStats stats)
      throws SQLException,
      EspressoException
  {
    long startT = System.nanoTime();

    try
    {
      PartitionAwareResourceKey endKey = generateLastChecksumKey( schemaRetriever,  tableSchema,
                                                                  startKey,  maxRows,
                                                                  batchNum,  stats);

      return computeAndInsertChecksum( schemaRetriever, dbSchema, tableSchema,
                                       startKey,
                                       endKey,
                                       maxRows, batchNum, stats);
    }
    finally
    {
      if (null != stats)
      {
        stats.setMysqlLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS) );
      }
    }
  }

  /**
   * Finds the key that closes a batch, using a transaction on its own connection in the start
   * key's partition database. It returns null when the query yields no row; the compute step then
   * treats the range as having no upper bound.
   */
  private PartitionAwareResourceKey generateLastChecksumKey(SchemaRetriever schemaRetriever,
                                                           TableSchema tableSchema,
                                                           PartitionAwareResourceKey startKey,
                                                           int maxRows,
                                                           int batchNum,
                                                           RequestProcessingStats stats)
      throws SQLException
  {
    final ConnectionPool pool =  _readPool;
    Connection conn = getConnection(pool, stats);
    PartitionAwareResourceKey endKey = null;

    CommitState comState = new CommitState(conn, pool, this, false);

    try
    {
      try
      {
        if (conn.getAutoCommit())
        {
          conn.setAutoCommit(false);
        }

        setCatalog(conn, MySqlStatementFactory.getDBName(startKey));

        ResultSet rs = null;
        PreparedStatement pstmt = null;
        String sql = MySqlStatementFactory.generateLastChecksumKeyStatement(tableSchema, startKey);
        LOG.debug("SQL is " + sql + ". Start Key " + startKey.toString() + ", maxRows " + maxRows);

        pstmt = conn.prepareStatement(sql);
        // The factory receives maxRows - 1 (for example 999 for a batch of 1000) and no end key.
        MySqlStatementFactory.populateLastChecksumKey(pstmt, tableSchema, startKey, null, maxRows -1 );
        rs = pstmt.executeQuery();
        if (rs.next())
        {
          // The key columns of the returned row become a full key carrying the start key's
          // partition.
          endKey =  getPartitionKeyFromRs(tableSchema, startKey, rs);
        }
        return  endKey;
      } catch (SQLException e)
      {
        // The failure is marked on comState before it propagates; close() in the finally block
        // runs in both cases.
        comState.setError();
        throw e;
      }
    }
    finally
    {
      comState.close();
    }
  }

  /**
   * Returns an empty result without touching the database when both keys are null. Otherwise it
   * runs the checksum and insert on one connection, marks comState with the error on any failure,
   * and turns IOException into a generic failure exception.
   */
  private ChecksumResult computeAndInsertChecksum( SchemaRetriever schemaRetriever,
                                                   DBSchema dbSchema,
                                                   TableSchema tableSchema,
                                                   PartitionAwareResourceKey startKey,
                                                   PartitionAwareResourceKey endKey,
                                                   int maxRows,
                                                   int batchNum,
                                                   RequestProcessingStats stats)
      throws SQLException,
      EspressoException
  {
    if ( null == startKey && null == endKey){

      return new ChecksumResult(null, 0);
    }

    final ConnectionPool pool =  _readPool;
    Connection conn = getConnection(pool, stats);
    CommitState comState = new CommitState(conn, pool, this, false);

    try
    {
      // With autocommit off, the checksum query and the checksum-record insert share one
      // transaction on this connection.
      if (conn.getAutoCommit())
      {
        conn.setAutoCommit(false);
      }

      setCatalog(conn, MySqlStatementFactory.getDBName(startKey));

      ChecksumResult result = computeAndInsertChecksum(conn, schemaRetriever, dbSchema, tableSchema,
                                                       startKey, endKey, maxRows, batchNum);
      return result;
    }
    catch ( EspressoException e)
    {
      comState.setError();
      throw e;
    }
    catch (IOException e)
    {
      comState.setError();
      throw new EspressoException("computeAndInsertChecksum failed");
    }
    catch (SQLException e)
    {
      comState.setError();
      throw e;
    }
    finally
    {
      comState.close();
    }
  }

  /**
   * Checksums the rows from startKey to endKey (no upper bound when endKey is null), then writes a
   * record holding the range, batch number, row count, checksum and local host name through
   * create() on the same connection. It returns the end key and row count, or (null, 0) when the
   * range held no rows, which still writes a record.
   */
  private ChecksumResult computeAndInsertChecksum(Connection conn,
                                                  SchemaRetriever schemaRetriever,
                                                  DBSchema dbSchema,
                                                  TableSchema tableSchema,
                                                  PartitionAwareResourceKey startKey,
                                                  PartitionAwareResourceKey endKey,
                                                  int maxRows,
                                                  int batchNum)
      throws SQLException,
      IOException,
      EspressoException
  {
    ResultSet rs = null;
    PreparedStatement pstmt = null;
    String dbName = dbSchema.getName();
    try
    {
      String sql = MySqlStatementFactory.generateComputeChecksumStatement(tableSchema, startKey, endKey);
      pstmt = conn.prepareStatement(sql);

      MySqlStatementFactory.populateGenerateChecksumStatement(pstmt, tableSchema, startKey, endKey);

      rs = pstmt.executeQuery();
      rs.next();

      // Column aliases checksum, start_key and nrows come from the generated checksum statement;
      // start_key is the first key actually found, not the requested one.
      long chksum = rs.getLong("checksum");
      String startKeyUrl = rs.getString("start_key");
      int nRows = rs.getInt("nrows");

      // Closed early so that the insert through create() does not run with this result set still
      // open; the nulls keep the finally block from closing them again.
      rs.close();
      rs = null;
      pstmt.close();
      pstmt = null;

      //insert checksum entry
      String[] chksumEntryKey = new String[2];
      // Uses the smallest non-negative integer whose string form maps to this partition, so the
      // checksum row is stored in the same partition as the data it covers.
      chksumEntryKey[0] = "" + findKeyInPartition(startKey.getPartitionId(), dbSchema);
      chksumEntryKey[1] = tableSchema.getName();

      // Stored in table checksum_esp with up to 3 key parts, of which two are supplied: the
      // partition key and the table name, which verifyChecksum reads back as part 1.
      PartitionAwareResourceKey key = new  PartitionAwareResourceKey(dbName,
          "checksum_esp",
          chksumEntryKey,
          3,
          startKey.getPartitionId());

      Map<String, Object> chksumRecordMap = new HashMap<String, Object>();

      chksumRecordMap.put("startKey", startKeyUrl);
      // endKey is left out when the range is open-ended, which verifyChecksum reads back as a null
      // end key.
      if ( null != endKey)
      {
        chksumRecordMap.put("endKey", endKey.toString());
      }
      chksumRecordMap.put("batchNumber", batchNum);
      chksumRecordMap.put("numRows", nRows);
      chksumRecordMap.put("masterChecksum", chksum);
      chksumRecordMap.put("checksumSource", InetAddress.getLocalHost().getCanonicalHostName());

      // The record is written as JSON from the map and stored through the parent's create() with
      // the checksum table schema.
      byte[] chksumRecordBytes = BlobInspector.getJsonFromMap(chksumRecordMap);
      StoreRequest request = new StoreRequest(new PartitionAwareEspressoRequest(
          EspressoRequest.Type.PUT,
          key,
          null,
          chksumRecordBytes,
          null),
          dbSchema, new ChecksumTableSchemaImpl(dbSchema.getName()), schemaRetriever);
      StoreResponse rsp = create(request, conn, null);
      // A failed insert becomes an exception, so the caller never gets a result for a batch whose
      // checksum was not stored.
      if ( !OperationResult.isSuccess(rsp.getOperationResult()))
      {
        throw new EspressoException("Could not insert checksum");
      }

      // An empty range ends the batching: the result has a null end key and 0 rows even though a
      // record was written.
      if ( 0 == nRows)
      {
        return new ChecksumResult(null, 0);
      }
      return new ChecksumResult(endKey, nRows);
    } finally
    {
      SQLException e = null;
      if ( null != rs)
      {
        try { rs.close(); } catch (SQLException x) { e = x; LOG.warn("Could not close ResultSet:" + x.toString()); }
      }

      if ( null != pstmt)
      {
        try { pstmt.close(); } catch (SQLException x) { e = x; LOG.warn("Could not close PreparedStatement" + x.toString());  }
      }

      if ( null != e)
      {
        throw e;
      }
    }
  }

  /**
   * Reads columns 1 to maxKeyParts of the current row into key parts, following the table's
   * key-part types in order. A type outside INT, LONG and STRING leaves its slot null.
   */
  private PartitionAwareResourceKey getPartitionKeyFromRs(TableSchema tableSchema,
                                           PartitionAwareResourceKey startKey,
                                           ResultSet rs)
      throws SQLException
  {
    String[] keyUri = new String[startKey.getMaxKeyParts()];

    for ( int i = 1; i <= keyUri.length; i ++)
    {
      KeyPartType keyPart = tableSchema.getKeyPartTypes().get(i-1);

      switch(keyPart.getType())
      {
        case INT :
          int keyPartValue = rs.getInt(i);
          keyUri[i-1] = Integer.toString(keyPartValue);
          break;
        case LONG :
          long keyPartValueL = rs.getLong(i);
          keyUri[i-1] = Long.toString(keyPartValueL);
          break;
        case STRING :
          String keyPartValueS = rs.getString(i);
          keyUri[i-1] = keyPartValueS;
          break;
        default :
          break;
      }
    }

    PartitionAwareResourceKey row = new PartitionAwareResourceKey(tableSchema.getDBName(),
        tableSchema.getName(),
        keyUri,
        startKey.getMaxKeyParts(),
        startKey.getPartitionId());

    return row;
  }

  /**
   * Counts up from 0, asking the partition manager where each string "0", "1", … lands, and
   * returns the first one that maps to partitionId. Example: if "0" maps to 4 and "1" maps to 2,
   * partition 2 gets 1.
   */
  private int findKeyInPartition(int partitionId, DBSchema dbSchema)
  {
    PartitionManager manager = dbSchema.getPartitionManager();
    int ctr = 0;

    while ( true) {
      PartitionKey key = new SimplePartitionKeyImpl(String.valueOf(ctr));
      int ctrPartition = manager.getPartitionId(key);

      if ( ctrPartition == partitionId) {
        return ctr;
      }
      ctr ++;
    }
  }

  /**
   * Runs one statement with autocommit on and binary logging disabled for the session, so the
   * change is not written to MySQL's binary log. Failures are wrapped with the SQL text.
   */
  private boolean executeDDLStatement(String sql)
      throws EspressoException
  {
    final ConnectionPool pool =  _readPool;
    Connection conn = null;

    try
    {
      conn = getConnection(pool, null);

      if (!conn.getAutoCommit())
      {
        conn.setAutoCommit(true);
      }

      // Logging must be off before the statement runs; the order matters because the session
      // setting only affects statements that follow it.
      executeSQL(conn, "SET sql_log_bin = 0;");
      executeSQL(conn, sql);
      return true;
    } catch (SQLException e)
    {
      throw new EspressoException("Failure to execute:" + sql, e);
    }
    finally
    {
      if (conn != null)
      {
        try
        {
          // Re-enabling happens in finally, even after a failure. If it cannot be re-enabled, the
          // connection is evicted so a session with logging off is not handed out again.
          executeSQL(conn, "SET sql_log_bin = 1;");
        }
        catch (SQLException e)
        {
          pool.evictConnection(conn);
          conn = null;
          LOG.error("Cannot Re-enable binlog", e);
        }
        pool.releaseConnection(conn);
        conn = null;
      }

    }
  }

  /**
   * Prepares, executes and always closes one statement; failures propagate to the caller.
   */
  private void executeSQL(Connection conn, String sql)
      throws SQLException
  {
    PreparedStatement stmt = null;

    try
    {
      stmt = conn.prepareStatement(sql);
      stmt.execute();
    } finally
    {
      if (stmt != null)
      {
        stmt.close();
      }
    }
  }

  /**
   * The factory builds the load statement from the file path, partition and table schema; it then
   * runs in the partition's database.
   */
  public void bulkImport(String filePath, Partition p, TableSchema ts) throws EspressoException
  {
    String sql = null;
    sql = MySqlStatementFactory.generateBulkLoadStmt(filePath, p, ts);
    executeBulkSql(sql, p);

  }
  /**
   * Like executeDDLStatement, but without touching autocommit and with the catalog set from the
   * partition name. For example, database Music partition 3 selects "es_Music_3".
   */
  private void executeBulkSql(String sql, Partition p)
      throws EspressoException
  {

    final ConnectionPool pool =  _readPool;
    Connection conn = null;

    try
    {
      conn = getConnection(pool, null);
      executeSQL(conn, "SET sql_log_bin = 0;");
      // Set after logging is disabled and before the load, so the load runs in the partition
      // database with binary logging off.
      setCatalog(conn, "es_"+p.getDbName()+"_"+p.getPartitionId());
      executeSQL(conn, sql);
    } catch (SQLException e)
    {
      throw new EspressoException("Failure to execute:" + sql, e);
    }
    finally
    {

      if (conn != null)
      {
        try
        {
          executeSQL(conn, "SET sql_log_bin = 1;");
        }
        catch (SQLException e)
        {
          pool.evictConnection(conn);
          conn = null;
          LOG.error("Cannot Re-enable binlog", e);
        }
        if (conn != null)
        {
          pool.releaseConnection(conn);
          conn = null;
        }
      }
    }
  }

  /**
   * The database must exist before the table, so the two DDL calls run in this order, each with
   * binary logging off.
   */
  public void createStateTransitionAuditTable() throws EspressoException
  {
    String createDBSql = MySqlStatementFactory.generateCreateDatabase(AUDIT_DB);
    executeDDLStatement(createDBSql);
    String createTableSql = MySqlStatementFactory.generateCreateStateTransitionAuditTable(AUDIT_DB, STATE_TRANSITION_TABLE);
    executeDDLStatement(createTableSql);
  }

  /**
   * Builds an INSERT of one transition row and runs it in the audit database.
   */
  public void recordStateTransition(String dbName, Integer partitionId, String sessionID, String from, String to, int generation, int sequence) throws EspressoException
  {
    String sql = MySqlStatementFactory.generateInsertStateTransitionAudit(AUDIT_DB, STATE_TRANSITION_TABLE,
            dbName, partitionId, sessionID, from, to, generation, sequence);
    executeAuditSql(sql);
  }

  /**
   * Same shape as executeBulkSql, but the catalog is always the audit database; the connection is
   * evicted if binary logging cannot be re-enabled.
   */
  private void executeAuditSql(String sql)
          throws EspressoException
  {

    final ConnectionPool pool =  _readPool;
    Connection conn = null;

    try
    {
      conn = getConnection(pool, null);
      executeSQL(conn, "SET sql_log_bin = 0;");
      setCatalog(conn, AUDIT_DB);
      executeSQL(conn, sql);
    } catch (SQLException e)
    {
      throw new EspressoException("Failure to execute:" + sql, e);
    }
    finally
    {

      if (conn != null)
      {
        try
        {
          executeSQL(conn, "SET sql_log_bin = 1;");
        }
        catch (SQLException e)
        {
          pool.evictConnection(conn);
          conn = null;
          LOG.error("Cannot Re-enable binlog", e);
        }
        if (conn != null)
        {
          pool.releaseConnection(conn);
          conn = null;
        }
      }
    }
  }

  /**
   * Returns every audit row as a map from column name to string value, or an empty list when the
   * table has none. Any SQL failure becomes an exception that wraps it.
   */
  public List<Map<String, String>> getStateTransitions() throws EspressoException
  {
    final ConnectionPool pool =  _readPool;
    Connection conn = null;
    List<Map<String, String>> ret = new ArrayList<Map<String, String>>();
    ResultSet rs = null;
    PreparedStatement stmt = null;
    try
    {
      conn = getConnection(pool, null);
      // The statement receives the audit database and table names directly; the catalog is set
      // afterwards, before it runs.
      stmt = MySqlStatementFactory.getStateTransitionSelectStmt(conn, AUDIT_DB, STATE_TRANSITION_TABLE);
      setCatalog(conn, AUDIT_DB);
      rs = stmt.executeQuery();
      ResultSetMetaData rsMetaData = rs.getMetaData();
      int numColumns = rsMetaData.getColumnCount();

      while (rs.next())
      {
        Map<String,String> row = new HashMap<String,String>();
        for(int i=1; i<=numColumns; ++i)
        {
          String columnName = rsMetaData.getColumnName(i);
          // assume all fields are strings
          row.put(columnName, rs.getString(columnName));
        }
        ret.add(row);
      }
    } catch (SQLException e)
    {
      throw new EspressoException("Failed to retrieve state transitions", e);
    }
    finally
    {
      if (null != rs)
      {
        try
        {
          rs.close();
        } catch (SQLException e)
        {
          LOG.warn("Failed to close resultSet", e);
        }
      }
      if (null != stmt)
      {
        try
        {
          stmt.close();
        } catch (SQLException e)
        {
          LOG.warn("Error closing SQL select statement", e);
        }

      }

      if(null != conn)
      {
        pool.releaseConnection(conn);
      }
    }
    return ret;
  }

  public void clearStateTransitions() throws EspressoException
  {
    String table = AUDIT_DB + "." + STATE_TRANSITION_TABLE;
    // Deletes every row of the audit table, using the database-qualified name
    // "AuditDB.state_transition".
    String sql = "DELETE FROM " + table;
    executeAuditSql(sql);
  }

  public MySqlStorageEngine.StaticConfig getStaticConfig()
  {
    return _config;
  }

  @Override
  public void backupPartition(Partition partition,
                              NamedPipe pipe,
                              String backupParentDirectory)
      throws BackupException
  {
    // Backup and restore calls in this group pass straight to the delegate built in the
    // constructor.
    _backupRestorable.backupPartition(partition, pipe, backupParentDirectory);
  }


  @Override
  public void cancelBackup(Partition partition)
  {
    _backupRestorable.cancelBackup(partition);
  }


  @Override
  public void restorePartition(Partition partition,
                               String restoreParentDirectory)
      throws RestoreException
  {
    _backupRestorable.restorePartition(partition, restoreParentDirectory);
  }

  @Override
  public void cancelRestore(Partition partition)
  {
    _backupRestorable.cancelRestore(partition);
  }

  @Override
  public BackupRestorableType getStoreType()
  {
    // The assert runs only when assertions are enabled; the method returns MySQL either way.
    assert(_backupRestorable.getStoreType() == BackupRestorableType.MySQL);
    return BackupRestorableType.MySQL;
  }

  @Override
  public EspressoSCN getPersistedSCN(Partition partition)
      throws EspressoException
  {
    return _backupRestorable.getPersistedSCN(partition);
  }

  @Override
  public double getBackupProgress(Partition partition)
  {
    return _backupRestorable.getBackupProgress(partition);
  }

  @Override
  public double getRestoreProgress(Partition partition)
  {
    return _backupRestorable.getRestoreProgress(partition);
  }

  @Override
  public void setInflightBackupRestoreMap(ConcurrentHashMap<Partition,LongRunningJobProgress> hashMap)
  {
    _backupRestorable.setInflightBackupRestoreMap(hashMap);
  }

  /**
   * Every partition counts as backupable, whatever partition is passed.
   */
  @Override
  public boolean isBackupable(Partition partition)
  {
    return true;
  }

  /**
   * Every partition counts as restorable, whatever partition is passed.
   */
  @Override
  public boolean isRestorable(Partition partition)
  {
    return true;
  }

  /**
   * Immutable settings produced by Config.build(), read by the constructors and by the slave-wait
   * and checksum-mismatch checks.
   */
  public static class StaticConfig {
    private final MySqlDbcpConnectionPool.StaticConfig _connectionPool;
    private final LISocketConnectionPool.StaticConfig _liSocketConnectionPool;
    private final int _batchFlushSize;
    private final boolean _batchDryRun;
    private final BatchProcessor.BatchMode _batchMode;
    private final MySqlBackupRestorable.StaticConfig _backupRestore;
    /**
     * Passed unchanged to the commit-SCN query as its timeout when the slave wait applies.
     */
    private final int _slaveTimeOutSec;
    private final boolean _waitForSlave;
    /**
     * Controls whether a checksum mismatch on a DR request throws instead of annotating the
     * record.
     */
    private final boolean _errorOnDrEventChecksumMismatch;
    private final boolean _errorOnDatabusReplicationEventChecksumMismatch;

    public StaticConfig(MySqlDbcpConnectionPool.StaticConfig connectionPool,
                        LISocketConnectionPool.StaticConfig liSocketConnectionPool,
                        int batchFlushSize, boolean batchDryRun,
                        BatchProcessor.BatchMode batchMode,
                        MySqlBackupRestorable.StaticConfig backupRestore,
                        int slaveTimeOut,
                        boolean waitForSlave,
                        boolean errorOnDrEventChecksumMismatch,
                        boolean errorOnDatabusReplicationEventChecksumMismatch)
    {
      _connectionPool = connectionPool;
      _liSocketConnectionPool = liSocketConnectionPool;
      _batchFlushSize = batchFlushSize;
      _batchDryRun = batchDryRun;
      _batchMode = batchMode;
      _backupRestore = backupRestore;
      _slaveTimeOutSec = slaveTimeOut;
      _waitForSlave = waitForSlave;
      _errorOnDatabusReplicationEventChecksumMismatch = errorOnDatabusReplicationEventChecksumMismatch;
      _errorOnDrEventChecksumMismatch = errorOnDrEventChecksumMismatch;
    }

    public int getSlaveTimeOut()
    {
      return _slaveTimeOutSec;
    }

    public boolean getWaitForSlave()
    {
      return _waitForSlave;
    }
    public MySqlDbcpConnectionPool.StaticConfig getConnectionPool()
    {
      return _connectionPool;
    }

    public int getBatchFlushSize()
    {
      return _batchFlushSize;
    }

    public LISocketConnectionPool.StaticConfig getLiSocketConnectionPool()
    {
      return _liSocketConnectionPool;
    }

    public boolean isBatchDryRun()
    {
      return _batchDryRun;
    }

    public BatchProcessor.BatchMode getBatchMode()
    {
      return _batchMode;
    }

    public MySqlBackupRestorable.StaticConfig getBackupRestore()
    {
      return _backupRestore;
    }

    public boolean getThrowErrorOnDrEventChecksumMismatch()
    {
      return _errorOnDrEventChecksumMismatch;
    }

    public boolean getThrowErrorOnDatabusReplicationEventChecksumMismatch()
    {
      return _errorOnDatabusReplicationEventChecksumMismatch;
    }
  }

  /**
   * Mutable builder filled through its getters and setters and turned into a StaticConfig by
   * build(); waitForSlave starts false and the slave timeout starts at 0.
   */
  public static class Config
      implements ConfigBuilder<MySqlStorageEngine.StaticConfig>
  {
    private MySqlDbcpConnectionPool.Config _connectionPool;
    private LISocketConnectionPool.Config _liSocketConnectionPool;
    private int _batchFlushSize;
    private boolean _batchDryRun;
    private String _batchMode;
    private MySqlBackupRestorable.Config _backupRestore;
    private boolean _waitForSlave = false;
    private int _slaveTimeoutSec = 0;
    private boolean _errorOnDrEventChecksumMismatch;
    private boolean _errorOnDatabusReplicationEventChecksumMismatch;

    public Config()
    {
      _connectionPool = new MySqlDbcpConnectionPool.Config();
      _liSocketConnectionPool = new LISocketConnectionPool.Config();
      _batchFlushSize = 200;
      _batchDryRun = false;
      _batchMode = BatchProcessor.BatchMode.JDBC.name();
      _backupRestore = new MySqlBackupRestorable.Config();
      _errorOnDrEventChecksumMismatch = false;
      _errorOnDatabusReplicationEventChecksumMismatch = false;
    }

    /**
     * Converts the batch mode string case-insensitively (for example "jdbc" becomes JDBC) and
     * builds the nested pool and backup configs. An unknown or null mode string is caught and
     * reported as an invalid-config error that lists the valid modes.
     */
    @Override
    public MySqlStorageEngine.StaticConfig build()
        throws InvalidConfigException
    {
      BatchProcessor.BatchMode batchMode = null;

      try
      {
        batchMode = BatchProcessor.BatchMode.valueOf(_batchMode.toUpperCase());
      } catch ( Exception e) {
        throw new InvalidConfigException("Invalid Batch Mode:" + _batchMode +
                                         ". Should be one of " + Arrays.toString(BatchProcessor.BatchMode.values()));
      }
      return new MySqlStorageEngine.StaticConfig(_connectionPool.build(),
                                                 _liSocketConnectionPool.build(),
                                                 _batchFlushSize,
                                                  _batchDryRun,
                                                 batchMode, _backupRestore.build(),
                                                 _slaveTimeoutSec, _waitForSlave,
                                                  _errorOnDrEventChecksumMismatch,
                                                  _errorOnDatabusReplicationEventChecksumMismatch);
    }

    public MySqlDbcpConnectionPool.Config getConnectionPool()
    {
      return _connectionPool;
    }

    public void setConnectionPool(MySqlDbcpConnectionPool.Config connectionPool)
    {
      this._connectionPool = connectionPool;
    }

    public LISocketConnectionPool.Config getLiSocketConnectionPool()
    {
      return _liSocketConnectionPool;
    }

    public void setLiSocketConnectionPool(LISocketConnectionPool.Config liSocketConnectionPool)
    {
      this._liSocketConnectionPool = liSocketConnectionPool;
    }

    public int getBatchFlushSize()
    {
      return _batchFlushSize;
    }

    public void setBatchFlushSize(int batchFlushSize)
    {
      this._batchFlushSize = batchFlushSize;
    }

    public boolean isBatchDryRun()
    {
      return _batchDryRun;
    }

    public void setBatchDryRun(boolean batchDryRun)
    {
      this._batchDryRun = batchDryRun;
    }

    public String getBatchMode()
    {
      return _batchMode;
    }

    public void setBatchMode(String batchMode)
    {
      this._batchMode = batchMode;
    }

    public void setBackupRestore(MySqlBackupRestorable.Config backupRestore){
      this._backupRestore = backupRestore;
    }
    public MySqlBackupRestorable.Config getBackupRestore(){
      return _backupRestore;
    }

    public boolean getErrorOnDatabusReplicationEventChecksumMismatch()
    {
      return _errorOnDatabusReplicationEventChecksumMismatch;
    }

    public void setErrorOnDatabusReplicationEventChecksumMismatch(boolean errorOnDatabusReplicationEventChecksumMismatch)
    {
      _errorOnDatabusReplicationEventChecksumMismatch = errorOnDatabusReplicationEventChecksumMismatch;
    }

    public boolean getErrorOnDrEventChecksumMismatch()
    {
      return _errorOnDrEventChecksumMismatch;
    }

    public void setErrorOnDrEventChecksumMismatch(boolean errorOnDrEventChecksumMismatch)
    {
      _errorOnDrEventChecksumMismatch = errorOnDrEventChecksumMismatch;
    }
  }
}
