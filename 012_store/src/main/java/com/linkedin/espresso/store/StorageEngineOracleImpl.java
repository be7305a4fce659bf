/*
 * Runs the JDBC storage engine against Oracle. Connection pools come from a Config, from named
 * pools in DataSourceConnectionManager, or are passed in directly, and auto-increment support is
 * turned off. Get, multi-get, insert, update and delete statements are built by
 * OracleStatementFactory, and an insert reads an int back from the statement's last parameter.
 * Schema management, SCN, generation and sequence methods only log at debug level, returning true
 * or EspressoSCN(1, 1) where a value is required. iterator throws, and both existence checks
 * report true without querying anything.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.api.DataSourceConnectionManager;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.TableSchema;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class StorageEngineOracleImpl extends StorageEngineJdbcImpl {
  public static final Logger LOG =
      Logger.getLogger(StorageEngineOracleImpl.class.getName());  public static final String READ_POOL_NAME =
      "ESPRESSO-ORACLE-READ-POOL";  public static final String WRITE_POOL_NAME =
      "ESPRESSO-ORACLE-WRITE-POOL";

  /**
   * Mutable holder for the read and write pools used by the Config constructor; a pool that was
   * never set is passed on as null.
   */
  static public class Config {
    private ConnectionPool _readConnectionPool;
    private ConnectionPool _writeConnectionPool;

    public ConnectionPool getReadConnectionPool() {
      return _readConnectionPool;
    }

    public void setReadConnectionPool(ConnectionPool readConnectionPool) {
      _readConnectionPool = readConnectionPool;
    }

    public ConnectionPool getWriteConnectionPool() {
      return _writeConnectionPool;
    }

    public void setWriteConnectionPool(ConnectionPool writeConnectionPool) {
      _writeConnectionPool = writeConnectionPool;
    }
  }


  public StorageEngineOracleImpl(Config config) {
    this(config.getReadConnectionPool(), config.getWriteConnectionPool());
  }

  /**
   * Default constructor. Uses the default {@link DataSourceConnectionManager} for connections
   */
  public StorageEngineOracleImpl() {
    // Looks up the read and write pools by READ_POOL_NAME and WRITE_POOL_NAME.
    this(DataSourceConnectionManager.getPool(READ_POOL_NAME),
        DataSourceConnectionManager.getPool(WRITE_POOL_NAME));
  }

  public StorageEngineOracleImpl(ConnectionPool readPool,
                                 ConnectionPool writePool) {
    super(readPool, writePool);
    // Tells the JDBC base class that auto-increment is not available for this database.
    setIsAutoIncSupported(false);
  }

  @Override
  public void setSequence(int sequence, String dbName, int partition, RequestProcessingStats stats) {
    // Sequence values are discarded; the call only logs.
    LOG.debug("This method should not be called");
  }

  @Override
  public void setSCN(String dbName, int partitionId,
      EspressoSCN scn, RequestProcessingStats stats) {
    LOG.debug("This method should not be called");
  }

  public boolean dropDatabase(DBSchema dbSchema)
  throws EspressoException {
    LOG.debug("This method should not be called");
    // Reports success without dropping anything.
    return true;
  }

  @Override
  public void dropDatabasePartition(String dbName, int partition)
  throws EspressoException {
    LOG.debug("This method should not be called");
  }

  public boolean dropTable(TableSchema tableSchema)
  throws EspressoException {
    LOG.debug("This method should not be called");
    return true;
  }

  @Override
  public void dropTablet(TableSchema tableSchema, int partitionId)
  throws EspressoException {
    LOG.debug("This method should not be called");
  }

  public boolean createDatabase(DBSchema dbSchema)
  throws EspressoException {
    LOG.debug("This method should not be called");
    // Reports success without creating anything.
    return true;
  }

  @Override
  public boolean createDatabasePartition(String dbName, int partition)
  throws EspressoException {
    LOG.debug("This method should not be called");
    // Returns true without creating a partition, matching databasePartitionExists, which also
    // reports true.
    return true;
  }

  public void createTable(TableSchema tableSchema, boolean deleteIfExists)
  throws EspressoException {
    LOG.debug("This method should not be called");
  }

  @Override
  public void createTablet(TableSchema tableSchema, int partitionId,
      boolean deleteIfExists) throws EspressoException {
    LOG.debug("This method should not be called");
  }

  @Override
  public void setSCN(Connection conn, EspressoSCN scn, String mysqlDbName) {
    LOG.debug("This method should not be called");
  }

  @Override
  protected EspressoSCN getWatermark(Connection conn, String dbName, int partition)
  throws SQLException {
    LOG.debug("This method should not be called");
    // Returns a fixed EspressoSCN(1, 1) instead of reading the database, so every partition
    // reports the same watermark.
    return new EspressoSCN(1, 1);
  }

  @Override
  protected EspressoSCN getCommitSCN(Connection conn, boolean isUserRequest)
  throws SQLException {
    LOG.debug("This method should not be called");
    // The commit SCN is likewise fixed at EspressoSCN(1, 1), whether or not the request came from
    // a user.
    return new EspressoSCN(1, 1);
  }

  @Override
  public void setGeneration(int generation, String dbName, int partition, RequestProcessingStats stats)
  {
    LOG.debug("This method should not be called");
  }

  @Override
  public Iterator<Resource> iterator(DBSchema dbSchema, TableSchema tableSchema,
      int partitionId, int fetchSize) throws EspressoException {
    // Partition iteration is unsupported and throws UnsupportedOperationException, which is
    // unchecked, not the declared EspressoException.
    throw new UnsupportedOperationException("This method should not be called");
  }

  @Override
  protected PreparedStatement generateGetStatement(Connection conn,
      TableSchema tableSchema, PartitionAwareResourceKey key,
      int start, int count, boolean getData, ReadMode mode)
      throws SQLException {
    // Unlike SQLStatementFactory's builders, the Oracle builders receive no table name or quote
    // string.
    return OracleStatementFactory.generateGetStatement(conn, tableSchema, key,
        start, count, getData, mode);
  }

  @Override
  protected PreparedStatement generateSinglePartitionMultiGetSQL(Connection conn,
                                                                 TableSchema tableSchema,
                                                                 List<StoreRequest> requests,
                                                                 boolean getData)
      throws SQLException {
    return OracleStatementFactory.generateSinglePartitionMultiGetSQL(conn, tableSchema, requests,
        getData);
  }

  @Override
  protected PreparedStatement generateInsertStatement(Connection conn,
      TableSchema tableSchema, PartitionAwareResourceKey key, byte[] data,
      String etag, Integer flags, String rstate, Long expires,
      List<Condition> conditions, long currentTime, int schemaVersion)
      throws SQLException {
    return OracleStatementFactory.generateInsertStatement(conn, tableSchema, key, data,
        etag, flags, rstate, expires, conditions, currentTime, schemaVersion);
  }

  @Override
  protected int executeInsertStatement(PreparedStatement pstmt)
  throws SQLException {
    // Executes the insert, then reads an int from the last parameter, for example parameter 12
    // when the statement has 12. The statement from generateInsertStatement must therefore be a
    // CallableStatement whose last parameter can be read after execution; a plain
    // PreparedStatement fails the cast.
    pstmt.executeUpdate();
    return ((CallableStatement)pstmt).getInt(pstmt.getParameterMetaData().getParameterCount());
  }

  @Override
  protected PreparedStatement generateUpdateStatement(Connection conn,
      TableSchema tableSchema, PartitionAwareResourceKey key, byte[] updatedBlob,
      String etag, Integer flags, String rstate, Long expires,
      long currentTime, int schemaVersion) throws SQLException {
    return OracleStatementFactory.generateUpdateStatement(conn, tableSchema, key,
        updatedBlob, etag, flags, rstate, expires,
        currentTime, schemaVersion);
  }

  @Override
  protected PreparedStatement generateDeleteStatement(Connection conn,
      TableSchema tableSchema, StoreRequest request, List<Condition> conditions)
      throws SQLException {
    // This overload deletes a single request; the list overload below handles batches.
    return OracleStatementFactory.generateDeleteStatement(conn, tableSchema, request,
        conditions);
  }

  @Override
  protected PreparedStatement generateDeleteStatement(Connection conn,
                                                      TableSchema tableSchema,
                                                      List<StoreRequest> requests,
                                                      List<Condition> conditions)
      throws SQLException {
    return OracleStatementFactory.generateDeleteStatement(conn, tableSchema, requests,
        conditions);
  }

  @Override
  public boolean isEspressoChecksumSupported() {
    // Checksums are reported as unsupported.
    return false;
  }

  @Override
  public boolean databasePartitionExists(String dbName, int partition)
      {
    // Reports every partition as existing without querying the database.
    return true;
  }

  @Override
  public boolean doesTableExist(String dbName, int partition,
                                String tableName) throws EspressoException {
    // Reports every table as existing without querying the database.
    return true;
  }

}
