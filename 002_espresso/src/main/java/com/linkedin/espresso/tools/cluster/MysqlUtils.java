/*
 * Static helpers that run single statements on a caller-supplied JDBC connection to read or change
 * MySQL replication and binlog state. Partition databases are named "es_" plus the partition's
 * string form, and SCN values are read, set or mapped to binlog offsets through server-side
 * functions called with SELECT. Each method closes its own statement and leaves the connection
 * open for the caller. Failures either throw to the caller or, for the status readers, are logged
 * and produce an empty map or a null offset.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class MysqlUtils {

  private static final String MODULE = MysqlUtils.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);

  /**
   * Selects both ids in one row for the partition's database and builds the SCN from the first
   * column as generation and the second as sequence. Zero rows raises an Exception rather than
   * returning null.
   */
  public static EspressoSCN getEspresoSCN(Connection conn, Partition partition) throws Exception
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    EspressoSCN scn = null;
    String dbName = "es_" + partition.toString();
    try
    {
      stmt = conn.prepareStatement("SELECT GET_BINLOG_GEN_ID(?), GET_BINLOG_SEQ_ID(?)");
      stmt.setString(1, dbName);
      stmt.setString(2, dbName);
      rs =  stmt.executeQuery();
      if (rs.next()) {
        scn = new EspressoSCN(rs.getInt(1), rs.getInt(2));
      } else {
        throw new Exception("SCN query for " + dbName + " returned 0 rows");
      }
    } finally {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();

    }
    return scn;
  }

  /**
   * Generation and sequence are concatenated into the SQL text while the database name is bound as
   * a parameter. The result set is never read, and the same scn argument is returned.
   */
  public static EspressoSCN setEspresoSCN(Connection conn, Partition partition, EspressoSCN scn) throws Exception
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    String dbName = "es_" + partition.toString();
    try
    {
      stmt = conn.prepareStatement("SELECT SET_BINLOG_GROUP_ID(?, " + scn.getGeneration() + ", " + scn.getSequence() + ")");
      stmt.setString(1, dbName);
      rs =  stmt.executeQuery();
    } finally {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();

    }
    return scn;
  }

  /**
   * Issues RESET MASTER through executeQuery; the statement and result set are closed even if it
   * throws.
   */
  public static void resetMaster(Connection conn) throws Exception
  {
    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      stmt = conn.createStatement();
      rs =  stmt.executeQuery("reset master");
    } finally {
      if (rs != null) rs.close();
      if (stmt != null) stmt.close();

    }
  }

  /**
   * Writes each non-blank slave status field to stdout and the log, in the map's unspecified
   * order.
   */
  public static void printSlaveStatus(Connection conn)
  {
    Map<String,String> slaveStatus = getSlaveStatus(conn);
    Iterator<String> keyIterator = slaveStatus.keySet().iterator();
    while(keyIterator.hasNext())
    {
      String key = keyIterator.next();
      System.out.println(key +"=" +slaveStatus.get(key));
      LOG.info(key +"=" +slaveStatus.get(key));
    }

  }

  /**
   * Flattens SHOW SLAVE STATUS into a map from column name to string value, dropping null and
   * whitespace-only values. If several rows come back, later rows overwrite earlier columns of the
   * same name. Errors are only logged, so a server that is not a replica, or a failed query,
   * yields an empty map.
   */
  public static Map<String,String> getSlaveStatus(Connection conn)
  {
    LOG.info("Slave status");
    Statement slaveStmt = null;
    ResultSet slaveResultSet = null;

    Map<String, String> slaveStatusMap = new HashMap<String, String>();

    try
    {
      slaveStmt = conn.createStatement();

      slaveResultSet = slaveStmt.executeQuery("show slave status");

      while (slaveResultSet.next())
      {
        int columnCount = slaveResultSet.getMetaData().getColumnCount();
        for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++)
        {
          Object value = slaveResultSet.getObject(columnIndex);
          String columnName = slaveResultSet.getMetaData().getColumnName(columnIndex);

          if (value != null && value.toString().trim().length() > 0)
          {
            slaveStatusMap.put(columnName, value.toString());
          }
        }
      }
    }
    catch (Exception e1)
    {
      LOG.warn("Exception while trying to get the slave status. This can be ignored, since it is for debugging purpose",
               e1);
    }
    finally
    {
      try
      {
        if (slaveResultSet != null)
        {
          slaveResultSet.close();
        }
        if (slaveStmt != null)
        {
          slaveStmt.close();
        }
      }
      catch (Exception e)
      {
        LOG.warn("Exception trying to close statement/resultset", e);
      }

    }
    return slaveStatusMap;
  }


  /**
   * Returns the master's current File and Position, or null when there is no row or an
   * SQLException occurs.
   */
  public static BinLogOffset getCurrentBinLogOffset(Connection conn) throws Exception
  {
    Statement stmt = null;
    BinLogOffset offset = null;
    try {
      stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("show master status");
      if (rs.next()) {
        String logName = rs.getString("File");
        int logPos = rs.getInt("Position");
        offset = new BinLogOffset(logName, logPos);
      }
    } catch (SQLException e) {
       LOG.error("Unable to get offset", e);
    } finally {
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    }
    return offset;
  }

  public static BinLogOffset getBinlogOffset(Connection conn, String dbName, EspressoSCN scn) throws Exception
  {
    PreparedStatement stmt = null;
    BinLogOffset binLogOffset = null;
    ResultSet rs = null;

    try
    {
      // Asks for the position of sequence minus one; for example, an SCN with generation 3 and
      // sequence 100 queries 3,99.
      String binlogPosQuery = "select get_binlog_id_pos(?," + scn.getGeneration() + "," + (scn.getSequence() - 1) + ") as pos";
      System.out.println("Retrieving binlog id position: " + binlogPosQuery);
      stmt = conn.prepareStatement(binlogPosQuery);
      stmt.setString(1, dbName);
      rs = stmt.executeQuery();
      if (rs.next()) {
         String posStr = rs.getString("pos");
         if (posStr != null) {
             // The function's result is expected as name:position, so "mylog:4096" gives log name
             // "mylog" and position 4096. Anything that does not split into exactly two parts is
             // rejected with an Exception.
             String[] tmp = posStr.split(":");
             if (tmp.length == 2) {
               String logName = tmp[0];
               int pos = Integer.parseInt(tmp[1]);
               System.out.println("Retrieved binlog id position: " + logName + ":" + pos);
               binLogOffset = new BinLogOffset(logName, pos);
             } else {
               throw new Exception("Unexpected return value from " + binlogPosQuery + ":" + posStr);
             }
         } else {
           throw new Exception("Unexpected return value from " + binlogPosQuery + ":" + posStr);
         }
      } else {
        throw new Exception("Could not retrieve binlog offset: 0 rows returned");
      }
      return binLogOffset;
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    }
  }

  public static void binlogUndoToPos(Connection conn, BinLogOffset offset) throws Exception
  {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try
    {
      // The position is concatenated into the SQL and the log name is bound, with 1 passed as the
      // third argument. Only a returned string "0" counts as success; null, any other value, or no
      // row throws.
      String binlogPosQuery = "select BINLOG_UNDO_TO_POS(?,"+ offset._logPos + ", 1) as retval";
      stmt = conn.prepareStatement(binlogPosQuery);
      stmt.setString(1, offset._logName);
      rs = stmt.executeQuery();
      if (rs.next()) {
         String retVal = rs.getString("retval");
         if (retVal == null || !retVal.equals("0")) {
           throw new Exception("Unexpected return value from " + binlogPosQuery + ":" + retVal);
         }
      } else {
        throw new Exception("Unexpected return value from " + binlogPosQuery + ": 0 rows returned");
      }
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    }
  }
}
