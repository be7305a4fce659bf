/*
 * Makes a MySQL slave replay a fixed range of a master's binlog and then stop. main parses the
 * slave and master host:port pairs, the start and end file:position pairs and three flags, then
 * calls replicate. replicate connects to the slave and applies the optional settings: binlogging
 * off, skip apply errors, change the server id. It then points replication at the start position,
 * runs the slave until the end position, and blocks on MASTER_POS_WAIT until that position is
 * reached. The finally block undoes the optional settings and turns error skipping off whenever
 * the Statement was created.
 */
package com.linkedin.espresso.tools.cluster;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class MySqlBinlogReplicator
{
  private static final String MODULE = MySqlBinlogReplicator.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);

  public static void main(String[] args) throws Exception
  {
    // Parse command line
    if (args.length < 7)
    {
      System.err.println("USAGE: java MySqlBinlogReplicator <slavehost:port> <masterhost:port> <minBinLogName:pos> <maxBinLogName:pos> <shouldDoBinlogging> <shouldSkipSlaveErrors> <shouldIgnoreSameServerId");
      System.exit(1);
    }
    // Each address and offset argument must contain a colon. A missing part throws
    // ArrayIndexOutOfBoundsException, and a non-numeric position throws NumberFormatException.
    String[] tokens = args[0].split(":");
    String slavehost = tokens[0];
    String slaveport = tokens[1];
    tokens = args[1].split(":");
    String masterhost = tokens[0];
    String masterport = tokens[1];
    tokens = args[2].split(":");
    String minBinLogName = tokens[0];
    String minBinLogPos = tokens[1];
    BinLogOffset minOffset = new BinLogOffset(minBinLogName,Integer.parseInt(minBinLogPos));
    tokens = args[3].split(":");
    String maxBinLogName = tokens[0];
    String maxBinLogPos = tokens[1];
    BinLogOffset maxOffset = new BinLogOffset(maxBinLogName,Integer.parseInt(maxBinLogPos));
    // Boolean.parseBoolean gives true only for the text true in any letter case; anything else
    // means false.
    boolean shouldDoBinLogging = Boolean.parseBoolean(args[4]);
    boolean shouldSkipSlaveErrors = Boolean.parseBoolean(args[5]);
    boolean shouldIgnoreSameServerId = Boolean.parseBoolean(args[6]);
    
    LOG.info("Starting MySqlBinlogReplicator with slave \"" + slavehost + ":" + slaveport 
                + "\" and master \"" + masterhost + ":" + masterport + "\""
                + ", minBinLog \"" + minBinLogName + ":" + minBinLogPos
                + "\" and maxBinLog \"" + maxBinLogName + ":" + maxBinLogPos
                + ", shouldDoBinLogging: " + shouldDoBinLogging
                + ", shouldSkipSlaveErrors: " + shouldSkipSlaveErrors
                + ", shouldIgnoreSameServerId: " + shouldIgnoreSameServerId
                );
    
    replicate(slavehost, slaveport, masterhost, masterport, minOffset, maxOffset, shouldDoBinLogging,shouldSkipSlaveErrors,shouldIgnoreSameServerId);
  }

  public static void replicate(String slavehost,String slaveport,String masterhost,String masterport, BinLogOffset minOffset,BinLogOffset maxOffset,boolean shouldDoBinLogging,boolean shouldSkipSlaveErrors,boolean shouldIgnoreSameServerId) throws Exception
  {
    Connection slaveConn = null;
    Statement stmt = null;
    // When slave and master share host and port there is nothing to replay, so no connection is
    // opened.
    if (slavehost.equals(masterhost) && slaveport.equals(masterport))
    {
      System.err.println("Skip catchup since current node is Master:" + masterhost + ":" + masterport);
      return;
    }

    // serverId stays 0 unless read below. The finally block checks serverId > 0 to decide whether
    // to restore it.
    int serverId=0;
    
    try
    {
      // Connect to SQL
      String hostUrl = "jdbc:mysql://" + slavehost + ":" + slaveport;
      slaveConn =
          DriverManager.getConnection(hostUrl, "rplespresso", "<password>");
      stmt = slaveConn.createStatement();

      // Disable binlogging so the replayed statements are not logged again
      if(!shouldDoBinLogging)
      {
        LOG.info("Disable binlogging");
        stmt.execute("SET sql_log_bin = 0;");
      }

      // MySQL refuses RESET SLAVE and CHANGE MASTER TO while the slave threads are running, so
      // replication is stopped first.
      stmt.execute("stop slave");

      // Do a reset slave
      stmt.execute("reset slave");

      if(shouldSkipSlaveErrors)
      {
        // Let the SQL apply thread skip errors instead of stopping replication
        stmt.execute("SET GLOBAL slave_skip_errors=\"ALL\"");
      }

      if(shouldIgnoreSameServerId)
      {
        // if master and slave has identical server-id, change the slave's server-id to a non
        // existance value (i.e. 1).
        ResultSet rs = stmt.executeQuery("SELECT @@server_id");
        if (rs.next())
        {
          serverId = rs.getInt(1);
        }
        else
        {
          throw new Exception("Couldn't find server id");
        }
        // The original id is captured before the change so the finally block can restore it.
        LOG.info("Original server id: " + serverId + ", setting server id to 1");
        stmt.execute("SET GLOBAL server_id=1");
      }

      // Do a change master to
      String minLogName = minOffset._logName;
      int minLogPos = minOffset._logPos;
      // The master file and position come from minOffset, so replay starts exactly at the lower
      // bound of the range.
      StringBuilder replStmt = new StringBuilder();
      replStmt.append("change master to ");
      replStmt.append("master_host=").append("'").append(masterhost)
          .append("',");
      replStmt.append("master_port=").append(masterport).append(",");
      replStmt.append("master_user=").append("'rplespresso',");
      replStmt.append("master_password=").append("'<password>',");
      replStmt.append("master_log_file=").append("'").append(minLogName)
          .append("',");
      replStmt.append("master_log_pos=").append(minLogPos);
      LOG.info(replStmt.toString());
      stmt.execute(replStmt.toString());

      // Executing start slave until
      String maxLogName = maxOffset._logName;
      int maxLogPos = maxOffset._logPos;
      StringBuilder startStmt = new StringBuilder();
      // START SLAVE UNTIL makes the SQL thread stop by itself at maxOffset, so no event past the
      // range is applied.
      startStmt.append("start slave until ");
      startStmt.append("master_log_file =").append("'").append(maxLogName).append(
          "',");
      startStmt.append("master_log_pos =").append(maxLogPos);
      LOG.info("Executing " + startStmt.toString());
      stmt.execute(startStmt.toString());

      // Wait 5 minutes for slave catchup
      final int CATCHUPWAIT = 300;
      // MASTER_POS_WAIT blocks for up to 300 seconds. It returns -1 on timeout, a non-negative
      // count once the position is reached, and NULL when the slave SQL thread is not running or
      // fails.
      String catchupSql =
                          new StringBuilder().append("select MASTER_POS_WAIT('").append(maxLogName).append("',").append(maxLogPos).append(",").append(CATCHUPWAIT).append(")").toString();
      LOG.info("Waiting for slave to catchup for 5 minutes" + catchupSql);

      int retval = -1;
      // The wait repeats for as long as it times out with -1.
      do
      {
        ResultSet catchupRS = stmt.executeQuery(catchupSql);
        if (catchupRS.next())
        {
          // getInt returns 0 for SQL NULL, so wasNull is what separates NULL from a real 0. A NULL
          // with Last_Errno equal to 0 leaves retval at 0, which ends the loop as success.
          retval = catchupRS.getInt(1);
          if (catchupRS.wasNull() && !"0".equals(MysqlUtils.getSlaveStatus(slaveConn).get("Last_Errno")))
          {
            MysqlUtils.printSlaveStatus(slaveConn);
            throw new Exception("MASTER_POS_WAIT returned NULL; slave SQL thread stopped with an error");
          }
          if (retval < 0)
          {
            LOG.error("MASTER_POS_WAIT failed in slave catchup. Will retry");
          }
          else        // >= 0
          {
            LOG.info("MASTER_POS_WAIT succeeded in slave catchup");
          }

          MysqlUtils.printSlaveStatus(slaveConn);
        }
      }while (retval < 0);

      // Stop slave
      stmt.execute("stop slave");

      MysqlUtils.printSlaveStatus(slaveConn);
    }
    catch (SQLException e)
    {
      LOG.error("Unable to start replication", e);
      throw e;
    }
    finally
    {
      if (stmt != null)
      {
        // The id is restored only when it was actually read and changed above.
        if(shouldIgnoreSameServerId && serverId > 0)
        {
          LOG.info("restore server_id: " + serverId);
          stmt.execute("SET GLOBAL server_id=" + serverId);
        }
        
        if(!shouldDoBinLogging)
        {
          LOG.info("Enabling binlogging");
          stmt.execute("SET sql_log_bin = 1;");
        }
        // Error skipping is set back to OFF on every exit, whether or not shouldSkipSlaveErrors
        // was set.
        stmt.execute("SET GLOBAL slave_skip_errors=\"OFF\"");
      }

      // The Statement and connection are closed last, after the settings above have been restored
      // through them.
      if (stmt != null) { stmt.close(); stmt=null; }
      if (slaveConn != null) slaveConn.close();
    }
  }

}
