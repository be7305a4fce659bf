/*
 * Creates, drops and queries the MySQL databases and tables that hold a search index and its SCN
 * for each partition, taking every connection from the shared ConnectionPool. In transactional
 * mode the index lives in the partition's main database, so the database-level and SCN-writing
 * methods return at once and getSCN throws. Otherwise each partition gets its own index database
 * holding a one-row IndexSCN_norpl_esp table. DDL and bulk loads run with sql_log_bin switched off
 * for the session, and a connection whose logging cannot be switched back on is evicted rather
 * than returned to the pool. Static builders prepare statements over index files, which are stored
 * as blobs keyed by partition key and file name. createIndexMysqlDB must run before the SCN can be
 * read or written.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.util.Pair;
import com.linkedin.espresso.store.MySqlStatementFactory;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.log4j.Logger;

public class MySqlIndexAdmin
{
  /**
   * Prefix for separate index databases. Example: getSeparateIndexMysqlDBName("orders", 3) gives
   * "esi_orders_3".
   */
  public static final String INDEX_DB_PREFIX = "esi";
  /**
   * Key column of the SCN table. Writes and reads always use row SCN_ROW_ID_VALUE, so REPLACE
   * keeps exactly one SCN row per index database.
   */
  public static final String SCN_ROW_ID_NAME = "rowId";
  public static final int SCN_ROW_ID_VALUE = 0; // right now there is only one rowId
  public static final String SCN_GEN_ID_NAME = "genId";
  public static final String SCN_SEQ_ID_NAME = "seqId";
  public static final String PK_COLUMN_NAME = "partitionKey";
  public static final String FILE_NAME_COLUMN_NAME = "filename";
  public static final String FILE_CONTENT_COLUMN_NAME = "content";
  /**
   * Width used for both VARCHAR primary-key columns, partitionKey and filename.
   */
  public static final int KEY_COLUMN_MAX_LEN = 100;

  private static final Logger LOG = Logger.getLogger(MySqlIndexAdmin.class.getName());

  private final ConnectionPool _connPool;
  /**
   * Chooses between the two layouts; every name lookup and every skip-or-act decision below
   * branches on it.
   */
  private final boolean _transactionalIndex;

  public MySqlIndexAdmin(boolean transactionalIndex, ConnectionPool connPool)
  {
    _connPool = connPool;
    _transactionalIndex = transactionalIndex;
  }

  /**
   * Example: in separate mode ("orders", 3) gives "esi_orders_3". In transactional mode the name
   * comes from MySqlStatementFactory and is the main partition database.
   */
  public String getIndexMysqlDBName(String espressoDBName, int partitionId)
  {
    if (_transactionalIndex)
    {
      return MySqlStatementFactory.getDBName(espressoDBName, partitionId);
    }
    else
    {
      return getSeparateIndexMysqlDBName(espressoDBName, partitionId);
    }
  }

  public static String getSeparateIndexMysqlDBName(String espressoDBName, int partitionId)
  {
    return INDEX_DB_PREFIX + "_" + espressoDBName + "_" + partitionId;
  }

  public static String getIndexMySqlTableName(String espressoTableName)
  {
    // A null table name gives null. "members" gives "members_index_norpl_esp".
    if (espressoTableName == null) return null;
    return espressoTableName + "_index_norpl_esp";
  }

  /**
   * Drop the entire search index database of a partition
   *
   * @param espressoDBName
   * @param partitionId
   * @throws EspressoException
   */
  public void dropIndexMysqlDB(String espressoDBName, int partitionId)
          throws EspressoException
  {
    // In transactional mode the name would resolve to the main partition database, so nothing is
    // dropped.
    if (_transactionalIndex)
    {
      return;
    }
    String nameStr = getIndexMysqlDBName(espressoDBName, partitionId);
    StringBuilder sb = new StringBuilder();
    sb.append("DROP DATABASE IF EXISTS ").append(nameStr);
    executeDDLStatement(sb.toString());
  }

  /**
   * Create the SCN table for the index, plus insert a genesis row for SCN.
   *
   * @param espressoDBName
   * @param partitionId
   * @throws EspressoException
   */
  public void createIndexMysqlDB(String espressoDBName, int partitionId)
          throws EspressoException
  {
    // Nothing is created in transactional mode, because the index lives inside the existing
    // partition database.
    if (_transactionalIndex)
    {
      return;
    }
    String nameStr = getIndexMysqlDBName(espressoDBName, partitionId);
    StringBuilder sb = new StringBuilder();
    sb.append("CREATE DATABASE IF NOT EXISTS ").append(nameStr);
    String statement = sb.toString();
    executeDDLStatement(statement);
    // create index SCN table here.
    sb = new StringBuilder();
    // Fully qualified with the database name, so the table lands in the new database whatever the
    // connection's current catalog is.
    sb.append("CREATE TABLE IF NOT EXISTS ").append(nameStr).append(".").append("IndexSCN_norpl_esp").append(" ( ");
    sb.append(SCN_ROW_ID_NAME).append(" INT").append(", ");
    sb.append(SCN_GEN_ID_NAME).append(" INT").append(", ");
    sb.append(SCN_SEQ_ID_NAME).append(" INT").append(", ");
    sb.append("PRIMARY KEY (").append(SCN_ROW_ID_NAME).append(")) ");
    sb.append("ENGINE=InnoDB");
    statement = sb.toString();
    executeDDLStatement(statement);
    try
    {
      // Writes the genesis SCN on its own pooled connection. This runs only after both DDL
      // statements have succeeded, so the row always has a table to land in.
      writeSCN(espressoDBName, partitionId, EspressoSCN.START_SCN);
    } catch (IOException e)
    {
      throw new EspressoException("Error in create the intial SCN:"
              + espressoDBName + "_" + partitionId, e);
    }
  }

  /**
   * Drop a dedicated realtime index table of a dataset, if one exists.
   *
   * @param espressoDBName
   * @param espressoTableName
   * @throws EspressoException
   */
   public void dropIndexTable(String espressoDBName, int partitionId, String espressoTableName) throws EspressoException
  {
    // Unlike the database-level methods, this runs in both modes. In transactional mode it drops
    // the table from the main partition database.
    String searchIndexDBName = getIndexMysqlDBName(espressoDBName, partitionId);
    String searchTableName = getIndexMySqlTableName(espressoTableName);
    StringBuilder sb = new StringBuilder();
    sb.append("DROP TABLE IF EXISTS ").append(searchIndexDBName).append(".").append(searchTableName);
    String statement = sb.toString();
    executeDDLStatement(statement);
  }

  /**
   * Create a dedicated realtime index table for a dataset, if needed
   *
   * @param espressoDBName
   * @param espressoTableName
   * @throws EspressoException
   */
   public void createIndexTable(String espressoDBName, int partitionId, String espressoTableName) throws EspressoException
  {
    String searchIndexDBName = getIndexMysqlDBName(espressoDBName, partitionId);
    String searchTableName = getIndexMySqlTableName(espressoTableName);
    StringBuilder sb = new StringBuilder();
    sb.append("CREATE TABLE IF NOT EXISTS ").append(searchIndexDBName).append(".").append(searchTableName).append(" ( ");
    sb.append(PK_COLUMN_NAME).append(" VARCHAR(").append(KEY_COLUMN_MAX_LEN).append("), ");

    sb.append(FILE_NAME_COLUMN_NAME).append(" VARCHAR(").append(KEY_COLUMN_MAX_LEN).append("), ");
    sb.append(FILE_CONTENT_COLUMN_NAME).append(" LONGBLOB, ");
    // The composite key allows many files per partition key but one row per file name. Together
    // with REPLACE in the insert builder, rewriting a file overwrites its row.
    sb.append("PRIMARY KEY (").append(PK_COLUMN_NAME).append(", ").append(FILE_NAME_COLUMN_NAME).append(")) ");
    sb.append("ENGINE=InnoDB, ROW_FORMAT=DYNAMIC");

    String statement = sb.toString();
    executeDDLStatement(statement);
  }

  public boolean indexMysqlDBExists(String espressoDBName, int partitionId) throws EspressoException
  {
    String nameStr = getIndexMysqlDBName(espressoDBName, partitionId);
    StringBuilder sb = new StringBuilder();
    sb.append("SHOW DATABASES LIKE ").append("'").append(nameStr).append("'");
    // Returns true when SHOW DATABASES yields at least one row.
    return dbOrTableExists(sb.toString());
  }

  public boolean indexTableExists(String espressoDBName, int partitionId, String espressoTableName) throws EspressoException
  {
    String searchIndexDBName = getIndexMysqlDBName(espressoDBName, partitionId);
    String searchTableName = getIndexMySqlTableName(espressoTableName);
    StringBuilder sb = new StringBuilder();
    sb.append("SHOW TABLES IN ").append(searchIndexDBName).append(" LIKE ").append("'").append(searchTableName).append("'");

    return dbOrTableExists(sb.toString());
  }


  /**
   * Writes several partitions' SCNs in one transaction by turning off autocommit, so either all of
   * them commit or the helper rolls back. In transactional mode each inner write returns at once
   * and the commit is empty.
   */
  public void writeMultipleSCNs(List<Pair<Partition, EspressoSCN>> partitionSCNs) throws IOException
  {
    Connection conn = null;
    boolean isError = false;
    try {
      conn = _connPool.getConnection();
      conn.setAutoCommit(false);
      for (Pair<Partition, EspressoSCN> pair : partitionSCNs) {
        Partition partition = pair.getFirst();
        writeSCN(partition.getDbName(), partition.getPartitionId(), pair.getSecond(), conn);
      }
      conn.commit();
    } catch (IOException e) {
      isError = true;
      throw e;
    } catch (SQLException e) {
      isError = true;
      throw new IOException("Error committing SCN write transaction", e);
    } finally {
      // Runs on both success and failure. After an error it rolls back; a commit or rollback
      // failure evicts the connection instead of releasing it.
      commit(null, isError, _connPool, conn, " Multiple SCN write");
      conn = null;
    }
  }

  /**
   * Uses the pooled connection's current autocommit setting and commits explicitly only when
   * autocommit is off.
   */
  public void writeSCN(String espressoDBName, int partitionId, EspressoSCN scn) throws IOException
  {
    Connection conn = null;
    boolean isError = false;
    try {
      conn = _connPool.getConnection();
      writeSCN(espressoDBName, partitionId, scn, conn);
      if (!conn.getAutoCommit())
      {
        conn.commit();
      }
    } catch (IOException e) {
      isError = true;
      throw e;
    } catch (SQLException e) {
      isError = true;
      throw new IOException("Error committing SCN write transaction", e);
    } finally {
      commit(null, isError, _connPool, conn, espressoDBName + "_" + partitionId + "/" + scn);
      conn = null;
    }
  }

  /**
   * Takes a caller-owned connection and never releases it. Committing is also left to the caller.
   */
  public void writeSCN(String espressoDBName, int partitionId, EspressoSCN scn, java.sql.Connection conn) throws IOException
  {
    if (_transactionalIndex)
    {
      return;
    }
    String searchIndexDBName = getIndexMysqlDBName(espressoDBName, partitionId);
    PreparedStatement dmlStmt = null;
    try
    {
      // Switches the default database so that the unqualified IndexSCN_norpl_esp table in the
      // statement resolves to this partition's index database.
      conn.setCatalog(searchIndexDBName);
      dmlStmt = generateUpdateSCNStatement(conn, scn.getGeneration(), scn.getSequence());
      int rowCount = dmlStmt.executeUpdate();

      // MySQL REPLACE reports 1 when the row is newly inserted and 2 when an existing row is
      // deleted and reinserted. Example: the genesis write gives 1, and each later write to row 0
      // gives 2; any other count is an error.
      if (!(rowCount == 1 || rowCount == 2))
      {
        throw new IOException("Insert or update the SCN table failed, rowCount=" + rowCount
                + " " + espressoDBName + "_" + partitionId);
      }

    }
    catch (java.sql.SQLException se)
    {
      LOG.error("Caught SQL exception during insert SCN: "
              + espressoDBName + "_" + partitionId, se);
      throw new IOException("SQL Error in SCN update: " + espressoDBName + "_"
              + partitionId, se);
    }
    finally
    {
      if(dmlStmt != null)
      {
        try
        {
          dmlStmt.close();
        }
        catch(java.sql.SQLException e)
        {
          LOG.warn("Error closing SQL DML statement: " + espressoDBName + "_"
                  + partitionId, e);
        }
      }
    }
  }

  /**
   * Returns null when the SCN table exists but holds no row. Generation and sequence are read as
   * ints from columns 1 and 2.
   */
  public EspressoSCN getSCN(String espressoDBName, int partitionId) throws IOException, EspressoException
  {
    if (_transactionalIndex)
    {
      throw new EspressoException("Transactional Index does not keep indexSCN:" +
              espressoDBName + "_" + partitionId);
    }
    String searchIndexDBName = getIndexMysqlDBName(espressoDBName, partitionId);
    EspressoSCN result = null;

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      conn = _connPool.getConnection();
      // The query names the table without a database, so this catalog choice decides which
      // partition's SCN is read.
      conn.setCatalog(searchIndexDBName);

      stmt = generateGetIndexSCN(conn, searchIndexDBName, partitionId);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        int genId = rs.getInt(1);
        int seqId = rs.getInt(2);
        EspressoSCN scn = new EspressoSCN(genId, seqId);
        result = scn;
      }
    }
    catch (SQLException se)
    {
      LOG.error("Error during SQL Execution: " + espressoDBName + "_"
              + partitionId, se);
      throw new IOException("SQL Error in get SCN for: " + espressoDBName + "_"
              + partitionId, se);
    }
    finally
    {
      // Closes the result set and statement and releases the connection, even when the query
      // failed.
      releaseSqlResource(rs, stmt, _connPool, conn, espressoDBName + "_" + partitionId);
      conn = null;
    }
    return result;
  }

  /**
   * Runs one DDL statement on a pooled connection. Autocommit is forced on first so the statement
   * takes effect immediately.
   */
  private void executeDDLStatement(String stmtString) throws EspressoException
  {
    Connection conn = null;
    try
    {
      conn = _connPool.getConnection();
      // make sure we are in the auto-commit mode
      if (!conn.getAutoCommit())
      {
        conn.setAutoCommit(true);
      }

      // With session binary logging off, the DDL is not written to the binlog and so is not
      // replicated.
      executeSQL(conn, "SET sql_log_bin = 0;");
      executeSQL(conn, stmtString);
    }
    catch (SQLException e)
    {
      throw new EspressoException("Failure to execute:" + stmtString,e);
    }
    finally
    {
      try
      {
        // Re-enables binary logging on every exit path, so the connection does not return to the
        // pool with logging off.
        executeSQL(conn, "SET sql_log_bin = 1;");
      }
      catch (SQLException e)
      {
        // Evicted because the session may still have logging disabled, and a pooled reuse would
        // silently skip the binlog.
        _connPool.evictConnection(conn);
        conn = null;
        LOG.error("Cannot Re-enable binlog", e);
      }
      if (conn != null)
      {
        _connPool.releaseConnection(conn);
        conn = null;
      }
    }
  }

  /**
   * Closes the statement even when execution fails; the SQLException still propagates to the
   * caller.
   */
  private static void executeSQL(Connection conn, String stmtStr) throws SQLException
  {
    PreparedStatement stmt = null;
    try
    {
      stmt = conn.prepareStatement(stmtStr);
      stmt.execute();
    }
    finally
    {
      if (stmt != null)
      {
        stmt.close();
      }
    }
  }

  /**
   * Returns true when the query yields at least one row. A SQL failure is logged and rethrown as
   * EspressoException after the resources are released.
   */
  private boolean dbOrTableExists(String sqlString)
          throws EspressoException
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      conn = _connPool.getConnection();

      stmt = conn.prepareStatement(sqlString);
      rs = stmt.executeQuery();

      if (!rs.next())
      {
        return false;
      }
      else
      {
        return true;
      }

    }
    catch (SQLException e)
    {
      LOG.error("Error during SQL Execution:"
              + sqlString, e);
      throw new EspressoException("SQL Error in:" + sqlString, e);
    }
    finally
    {
      releaseSqlResource(rs, stmt, _connPool, conn, sqlString);
    }
  }


  /**
   * RAMKVDirectory splits the combined file name into [partitionKey, filename] for the two bound
   * parameters. The caller owns and must close the returned statement.
   */
  protected static PreparedStatement generateGetIndexFileStatement(Connection conn, String tableName,
                                                                   String fileName) throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ").append(FILE_CONTENT_COLUMN_NAME);
    sb.append(" FROM ").append(tableName);
    sb.append(" WHERE ").append(PK_COLUMN_NAME).append(" = ? AND ").append(FILE_NAME_COLUMN_NAME).append(" =  ?");
    String[] pkAndFilenName = RAMKVDirectory.getPartitionKeyAndFileName(fileName);
    PreparedStatement getStmt = conn.prepareStatement(sb.toString());
    getStmt.setString(1, pkAndFilenName[0]);
    getStmt.setString(2, pkAndFilenName[1]);
    return getStmt;
  }

  protected static PreparedStatement generateGetFileListStatement(Connection conn, String tableName,
                                                                  String partitionKey) throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ").append(FILE_NAME_COLUMN_NAME);
    sb.append(" FROM ").append(tableName);
    sb.append(" WHERE ").append(PK_COLUMN_NAME).append(" =  ?");
    PreparedStatement getStmt = conn.prepareStatement(sb.toString());
    getStmt.setString(1, partitionKey);
    return getStmt;
  }

  /**
   * REPLACE overwrites any existing row with the same partition key and file name, so saving a
   * file twice leaves one row.
   */
  protected static PreparedStatement generateInsertIndexFileStatement(Connection conn, String tableName,
                                                                      String fileName, byte[] content)
          throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("REPLACE INTO ").append(tableName);
    sb.append(" (").append(PK_COLUMN_NAME).append(", ").append(FILE_NAME_COLUMN_NAME).append(", ").append(FILE_CONTENT_COLUMN_NAME).append(") ");
    sb.append(" VALUES ").append(" (?, ?, ?)");
    String[] pkAndFilenName = RAMKVDirectory.getPartitionKeyAndFileName(fileName);
    PreparedStatement replaceStmt = conn.prepareStatement(sb.toString());
    replaceStmt.setString(1, pkAndFilenName[0]);
    replaceStmt.setString(2, pkAndFilenName[1]);
    replaceStmt.setBytes(3, content);
    return replaceStmt;
  }

  /**
   * Deletes at most one row, because the WHERE clause covers the whole primary key.
   */
  protected static PreparedStatement generateDeleteIndexFileStatement(Connection conn, String tableName,
                                                                      String fileName) throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("DELETE FROM ").append(tableName);
    sb.append(" WHERE ").append(PK_COLUMN_NAME).append(" = ? AND ").append(FILE_NAME_COLUMN_NAME).append(" =  ?");
    String[] pkAndFilenName = RAMKVDirectory.getPartitionKeyAndFileName(fileName);
    PreparedStatement delStmt = conn.prepareStatement(sb.toString());
    delStmt.setString(1, pkAndFilenName[0]);
    delStmt.setString(2, pkAndFilenName[1]);
    return delStmt;
  }

  private static PreparedStatement generateUpdateSCNStatement(Connection conn, int gen, int seq)
          throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    // The table name is unqualified, so the connection's catalog must already point at the index
    // database, as writeSCN does.
    sb.append("REPLACE INTO ").append("IndexSCN_norpl_esp");
    sb.append(" (").append(SCN_ROW_ID_NAME).append(", ");
    sb.append(SCN_GEN_ID_NAME).append(", ");
    sb.append(SCN_SEQ_ID_NAME).append(") ");
    sb.append(" VALUES ").append(" (?, ?, ?)");
    PreparedStatement replaceStmt = conn.prepareStatement(sb.toString());
    replaceStmt.setInt(1, SCN_ROW_ID_VALUE);
    replaceStmt.setInt(2, gen);
    replaceStmt.setInt(3, seq);
    return replaceStmt;
  }

  public static PreparedStatement generateGetIndexSCN(Connection conn, String searchIndexDBName, int partitionId)
          throws SQLException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SELECT ").append(SCN_GEN_ID_NAME).append(", ").append(SCN_SEQ_ID_NAME);
    sb.append(" FROM ").append("IndexSCN_norpl_esp");
    sb.append(" WHERE ").append(SCN_ROW_ID_NAME).append(" =  ?");
    PreparedStatement stmt = conn.prepareStatement(sb.toString());
    stmt.setInt(1, SCN_ROW_ID_VALUE);
    return stmt;
  }

  public static String generateBulkLoadIndexStmt(String filename, String table)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("LOAD DATA INFILE '%s' REPLACE INTO TABLE ");
    sb.append(MySqlIndexAdmin.getIndexMySqlTableName(table)).append("(");
    sb.append(MySqlIndexAdmin.PK_COLUMN_NAME).append(", ");
    sb.append(MySqlIndexAdmin.FILE_NAME_COLUMN_NAME).append(", ");
    sb.append("@content) SET content=UNHEX(@content)");
    String sql = sb.toString();
    return String.format(sql, filename);
  }

  /**
   * Runs a bulk statement against the database db with binary logging off. Unlike
   * executeDDLStatement, it leaves the connection's autocommit setting as it is.
   */
  public void executeBulkSql(String bulkLoadSql, String db) throws EspressoException
  {
    Connection conn = null;
    try
    {
      conn = _connPool.getConnection();
      executeSQL(conn, "SET sql_log_bin = 0;");
      // The catalog is set after logging is disabled and before the load, so the unqualified table
      // from generateBulkLoadIndexStmt resolves in db.
      conn.setCatalog(db);
      executeSQL(conn, bulkLoadSql);
    } catch (SQLException ex)
    {
      throw new EspressoException("Failure to execute:" + bulkLoadSql, ex);
    } finally
    {
      if (conn != null)
      {
        try
        {
          executeSQL(conn, "SET sql_log_bin = 1;");
        }
        catch (SQLException e)
        {
          _connPool.evictConnection(conn);
          conn = null;
          LOG.error("Cannot Re-enable binlog", e);
        }
        if (conn != null)
        {
          _connPool.releaseConnection(conn);
          conn = null;
        }
      }
    }
  }

  /**
   * Close failures are logged and not thrown, so the connection is still released. The connection
   * is always released, never evicted.
   */
  protected static void releaseSqlResource(ResultSet rs, PreparedStatement stmt,
                                           ConnectionPool connPool, java.sql.Connection conn, String logMsg)
  {
    if (rs != null)
    {
      try
      {
        rs.close();
      }
      catch (SQLException e)
      {
        LOG.error("Error closing Result set for:" + logMsg, e);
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
        LOG.error("Error closing sql statement:" + logMsg, e);
      }
    }
    if (conn != null)
    {
      connPool.releaseConnection(conn);
    }
  }

  /**
   * Finishes a transaction: commit on success, rollback on error, and either one only when
   * autocommit is off. Example: with isError true, a rollback that throws is logged and the
   * connection is evicted; with no failure it is released.
   */
  protected static void commit(PreparedStatement stmt, boolean isError,
                               ConnectionPool connPool, java.sql.Connection conn, String logMsg)
  {
    boolean evict = false;

    if (stmt != null)
    {
      try
      {
        stmt.close();
      }
      catch (SQLException e)
      {
        LOG.error("Error closing SQL DML statement on insert:" + logMsg, e);
      }
    }

    // A null connection means getConnection never succeeded, so there is nothing to commit, roll
    // back or release.
    if (conn == null)
    {
      return;
    }

    if (!isError)
    {
      try
      {
        if (!conn.getAutoCommit())
        {
          conn.commit();
        }
      } catch (SQLException e)
      {
        LOG.error("Error committing transaction for:" + logMsg, e);
        evict = true;
      }
    }
    else
    {
      try
      {
        if (!conn.getAutoCommit())
        {
          conn.rollback();
        }
      } catch (SQLException e)
      {
        LOG.error("Error rolling back transaction:" + logMsg, e);
        evict = true;
      }
    }

    if (evict)
    {
      connPool.evictConnection(conn);
    }
    else
    {
      connPool.releaseConnection(conn);
    }
  }

}
