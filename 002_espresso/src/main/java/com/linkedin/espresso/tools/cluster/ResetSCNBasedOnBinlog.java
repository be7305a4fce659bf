/*
 * Checks and repairs the stored SCN of every es_ database on one or more MySQL hosts against the
 * group ids found in the binary log. getSCN first finds the earliest binlog coordinate that
 * mysql.binlog_group_coord records for any of the databases. It then scans the master logs forward
 * from that point and keeps, per partition, the group id of the last matching event it reads.
 * resetSCN compares each partition's stored SCN (read through MysqlUtils) with that group id plus
 * one, and writes the derived value back where they differ.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ResetSCNBasedOnBinlog
{
  private static final Logger LOG = Logger.getLogger(ResetSCNBasedOnBinlog.class);

  public static void main(String[] args) throws Exception
  {
    // args[0] is a comma-separated host list; each host gets its own connection, which is closed
    // once resetSCN returns.
    String[] hosts = args[0].split(",");
    for (String host : hosts)
    {
      Connection connection =
          DriverManager.getConnection("jdbc:mysql://" + host, "rplespresso", "<password>");
      ResetSCNBasedOnBinlog.resetSCN(host, connection);
      connection.close();

    }
  }

  /**
   * Uses one connection for the listing, the binlog scan, the reads and the writes, so all of them
   * act on the same server.
   */
  public static void resetSCN(String host, Connection connection) throws SQLException, Exception
  {
    Statement stmt = connection.createStatement();
    ResultSet rs = stmt.executeQuery("show databases like 'es_%'");
    List<String> allDBS = new ArrayList<String>();

    while (rs.next())
    {
      String dbName = rs.getString(1);
      // es_schemata_0 matches the LIKE pattern, but it is left out of both the binlog scan and the
      // reset.
      if (!dbName.equalsIgnoreCase("es_schemata_0"))
      {
        System.out.println(dbName);
        allDBS.add(dbName);
      }
    }
    // The binlog scan runs once for all databases before any SCN is compared or written.
    Map<Partition, EspressoSCN> scnMap = getSCN(connection, allDBS);
    for (String dbName : allDBS)
    {
      // Only the first es_ is removed, and the rest of the database name is handed to
      // Partition.parsePartition.
      Partition partition = Partition.parsePartition(dbName.replaceFirst("es_", ""));
      EspressoSCN espresoSCN = MysqlUtils.getEspresoSCN(connection, partition);

      // A partition with no qualifying event in the scanned logs keeps its stored SCN unchanged.
      if (!scnMap.containsKey(partition))
      {
        continue;
      }
      // The expected SCN is the last binlog group id plus one; for example, a group id of 41 gives
      // an expected SCN of 42.
      EspressoSCN scnFromBinlog = new EspressoSCN(scnMap.get(partition).getSCN() + 1);
      boolean match = false;
      if (espresoSCN.equals(scnFromBinlog))
      {
        match = true;
      }

      System.err.println(host + ":" + (match ? "MATCH" : "MISMATCH") + " scnFromBinlog:"
          + espresoSCN + " scnFromQuery:" + scnFromBinlog + " dbName:" + dbName);

      // Only mismatched partitions are written, so a second run over unchanged data writes
      // nothing.
      if (!match)
      {
        MysqlUtils.setEspresoSCN(connection,
                                 partition,
                                 scnFromBinlog);
      }
    }
  }

  /**
   * Returns the raw group ids keyed by partition; the caller adds the +1. Only databases named in
   * allDBS decide the starting coordinate, but any es_ database seen in the scanned events can
   * appear in the result.
   */
  public static Map<Partition, EspressoSCN> getSCN(Connection connection, List<String> allDBS)
      throws SQLException
  {
    final Statement stmt = connection.createStatement();

    BinLogOffset minOffSet = null;
    int logPos = 0;
    String logName = "";

    for (String dbName : allDBS)
    {
      // The descending sort with limit 1 selects the newest recorded coordinate for this database.
      String binLogCoordQuery =
          "select db, group_id, log_num, pos from mysql.binlog_group_coord where db=?"
              + " order by log_num desc, pos desc limit 1";
      LOG.info("Inspecting binlog group coordinates: " + binLogCoordQuery + " [db=" + dbName + "]");
      PreparedStatement coordStmt = connection.prepareStatement(binLogCoordQuery);
      coordStmt.setString(1, dbName);
      ResultSet replEntry = coordStmt.executeQuery();
      String mysqlDB;
      long mysqlGroupId;

      // A database with no coordinate row has no effect on the starting point.
      if (replEntry.next())
      {
        mysqlDB = null;
        mysqlGroupId = 0;

        mysqlDB = replEntry.getString("db");
        mysqlGroupId = replEntry.getLong("group_id");
        int num = replEntry.getInt("log_num");
        int pos = replEntry.getInt("pos");
        // Zero-padding to six digits keeps the string comparisons below in numeric order; for
        // example, log_num 7 gives mysql-bin.000007, which sorts before mysql-bin.000010.
        String name = String.format("mysql-bin.%06d", num);
        BinLogOffset offset = new BinLogOffset(num, pos);

        // Use the minimum binlog offset over all dbs as the starting point.
        if (minOffSet == null || minOffSet.compareTo(offset) > 0)
        {
          minOffSet = offset;
          logPos = pos;
          logName = name;
        }
      }
      coordStmt.close();
    }

    System.out.println("Min binlog offset: " + minOffSet);

    List<String> logFiles = new ArrayList<String>();

    // get a list of master logs
    ResultSet masterLogs = stmt.executeQuery("show master logs");
    while (masterLogs.next())
    {
      String logFileName = masterLogs.getString("Log_name");
      // Log files that sort before the starting file hold only events older than every recorded
      // coordinate.
      if (logFileName.compareTo(logName) < 0)
      {
        LOG.info("Skipping master log file " + logFileName);
        continue;
      }
      logFiles.add(logFileName);
    }

    Map<Partition, EspressoSCN> scnMap = new HashMap<Partition, EspressoSCN>();

    // walk through the binlog files and look for the last group-ID
    for (String logFileName : logFiles)
    {
      LOG.info("Inspecting master log file " + logFileName);

      // binlogs after the first one are read from the beginning
      if (logFileName.compareTo(logName) > 0)
        logPos = 0;

      // Only the starting file is read from the recorded position; every later file is read from
      // position 0 because of the reset above.
      String binLogEventsQuery = "show binlog events in '" + logFileName + "' from " + logPos;
      LOG.info("Getting binlog events: " + binLogEventsQuery);
      ResultSet binlogEvents = stmt.executeQuery(binLogEventsQuery);
      while (binlogEvents.next())
      {
        String db = binlogEvents.getString("Database");
        long groupId = binlogEvents.getLong("Group_id");

        if (db == null || db.trim().isEmpty())
          continue;

        // skip gtids that are not set
        if (groupId == 0)
          continue;

        // Events for databases outside the es_ naming are not partitions and are ignored.
        if (!db.startsWith("es_"))
        {
          continue;
        }

        // put overwrites earlier entries, so the group id of the last matching event scanned wins
        // for each partition.
        scnMap.put(Partition.parsePartition(db.replaceFirst("es_", "")),
                   new EspressoSCN(groupId));
      }
    }
    return scnMap;
  }
}
