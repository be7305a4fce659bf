/*
 * Prints, for each MySQL host in a comma-separated list, the last binlog group id as an
 * EspressoSCN, either for each named database or, when none are named, for any database whose name
 * starts with es_. For each host it reads the newest row of mysql.binlog_group_coord as the
 * starting file and position. It then lists the server's binlog files and scans their events from
 * that point forward, keeping the group id of the last matching event. One Statement per host runs
 * every query, so each result set is read fully into a list before the next query runs.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class GetScnFromBinlog
{
  private static final Logger LOG = Logger.getLogger(GetScnFromBinlog.class);
  
  /**
   * 
   * @param args [0] = hosts, such as "host1:1234,host2:1235";
   *             [1] = dbs, such as "es_schemata_0,es_ucpx_0_0";
   * @throws Exception
   */
  public static void main(String args[]) throws Exception
  {
    // Only args[0] is required. Without args[1], dbNames stays null and the else branch scans all
    // es_ databases together.
    String[] hosts = args[0].split(",");
    String[] dbNames = null;
    if(args.length > 1)
      dbNames = args[1].split(",");
    
    for(String host : hosts)
    {
      Connection connection = DriverManager.getConnection("jdbc:mysql://" + host, "rplespresso","<password>");
      Statement stmt = null;
      // logNum, logPos and logName are per host. The named-database branch resets them for each
      // database; the other branch keeps these initial values when no coordinate row exists.
      int logNum = 0;
      long logPos = 0L;
      String logName = "";
      stmt = connection.createStatement();
      // Only es_ucpx_ names are collected, and they are read fully before the Statement is reused.
      // A requested name missing from this list is skipped with no output.
      ResultSet rs = stmt.executeQuery("show databases like 'es_ucpx_%'");
      List<String> allDBS = new ArrayList<String>();
      while(rs.next())
      {
        String dbName = rs.getString(1);
        if(!dbName.equalsIgnoreCase("es_schemata_0"))
          allDBS.add(dbName);
      }
      
      if(dbNames != null && dbNames.length > 0)
      {
        for (String dbName : dbNames) {
          if(allDBS.contains(dbName))
          {
            // The database name is concatenated into the SQL text. Ordering by log_num and then
            // pos, both descending, with limit 1 picks the most recent coordinate for that
            // database.
            String binLogCoordQuery = "select db, group_id, log_num, pos from mysql.binlog_group_coord where db='"
                + dbName + "' order by log_num desc, pos desc limit 1";
            LOG.info("Inspecting binlog group coordinates: " + binLogCoordQuery);
            ResultSet replEntry = stmt.executeQuery(binLogCoordQuery);
            String mysqlDB = null;
            long mysqlGroupId = 0L;
            logNum = 0;
            logPos = 0L;
            logName = "";
            // With no coordinate row, logName stays empty and every binlog file compares greater
            // than it. All files are then kept, each is read from position 0, and the group id
            // starts at 0.
            if (replEntry.next())
            {
              mysqlDB = replEntry.getString("db");
              mysqlGroupId = replEntry.getLong("group_id");
              logNum = replEntry.getInt("log_num");
              logPos = replEntry.getLong("pos");
              // Zero-padding to six digits makes string order match numeric order. For example,
              // log_num 42 gives mysql-bin.000042, which sorts after mysql-bin.000009.
              logName = String.format("mysql-bin.%06d", logNum);
              LOG.info("Last binlog coord entry: " + logName + ":" + logPos);
            }
            // File names are buffered because running the next query on the same Statement closes
            // the masterLogs result set.
            List<String> logFiles = new ArrayList<String>();
            ResultSet masterLogs = stmt.executeQuery("show master logs");
            while (masterLogs.next())
            {
              String logFileName = masterLogs.getString("Log_name");
              // Files older than the coordinate's file are dropped. The coordinate's own file and
              // every newer one are kept.
              if (logFileName.compareTo(logName) < 0)
              {
                LOG.info("Skipping master log file " + logFileName);
                continue;
              }
              else
              {
                logFiles.add(logFileName);
              }
            }

            for (String logFileName : logFiles)
            {
              LOG.info("Inspecting master log file " + logFileName);
              // Only the coordinate's own file is read from the stored position. Once a newer file
              // is reached, logPos is set to 0 and stays 0. Example: coordinate
              // mysql-bin.000042:1200 reads 000042 from 1200 and 000043 from 0.
              if (logFileName.compareTo(logName) > 0)
              {
                logPos = 0L;
              }
              String binLogEventsQuery = "show binlog events in '" + logFileName + "' from " + logPos;
              LOG.info("Getting binlog events: " + binLogEventsQuery);
              ResultSet binlogEvents = stmt.executeQuery(binLogEventsQuery);
              while (binlogEvents.next())
              {
                String db = binlogEvents.getString("Database");
                long groupId = binlogEvents.getLong("Group_id");
                // Events without a database or with group id 0 are ignored. Each later match
                // overwrites the result, so the printed value comes from the last matching event
                // in the last file.
                if ((db != null) && (!db.trim().isEmpty()) && (groupId != 0)
                    && db.equals(dbName))
                {
                  mysqlDB = db;
                  mysqlGroupId = groupId;
                }
              }
            }
            // If neither the coordinate table nor any event matched, this prints an EspressoSCN
            // built from 0 and a null database name.
            System.out.println("host:" + host + " Offset:" + new EspressoSCN(mysqlGroupId) + " dbName:"
                + mysqlDB);
          }
      }
    }
      else
      {
        // Without named databases, the newest coordinate row across all es_ databases sets the
        // start point. Events from any es_ database then update the result, so the output is the
        // last such event, whichever database it belongs to.
        String binLogCoordQuery =
        "select db, group_id, log_num, pos from mysql.binlog_group_coord where db like 'es_%' order by log_num desc, pos desc limit 1";
        LOG.info("Inspecting binlog group coordinates: " + binLogCoordQuery);
        ResultSet replEntry = stmt.executeQuery(binLogCoordQuery);
        String mysqlDB = null;
        long mysqlGroupId = 0L;
        if (replEntry.next())
        {
          mysqlDB = replEntry.getString("db");
          mysqlGroupId = replEntry.getLong("group_id");
          logNum = replEntry.getInt("log_num");
          logPos = replEntry.getLong("pos");
          logName = String.format("mysql-bin.%06d", logNum);
          LOG.info("Last binlog coord entry: " + logName + ":" + logPos);
        }
        List<String> logFiles = new ArrayList<String>();
        ResultSet masterLogs = stmt.executeQuery("show master logs");
        while (masterLogs.next())
        {
          String logFileName = masterLogs.getString("Log_name");
          if (logFileName.compareTo(logName) < 0)
          {
            LOG.info("Skipping master log file " + logFileName);
            continue;
          }
          else
          {
            logFiles.add(logFileName);
          }
        }

        for (String logFileName : logFiles)
        {
          LOG.info("Inspecting master log file " + logFileName);
          if (logFileName.compareTo(logName) > 0)
          {
            logPos = 0L;
          }
          String binLogEventsQuery = "show binlog events in '" + logFileName + "' from " + logPos;
          LOG.info("Getting binlog events: " + binLogEventsQuery);
          ResultSet binlogEvents = stmt.executeQuery(binLogEventsQuery);
          while (binlogEvents.next())
          {
            String db = binlogEvents.getString("Database");
            long groupId = binlogEvents.getLong("Group_id");
            if ((db != null) && (!db.trim().isEmpty()) && (groupId != 0)
                && db.startsWith("es_"))
            {
              mysqlDB = db;
              mysqlGroupId = groupId;
            }
          }
        }
        System.out.println("host:" + host + " Offset:" + new EspressoSCN(mysqlGroupId) + " dbName:" + mysqlDB);
      }
    }
    
  }
}
