/*
 * Stores Lucene index files as rows in a MySQL table, keyed by strings that combine a partition
 * key and a file name, and implements the KVStore get, put, delete and list operations. Each call
 * borrows a pooled connection and points it at the partition's index database by setting the
 * catalog. It then runs a statement built by MySqlIndexAdmin and hands the connection back in a
 * finally block, through releaseSqlResource for reads and commit for writes. When storeCFOnly is
 * set, get, put and delete ignore keys whose file name is a temporary file for a compound file.
 * SQL errors are logged and rethrown as IOException, RuntimeException or EspressoException
 * depending on the method.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.common.api.EspressoException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MySqlKVStore implements KVStore<String, byte[]>
{
  private static final Logger LOG = Logger.getLogger(MySqlKVStore.class.getName());

  /**
   * Database resolved from the Espresso database and the partition, so each partition's files sit
   * in their own database; every borrowed connection is switched to it.
   */
  private final String _dbName;
  private final String _tableName;
  private final ConnectionPool _connPool;
  /**
   * When true, get, put and delete skip keys whose file name LuceneUtils reports as a temporary
   * file for a compound file.
   */
  private final boolean _storeCFOnly;

  // By default only store CFS files in metadata store
  public MySqlKVStore(String espressoDBName,
                      int partitionId,
                      String espressoTableName,
                      ConnectionPool connPool,
                      MySqlIndexAdmin admin)
  {
    // The delegate takes admin before connPool, so the two arguments swap places here.
    this(espressoDBName, partitionId, espressoTableName, admin, connPool, true);
  }

  public MySqlKVStore(String espressoDBName,
                      int partitionId,
                      String espressoTableName,
                      MySqlIndexAdmin admin,
                      ConnectionPool connPool,
                      boolean storeCFOnly)
  {
    _connPool = connPool;

    _dbName = admin.getIndexMysqlDBName(espressoDBName, partitionId);
    _tableName = MySqlIndexAdmin.getIndexMySqlTableName(espressoTableName);

    _storeCFOnly = storeCFOnly;
  }

  @Override
  public byte[] get(String key) throws IOException
  {
    // Skip all but CFS files
    String[] fileInfo = RAMKVDirectory.getPartitionKeyAndFileName(key);
    // fileInfo[1] is the file-name part of the key; for a skipped file, get reports it absent by
    // returning null without querying MySQL.
    if(_storeCFOnly && LuceneUtils.isTmpFileForCFS( fileInfo[1]))
     return null;

    byte[] result = null;
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      conn = _connPool.getConnection();
      // A pooled connection may still point at another partition's database, so the catalog is set
      // on every borrow.
      conn.setCatalog(_dbName);

      stmt = MySqlIndexAdmin.generateGetIndexFileStatement(conn, _tableName, key);

      rs = stmt.executeQuery();
      // Only the first row is read; if no row matches, result stays null and null is returned.
      if (rs.next())
      {
        result = rs.getBytes(1);
        if(LOG.isDebugEnabled()) LOG.debug(String.format("Read %d bytes for %s from %s.%s", result.length, key, _dbName, _tableName));
      }
    }
    catch (SQLException e)
    {
      // TODO-check the error code and retry if possible.
      LOG.error( "Error during SQL Execution for:" + getLogInfo(key), e );
      throw new IOException("SQL Error in get:" + getLogInfo(key), e);
    }
    finally
    {
      // Runs on success and on failure alike, so the connection goes back to the pool even after
      // the IOException is thrown.
      MySqlIndexAdmin.releaseSqlResource(rs, stmt, _connPool, conn, getLogInfo(key));
      conn = null;
    }

    return result;
  }

  @Override
  public void put(String key, byte[] value) throws IOException
  {
    // Skip all but CFS files
    String[] fileInfo = RAMKVDirectory.getPartitionKeyAndFileName(key);
    // Put silently drops the same files that get skips, so a later get of such a key still returns
    // null.
    if((_storeCFOnly && LuceneUtils.isTmpFileForCFS( fileInfo[1])))
     return;

    Connection conn = null;
    PreparedStatement dmlStmt = null;

    boolean isError = false;
    int rowCount = 0;
    try
    {
      conn = _connPool.getConnection();
      conn.setCatalog(_dbName);

      dmlStmt = MySqlIndexAdmin.generateInsertIndexFileStatement(conn, _tableName, key, value);
      rowCount = dmlStmt.executeUpdate();

      // After an insert success, usually rowCount is 1.
      // If there is a duplicate primary key in the table, rowCount is 2.
      if ((rowCount != 1) && (rowCount !=2 ))
      {
        // isError is set before throwing because this IOException is not caught by the
        // SQLException handler; the finally block passes the flag to MySqlIndexAdmin.commit either
        // way.
        isError = true;
        throw new IOException(
          "Insert or update the index file table failed, rowCount=" + rowCount +", " + getLogInfo(key));
      }
    }
    catch (SQLException e)
    {
      isError = true;
      LOG.error("Caught SQL exception during insert index file:" + getLogInfo(key), e);
      throw new IOException("SQL Error in put:" + getLogInfo(key), e);
    }
    finally
    {
      // Always ends the write and returns the connection, with isError telling commit whether the
      // statement failed.
      MySqlIndexAdmin.commit(dmlStmt, isError, _connPool, conn, getLogInfo(key));
      conn = null;
    }
  }

  @Override
  public void delete(String key) throws IOException
  {
    // Skip all but CFS files
    String[] fileInfo = RAMKVDirectory.getPartitionKeyAndFileName(key);
    if((_storeCFOnly && LuceneUtils.isTmpFileForCFS( fileInfo[1])))
     return;

    Connection conn = null;
    PreparedStatement delStmt = null;

    boolean isError = false;
    try
    {
      conn = _connPool.getConnection();
      conn.setCatalog(_dbName);

      delStmt = MySqlIndexAdmin.generateDeleteIndexFileStatement(conn, _tableName, key);
      // The affected row count is ignored, so deleting a key that has no row is not an error.
      delStmt.executeUpdate();
    }
    catch (SQLException e)
    {
      isError = true;
      LOG.error("SQL Exception while performing a delete:" + getLogInfo(key), e);
      throw new IOException("SQL Error in delete:" + getLogInfo(key), e);
    }
    finally
    {
      MySqlIndexAdmin.commit(delStmt, isError, _connPool, conn, getLogInfo(key));
      conn = null;
    }
  }

  @Override
  public String[] list(String partitionKey)
  {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    List<String> fileList = new ArrayList<String>(10);

    try
    {
      conn = _connPool.getConnection();
      conn.setCatalog(_dbName);

      stmt = MySqlIndexAdmin.generateGetFileListStatement(conn, _tableName, partitionKey);

      rs = stmt.executeQuery();
      while (rs.next()) {
        String fileName = rs.getString(1);
        fileList.add(fileName);
      }

    }  catch (SQLException e)
    {
      // list declares no checked exception, so after logging, the SQL failure is wrapped in an
      // unchecked RuntimeException.
      LOG.error( "Error during SQL Execution:" + getLogInfo(""), e );

      // TODO-check the error code and retry if possible.
      throw new RuntimeException("SQL Error in list:" + getLogInfo(partitionKey), e);

    } finally {
      MySqlIndexAdmin.releaseSqlResource(rs, stmt, _connPool, conn, getLogInfo(""));

      conn = null;
    }

    // Copies the names into an array in query order; an empty result gives a zero-length array,
    // not null.
    String[] result = new String[fileList.size()];
    for (int i=0; i<result.length; ++i) {
      result[i] = fileList.get(i);
    }

    return result;
  }

  @Override
  public void close() throws IOException {
    // Nothing to close
  }

  public List<String> getAllPartitionKeys() throws EspressoException
  {
    // The table name is concatenated into the SQL text, and DISTINCT collapses the many file rows
    // of one partition key into a single entry.
    final String stmtStr = "SELECT DISTINCT partitionKey FROM " + _tableName;

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    List<String> resultList = new ArrayList<String>();

    try {
      conn = _connPool.getConnection();
      conn.setCatalog(_dbName);

      stmt = conn.prepareStatement(stmtStr);
      rs = stmt.executeQuery();
      while (rs.next()) {
        resultList.add(rs.getString(1));
      }
    }  catch (SQLException e)
    {
      LOG.error( "Error during SQL Execution:" + getLogInfo(""), e );
      // TODO-check the error code and retry if possible.
      throw new EspressoException("SQL Error in get partitionKeys for:" + getLogInfo(""), e);
    }
    finally
    {
      MySqlIndexAdmin.releaseSqlResource(rs, stmt, _connPool, conn, getLogInfo(""));
      conn = null;
    }

    return resultList;
  }

  private String getLogInfo(String key) { return _dbName + "/" + _tableName  + "/" + key; }

}
