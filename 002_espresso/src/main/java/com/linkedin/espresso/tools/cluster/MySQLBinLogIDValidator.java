/*
 * Checks that binlog group ids of each es_ database rise without gaps on the MySQL servers at
 * localhost ports 15000 to 15005. For each server it lists the binlog files in the order the
 * server reports them and streams every event in each file. Per database, it keeps the last group
 * id seen as an EspressoSCN in a map shared across files, so continuity is also checked across
 * file boundaries. A jump is printed but does not stop the scan; only an SQLException while
 * reading a file ends that server's validation.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MySQLBinLogIDValidator
{

  private static final String MODULE = MySQLBinLogIDValidator.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);

  /**
   * Returns file names in SHOW MASTER LOGS order. The statement is closed in finally even when the
   * query fails.
   */
  private static List<String> getLogFiles(Connection mysqlConn)
      throws SQLException
  {
    List<String> logFiles = new ArrayList<String>();
    Statement stmt = null;
    try
    {
      stmt = mysqlConn.createStatement();
      ResultSet binLogFiles = stmt.executeQuery("show master logs");
      while (binLogFiles.next())
      {
        String logFileName = binLogFiles.getString("Log_name");
        logFiles.add(logFileName);
      }
    }
    finally
    {
      if (stmt != null)
      {
        stmt.close();
        stmt = null;
      }
    }
    return logFiles;
  }

  /**
   * Returns false only on an SQLException while reading events; other exceptions propagate.
   * dbSequenceMap is updated in place, so the caller passes the same map for every file of one
   * server.
   */
  private static boolean validateLogFile(Connection mysqlConnection,
                                         String logFile,
                                         Map<String, EspressoSCN> dbSequenceMap)
      throws Exception
  {
    Statement stmt = null;
    try
    {
      // A forward-only, read-only statement with fetch size Integer.MIN_VALUE makes MySQL
      // Connector/J stream rows one at a time. Without it, a whole binlog file would be loaded
      // into memory.
      stmt = mysqlConnection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                             ResultSet.CONCUR_READ_ONLY);
      stmt.setFetchSize(Integer.MIN_VALUE);
      ResultSet binlogEvents = stmt.executeQuery("show binlog events in '"
          + logFile + "'");
      while (binlogEvents.next())
      {
        String db = binlogEvents.getString("Database");
        long groupId = binlogEvents.getLong("Group_id");
        if ((db != null) && (!db.equals("")) && (groupId != 0)
            && db.indexOf("es_") == 0)
        {
          // The first event seen for a database only sets the baseline, since there is nothing to
          // compare it with yet.
          if (!dbSequenceMap.containsKey(db))
          {
            System.out.println("Storing groupid " + db + " " + groupId);
            dbSequenceMap.put(db, new EspressoSCN(groupId));
            continue;
          }
          EspressoSCN prevSequence = dbSequenceMap.get(db);
          EspressoSCN currSequence = new EspressoSCN(groupId);

          // A group id passes if it is the next sequence in the same generation, or sequence 1 of
          // the next generation. Example: after generation 3 sequence 7, either 3/8 or 4/1 passes,
          // while 3/9 or 4/2 is reported.
          if (!((prevSequence.getGeneration() == currSequence.getGeneration()
              && (prevSequence.getSequence() + 1 == currSequence.getSequence()))
              || (prevSequence.getGeneration() + 1 == currSequence.getGeneration() && (currSequence.getSequence() == 1))))
          {
            System.out.println("Inconsistent binlog groupid detected.  Binlog file "
                                   + binlogEvents.getString("Log_name")
                                   + " Pos: "
                                   + binlogEvents.getString("Pos")
                                   + " Database: "
                                   + binlogEvents.getString("Database")
                                   + " Prev groupid: "
                                   + prevSequence.getSCN()
                                   + " Curr groupid: " + groupId);
          }
          // The map is updated even after a mismatch. A gap is therefore reported once, and later
          // events are compared with the new value.
          dbSequenceMap.put(db, currSequence);
        }
      }
    }
    catch (SQLException e)
    {
      LOG.error("Error reading binlog events", e);
      return false;
    }
    finally
    {
      if (stmt != null)
      {
        stmt.close();
        stmt = null;
      }
    }
    return true;
  }

  public static void main(String[] args)
  {
    String host;
    String sQLUsername;
    String sQLPassword;
    Connection mysqlConnection = null;
    if (args.length < 1)
    {
      System.out.println("Insufficient parameters");
      System.out.println("USAGE: java MySQLBinLogValidator <host>");
    }
    // The six local ports are validated in turn, each with its own connection and its own sequence
    // map.
    for (int port = 15000; port <= 15005; port++)
    {
      String hostAndPort = "localhost:"+Integer.toString(port);
      host = hostAndPort;
      System.out.println("host = " + host);
      sQLUsername = "rplespresso";
      sQLPassword = "<password>";
      try
      {
        mysqlConnection =
            DriverManager.getConnection("jdbc:mysql://" + host,
                                        sQLUsername,
                                        sQLPassword);
      }
      catch (SQLException e)
      {
        LOG.error("Cannot connect to mysql server at " + host, e);
        // A connection failure returns from main, so the remaining ports are not checked.
        return;
      }
      try
      {
        List<String> logFiles = getLogFiles(mysqlConnection);
        Map<String, EspressoSCN> dbSequenceMap =
            new HashMap<String, EspressoSCN>();
        for (String logFile : logFiles)
        {
          if (!validateLogFile(mysqlConnection, logFile, dbSequenceMap))
          {
            System.out.println("Validation failed on logfile " + logFile);
            // The first failing file stops this server's scan. Validation successful is printed
            // after each file that passed before it.
            break;
          }
          System.out.println("Validation successful");
        }
      }
      catch (Exception e)
      {
        LOG.error("Failed during binlog validation", e);
      }
      finally
      {
        // The connection is closed and cleared in every case, so the next port starts with a fresh
        // one.
        try
        {
          if (mysqlConnection != null)
          {
            mysqlConnection.close();
          }
        }
        catch (SQLException e)
        {
          LOG.error("Failed to close connection", e);
        }
        finally
        {
          mysqlConnection = null;
        }
      }
    }

  }
}
