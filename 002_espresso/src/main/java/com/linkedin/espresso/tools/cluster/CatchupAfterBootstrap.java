/*
 * Brings a freshly restored MySQL slave level with its master before it rejoins. If a backup list
 * is given, its tarballs are parsed first into _dbToBackupSCNMap. Then, for each es_ database on
 * the slave, an SCN is mapped to a master binlog offset: the backup's start and end SCNs when a
 * backup exists, otherwise the slave's own SCN. The lowest start offset and the highest end offset
 * are kept. Replication runs from that lowest offset to the master's current position, and the
 * tool waits until the master moves further. It then resets master on the slave and replicates
 * again, from the slave's executed position to the master's newer position.
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.util.BashCommandExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This tool is to ensure that a newly bootstrapped database does not
 * backdown on master
 * a) Finds the max relay log pos of all parittions that were restored from
 *    backup. If there is no backup, we simply use the binlog offset
 *    corresponding to the highwater scn
 * b) Enables replication to include events from (a) to the end of master binary
 *    logs. The approach assumes that the master log does not purge these
 *    and if the events are couple of days old, it can lead to a problem.
 * c) Resets master on slave and allows slave to go into production
 *
 */
public class
  CatchupAfterBootstrap
{
  private static final String MODULE = CatchupAfterBootstrap.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);

  /**
   * Stays null unless parseBackupFiles ran, so every lookup checks for null first.
   */
  private Map<String, BackupScnInfo> _dbToBackupSCNMap = null;
  /**
   * Created on first use by getLocalScn, so each database's SCN is read from the slave at most
   * once per run.
   */
  private Map<String, EspressoSCN>  _localSCNMap = null;

  // Binlog info files embedded in each backup tarball, describing the state when the backup
  // started and when it ended.
  private static final String XTRABACKUP_BINLOG_INFO_BEFORE_BACKUP =
      "xtrabackup_binlog_info";
  private static final String XTRABACKUP_BINLOG_INFO_AFTER_BACKUP  =
      "xtrabackup_binlog_info_after_espresso08_backup";

  /**
   * Get a list of espresso databases on a MySQL server.
   *
   * @param conn open connection to MySQL
   * @return list of query results
   */
  private List<String> getEspressoDBs(Connection conn) throws SQLException
  {
    LOG.info("Fetch a list of espresso databases.");

    List<String> espressoDBs = new ArrayList<String>();
    Statement stmt = null;

    try
    {
      stmt = conn.createStatement();
      ResultSet rs = stmt.executeQuery("show databases like 'es_%'");

      while (rs.next())
      {
        String dbName = rs.getString(1);
        // This database is skipped and never caught up.
        if(dbName.equals("es_schemata_0"))
        {
          continue;
        }

        LOG.info("Found database \"" + dbName + "\"");
        espressoDBs.add(dbName);
      }
      LOG.info("Done fetching a list of espresso databases.");
    }
    catch (SQLException e) {
      LOG.error("Unable to get list of espresso dbs", e);
      // The error is rethrown after logging, and doCatchup's outer catch then exits with status 1.
      throw e;
    }
    finally {
      if (stmt != null) {
        stmt.close();
        stmt = null;
      }
    }

    return espressoDBs;
  }

  /**
   *
   * @param args args[0] is slave, args[1] is master, and the optional args[2] is the list of backup files
   */
  private void doCatchup(String[] args)
  {
    Connection slaveConnection = null;
    Statement slaveStmt = null;
    Connection masterConnection = null;

    if(args.length < 2)
    {
      LOG.error("Insufficient parameters");
      LOG.error("USAGE: java CatchupAfterBootstrap <slave> <master> [<backup_file_list>]");
      System.exit(1);
    }

    // The backup list is parsed before any connection is opened, so a bad list exits early.
    // Runtime errors such as a malformed file name are caught here too.
    if (args.length >= 3) {
      try {
        parseBackupFiles(args[2]);
      } catch (Exception e) {
        LOG.error("Exception parsing " + args[2] + ":" + e.getMessage(), e);
        System.exit(1);
      }
    }

    String slave = args[0];
    String master = args[1];

    LOG.info("Starting CatchupAfterBootstrap with slave \"" + slave + "\" and master \"" + master + "\"");
    try
    {
      slaveConnection = DriverManager.getConnection("jdbc:mysql://" + slave, "rplespresso", "PASSWORD_PLACEHOLDER");
      slaveStmt = slaveConnection.createStatement();
    }
    catch (SQLException e)
    {
      LOG.error("Cannot connect to mysql server at " + slave, e);
      return;
    }

    try
    {
      masterConnection = DriverManager.getConnection("jdbc:mysql://" + master, "rplespresso", "PASSWORD_PLACEHOLDER");
    }
    catch (SQLException e)
    {
      LOG.error("Cannot connect to mysql server at " + master, e);
      return;
    }



    try
    {
      List<String> espressoDBs = getEspressoDBs(slaveConnection);

      BinLogOffset minOffset = null;
      BinLogOffset maxOffset = null;

      BinLogOffset offsetOnMasterBeforeCatchup = null;
      BinLogOffset offsetOnMasterAfterCatchup = null;
      // This position is read before any replication. It is the end point of the first pass and
      // the baseline for the progress check further down.
      offsetOnMasterBeforeCatchup = MysqlUtils.getCurrentBinLogOffset(masterConnection);
      if(offsetOnMasterBeforeCatchup == null)
      {
        LOG.error("Retrieved null binlog offset from the master");
        return;
      }
      LOG.info("offsetOnMasterBeforeCatchup:"+offsetOnMasterBeforeCatchup);

      for (String dbName : espressoDBs)
      {
        BinLogOffset startOffset;
        BinLogOffset endOffset;
        boolean backupFileGivenForDB = _dbToBackupSCNMap != null && _dbToBackupSCNMap.containsKey(dbName);

        // getLevel returns only a level set on this logger itself; an inherited DEBUG level does
        // not trigger this.
        if(LOG.getLevel() == Level.DEBUG)
        {
          printDebugInfo(slaveConnection, dbName);
        }

        startOffset = getStartBinlogOffsetForDB(slaveConnection, masterConnection, dbName);

        // A null offset is returned only for a database without a backup whose local SCN could not
        // be mapped. Such a database affects neither minOffset nor maxOffset.
        if(startOffset == null)
        {
          continue;
        }


        // Keeps the earliest start offset across databases. For example, starts of 000005:100 and
        // 000004:900 give 000004:900.
        if(minOffset == null)
        {
          minOffset = startOffset;
        }
        else if(startOffset.compareTo(minOffset) < 0)
        {
          minOffset = startOffset;
        }

        // Only a restored database has a separate end SCN; otherwise its start offset also serves
        // as its end.
        if(backupFileGivenForDB)
        {
          endOffset = getEndBinlogOffsetForDB(slaveConnection, masterConnection, dbName);
        }
        else
        {
          endOffset = startOffset;
        }

        if(maxOffset == null)
        {
          maxOffset = endOffset;
        }
        else if(endOffset.compareTo(maxOffset) > 0)
        {
          maxOffset = endOffset;
        }
      }
      LOG.info("minOffset:"+minOffset + " maxOffset:"+maxOffset);

      // The master must already be at or beyond every database's end offset. Otherwise the run
      // fails, and the catch below exits with status 1.
      if(offsetOnMasterBeforeCatchup.compareTo(maxOffset) < 0)
      {
        String message = "Master does not have all the events till maxoffset:"+maxOffset + " to catch up";
        LOG.error(message);
        throw new Exception(message);
      }

      // Both arguments must be "host:port". A missing colon throws ArrayIndexOutOfBoundsException,
      // which leads to exit 1.
      String[] tokens = master.split(":");
      String masterhost = tokens[0];
      String masterport = tokens[1];

      tokens = slave.split(":");
      String slaveHost = tokens[0];
      String slavePort = tokens[1];

      // Replicate from the lowest start offset up to the master's current position.
      MySqlBinlogReplicator.replicate(slaveHost, slavePort, masterhost, masterport,
                                      minOffset, offsetOnMasterBeforeCatchup, false, true, true);
      System.out.println("Finished replicating from " + minOffset + " to "+offsetOnMasterBeforeCatchup);


      // Read again after the first pass so the loop below can detect new master events.
      offsetOnMasterAfterCatchup = MysqlUtils.getCurrentBinLogOffset(masterConnection);
      if(offsetOnMasterAfterCatchup == null)
      {
        LOG.error("Retrieved null binlog offset from the master");
        return;
      }


      // There is no time limit; the loop polls for as long as the master position does not move
      // past the first-pass end point.
      while (offsetOnMasterAfterCatchup.compareTo(offsetOnMasterBeforeCatchup) <= 0)
      {
        LOG.info("Sleeping for 10 seconds until we find more events to replicate from master. We need atleast one event to be binlogged to let this slave back in the system");
        Thread.sleep(10 * 1000);
        offsetOnMasterAfterCatchup = MysqlUtils.getCurrentBinLogOffset(masterConnection);
      }

      LOG.info("Resetting master which will clear the binlogs and binlog group coord table.");

      // This is issued on slaveConnection, the same session that resetMaster uses next.
      slaveStmt.execute("set li_rpl_no_reset_group_id=1");
      MysqlUtils.resetMaster(slaveConnection);
      LOG.info("Reset master done");

      // Relay_Master_Log_File and Exec_Master_Log_Pos give the master position the slave has
      // executed through, which becomes the start of the second pass.
      Map<String, String> slaveStatus = MysqlUtils.getSlaveStatus(slaveConnection);
      BinLogOffset execPosAfterCatchup = new BinLogOffset(slaveStatus.get("Relay_Master_Log_File"),
                                                     Integer.parseInt(slaveStatus.get("Exec_Master_Log_Pos")));

      /**
       * As we had the check before, offsetOnMasterAfterCatchup should be equal to > than offsetOnMasterBeforeCatchup
       * offsetOnMasterAfterCatchup is retrieved before we reset master, so we know that we replicated at least up
       * to offsetOnMasterAfterCatchup
       */
      if(offsetOnMasterAfterCatchup.compareTo(offsetOnMasterBeforeCatchup) > 0)
      {
        // The second pass runs from the slave's executed position to the position read before the
        // reset, and it passes different boolean options than the first pass.
        MySqlBinlogReplicator.replicate(slaveHost, slavePort, masterhost, masterport,
                                        execPosAfterCatchup, offsetOnMasterAfterCatchup, true, false,false);
        LOG.info("Finished replicating from " + execPosAfterCatchup + " to " + offsetOnMasterAfterCatchup);
      }
      else
      {
        LOG.error("Slave has caught up to the master but it cannot join the cluster until it receives more events from the master." +
                  "You can rerun this tool after there are new events on the master.");
        System.exit(1);
      }

    }
    catch (Exception e)
    {
      // System.exit does not return, so the finally block does not run on this path, or on the
      // exit in the else branch above. Connections are then left to process termination.
      LOG.error("Failure during catching up after bootstrap", e);
      System.exit(1);
    }
    finally
    {
      if(slaveConnection != null)
      {
        try
        {
          // Slave status is printed before the connection closes, both on success and after an
          // early return.
          MysqlUtils.printSlaveStatus(slaveConnection);
          slaveConnection.close();

        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      if(masterConnection != null)
      {
        try
        {
          masterConnection.close();
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
    }
    LOG.info("Catch up completed.");
    System.exit(0);
  }

  private void printDebugInfo(Connection slaveConnection, String dbName) throws SQLException
  {
    LOG.debug("debug info for "+dbName);
    // This calls getEspressoSCN directly, bypassing the _localSCNMap cache.
    LOG.debug("localSCN = " + getEspressoSCN(slaveConnection,dbName));
    if(_dbToBackupSCNMap != null)
    {
      LOG.debug("SCN info from backup file" +_dbToBackupSCNMap.get(dbName));
    }
  }

  /**
   * Each line of the list file is the full path of one backup tarball.
   */
  private void parseBackupFiles(String backupFileList) throws IOException
  {
    LOG.info("Parsing backup list file" + backupFileList);
    _dbToBackupSCNMap = new HashMap<String, BackupScnInfo>();
    BufferedReader listReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(backupFileList))), 104856);
    String backupFullPath;
    while((backupFullPath = listReader.readLine()) != null)
    {
      String[] splitLine = backupFullPath.split("/");
      String fileName = splitLine[splitLine.length -1];
      splitLine = fileName.split("_");
      // The database name comes from the third and fourth underscore-separated fields of the file
      // name, so "a_b_foo_3_c.tar" gives "es_foo_3". A name with fewer fields throws
      // ArrayIndexOutOfBoundsException.
      String dbName = "es_"+ splitLine[2]+"_"+splitLine[3];

      BackupScnInfo backupScnInfo = getBackupInfo(backupFullPath);
      // When several backups map to one database, the one whose start SCN compares greatest is
      // kept.
      if(!_dbToBackupSCNMap.containsKey(dbName) ||
          backupScnInfo.scnOfBackupedPartitionWhenBackupStart.compareTo(_dbToBackupSCNMap.get(dbName).scnOfBackupedPartitionWhenBackupStart) > 0)
      {
        _dbToBackupSCNMap.put(dbName, backupScnInfo);
      }
    }
  }

  /**
   * The return value of delete is ignored.
   */
  private void deleteIfExists(String[] filePaths)
  {
    for(String filePath : filePaths)
    {
      File file = new File(filePath);
      if(file.exists())
      {
        file.delete();
      }
    }
  }
  private BackupScnInfo getBackupInfo(String backupFilePath) throws IOException
  {

    String[] binlog_info_files = {new String("/tmp/" + XTRABACKUP_BINLOG_INFO_BEFORE_BACKUP),
        new String("/tmp/" + XTRABACKUP_BINLOG_INFO_AFTER_BACKUP)};

    // Old copies are removed first so that a tarball missing a member cannot leave a stale file to
    // be parsed. A missing file then makes parseBinLogInfo throw FileNotFoundException.
    deleteIfExists(binlog_info_files);

    // Extract both binlog info files from the backup tarball into /tmp
    final String quotedBackupFilePath = "'" + backupFilePath.replace("'", "'\\''") + "'";
    // tar extracts only the two named members into /tmp. The i flag ignores zeroed blocks, and
    // 2>&1 merges errors into the logged output.
    final String cmd =  "cd /tmp && tar ixf " + quotedBackupFilePath + " " + XTRABACKUP_BINLOG_INFO_BEFORE_BACKUP + " " + XTRABACKUP_BINLOG_INFO_AFTER_BACKUP +
        " 2>&1";

    BashCommandExecutor.executeShortBashCommand(
        cmd,
        "Extract binlog info",
        BashCommandExecutor.BashExecOption.LOG_OUTPUT, LOG, BashCommandExecutor.ProcessStream.OUTPUT);

    BinlogInfo startBinlogInfo = parseBinLogInfo(binlog_info_files[0]);
    BinlogInfo endBinlogInfo = parseBinLogInfo(binlog_info_files[1]);
    // The extracted files are deleted once both are parsed.
    deleteIfExists(binlog_info_files);
    // Combines the values from before the backup and after it into one record.
    return new BackupScnInfo(backupFilePath, startBinlogInfo.startScnOfPartition,
                             startBinlogInfo.startScnofLastBinlogOffSet, startBinlogInfo.startDBOfLastBinlogOffSet,
                             endBinlogInfo.startScnOfPartition, endBinlogInfo.startScnofLastBinlogOffSet,
                             endBinlogInfo.startDBOfLastBinlogOffSet);


  }

  /**
   * Holds what one info file yields: the partition SCN built from the generation and sequence ids,
   * the SCN read from the EspressoSCN line, and the database named with it.
   */
  class BinlogInfo
  {
    EspressoSCN startScnOfPartition;
    EspressoSCN startScnofLastBinlogOffSet;
    String startDBOfLastBinlogOffSet;

    public BinlogInfo(EspressoSCN startScnOfPartition, EspressoSCN startScnofLastBinlogOffSet,
        String startDBOfLastBinlogOffSet)
    {
      super();
      this.startScnOfPartition = startScnOfPartition;
      this.startScnofLastBinlogOffSet = startScnofLastBinlogOffSet;
      this.startDBOfLastBinlogOffSet = startDBOfLastBinlogOffSet;
    }
    @Override
    public String toString()
    {
      return "BinlogInfo [startScnOfPartition=" + startScnOfPartition + ", startScnofLastBinlogOffSet="
          + startScnofLastBinlogOffSet + ", startDBOfLastBinlogOffSet=" + startDBOfLastBinlogOffSet + "]";
    }
  }

  /**
   * Holds three values taken when the backup started and the matching three taken when it ended.
   * getBinlogOffsetForDB uses the end values only for end offsets.
   */
  class BackupScnInfo
  {
    String backupFilePath;

    EspressoSCN scnOfBackupedPartitionWhenBackupStart;
    EspressoSCN scnCorrespondingtoBinlogOffsetWhenBackupStart;
    String partitionCorrespondingtoBinlogOffsetWhenBackupStart;


    EspressoSCN scnOfBackupedPartitionWhenBackupEnd;
    EspressoSCN scnCorrespondingtoBinlogOffsetWhenBackupEnd;
    String partitionCorrespondingtoBinlogOffsetWhenBackupEnd;

    public BackupScnInfo(String backupFilePath, EspressoSCN scnOfBackupedPartitionWhenBackupStart,
        EspressoSCN scnCorrespondingtoBinlogOffsetWhenBackupStart,
        String partitionCorrespondingtoBinlogOffsetWhenBackupStart,
        EspressoSCN scnOfBackupedPartitionWhenBackupEnd, EspressoSCN scnCorrespondingtoBinlogOffsetWhenBackupEnd,
        String partitionCorrespondingtoBinlogOffsetWhenBackupEnd)
    {
      this.backupFilePath = backupFilePath;
      this.scnOfBackupedPartitionWhenBackupStart = scnOfBackupedPartitionWhenBackupStart;
      this.scnCorrespondingtoBinlogOffsetWhenBackupStart = scnCorrespondingtoBinlogOffsetWhenBackupStart;
      this.partitionCorrespondingtoBinlogOffsetWhenBackupStart = partitionCorrespondingtoBinlogOffsetWhenBackupStart;
      this.scnOfBackupedPartitionWhenBackupEnd = scnOfBackupedPartitionWhenBackupEnd;
      this.scnCorrespondingtoBinlogOffsetWhenBackupEnd = scnCorrespondingtoBinlogOffsetWhenBackupEnd;
      this.partitionCorrespondingtoBinlogOffsetWhenBackupEnd = partitionCorrespondingtoBinlogOffsetWhenBackupEnd;
    }

    @Override
    public String toString()
    {
      return "BackupScnInfo [scnOfBackupedPartitionWhenBackupStart=" + scnOfBackupedPartitionWhenBackupStart
          + ", scnCorrespondingtoBinlogOffsetWhenBackupStart=" + scnCorrespondingtoBinlogOffsetWhenBackupStart
          + ", partitionCorrespondingtoBinlogOffsetWhenBackupStart="
          + partitionCorrespondingtoBinlogOffsetWhenBackupStart + ", scnOfBackupedPartitionWhenBackupEnd="
          + scnOfBackupedPartitionWhenBackupEnd + ", scnCorrespondingtoBinlogOffsetWhenBackupEnd="
          + scnCorrespondingtoBinlogOffsetWhenBackupEnd + ", partitionCorrespondingtoBinlogOffsetWhenBackupEnd="
          + partitionCorrespondingtoBinlogOffsetWhenBackupEnd + ", backupFilePath=" + backupFilePath + "]";
    }
  }

  /**
   * Each line is split on ": " and its key is matched exactly, including the two leading spaces
   * before "Sequence ID". For example, "Generation ID: 5" and "  Sequence ID: 42" give
   * EspressoSCN(5, 42). A missing key leaves -1 or null, and a repeated key keeps its last value.
   */
  private BinlogInfo parseBinLogInfo(String binlogInfoPath) throws IOException
  {
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(binlogInfoPath))), 104856);
    String line;

    int genId = -1;
    int seqId = -1;
    long endScn = -1;
    String endDB = null;
    while((line=reader.readLine()) != null)
    {
      String[] splitLine = line.split(": ");
      if(splitLine[0].equals("  Sequence ID"))
      {
        seqId = Integer.parseInt(splitLine[1]);
      }

      if(splitLine[0].equals("Generation ID"))
      {
        genId = Integer.parseInt(splitLine[1]);
      }

      if(splitLine[0].equals("EspressoSCN"))
      {
        endScn = Long.parseLong(splitLine[1]);
      }

      if(splitLine[0].equals("DatabaseWithEspressoSCN"))
      {
        endDB = splitLine[1];
      }
    }

    BinlogInfo binlogInfo  = new BinlogInfo(new EspressoSCN(genId, seqId), new EspressoSCN(endScn), endDB);
    return binlogInfo;
  }

  /**
   * Failed reads are cached as well, because getEspressoSCN returns (-1,-1) instead of throwing on
   * a query error.
   */
  private EspressoSCN getLocalScn(Connection slaveConnection, String dbName) throws SQLException
  {
    if(_localSCNMap == null)
    {
      _localSCNMap = new HashMap<String, EspressoSCN>();
    }
    EspressoSCN scn;
    if(_localSCNMap.containsKey(dbName))
    {
      scn = _localSCNMap.get(dbName);
    }
    else
    {
      scn = getEspressoSCN(slaveConnection, dbName);
      _localSCNMap.put(dbName, scn);
    }
    return scn;
  }

  /**
   * The SCN comes from the backup's start or end values when the database has a backup, and from
   * the slave otherwise. If the master lookup fails for a restored database, it retries with the
   * SCN recorded for the binlog offset when the backup started. That retry looks the SCN up
   * against the database named in the info file, not dbName, and reads these backup-start fields
   * whether isStartScn is true or false.
   */
  private BinLogOffset getBinlogOffsetForDB(Connection slaveConnection, Connection masterConnection, String dbName, boolean isStartScn) throws SQLException
  {
    String whichScn = isStartScn ? "start" : "end";
    boolean backupFileGivenForDB = _dbToBackupSCNMap != null && _dbToBackupSCNMap.containsKey(dbName);
    EspressoSCN scn;
    if (backupFileGivenForDB)
    {
      if(isStartScn)
      {
        scn = _dbToBackupSCNMap.get(dbName).scnOfBackupedPartitionWhenBackupStart;
      }
      else
      {
        scn = _dbToBackupSCNMap.get(dbName).scnOfBackupedPartitionWhenBackupEnd;
      }
    }
    else
    {
      scn = getLocalScn(slaveConnection, dbName);
      whichScn = "local";
    }

    BinLogOffset offset = getBinlogOffsetOnMaster(masterConnection, dbName, scn);
    if (offset == null)
    {
      if (backupFileGivenForDB)
      {
        LOG.info("Unable to retrieve start offset for a restored dbName:" + dbName +" using " + whichScn + " scn: " + scn + "will try start scn for last binlog offset");
        scn = _dbToBackupSCNMap.get(dbName).scnCorrespondingtoBinlogOffsetWhenBackupStart;
        String partitionCorrespondingtoBinlogOffsetWhenBackupStart = _dbToBackupSCNMap.get(dbName).partitionCorrespondingtoBinlogOffsetWhenBackupStart;
        offset = getBinlogOffsetOnMaster(masterConnection, partitionCorrespondingtoBinlogOffsetWhenBackupStart, scn);
        if (offset == null)
        {
          throw new RuntimeException("Unable to retrieve start offset for restored dbName:" + dbName
              + " using start db, scn corresponding to the binlog offset when backup starts: " + partitionCorrespondingtoBinlogOffsetWhenBackupStart +", " + scn);
        }
      }
      else
      {
        // Without a backup, a failed lookup is only logged; the null return makes doCatchup skip
        // the database.
        LOG.warn("Unable to retrieve start offset for dbName:" + dbName + " using local scn: " + scn);
      }
    }
    else
    {
      LOG.info("Retrieved binlog offset for dbName: "+dbName + " " + whichScn + " scn: " + scn + ", offset: "+offset.toString());
    }
    return offset;
  }

  private BinLogOffset getStartBinlogOffsetForDB(Connection slaveConnection, Connection masterConnection, String dbName) throws SQLException
  {
    return getBinlogOffsetForDB(slaveConnection, masterConnection, dbName, true);
  }

  private BinLogOffset getEndBinlogOffsetForDB(Connection slaveConnection, Connection masterConnection, String dbName) throws SQLException
  {
    return getBinlogOffsetForDB(slaveConnection, masterConnection, dbName, false);
  }

  /**
   * Find out the binlog position as of this espressoSCN in the master.
   *
   * @param conn
   * @param dbName
   * @param scn
   * @return Binlog offset object on the master for the given scn, or null if it could not be retrieved.
   */
  public static BinLogOffset getBinlogOffsetOnMaster(Connection conn, String dbName, EspressoSCN scn)
  {
    Statement masterStmt = null;
    BinLogOffset binLogOffset = null;
    ResultSet masterReplPos = null;
    try
    {
      masterStmt = conn.createStatement();
      binLogOffset = MysqlUtils.getBinlogOffset(conn, dbName, scn);
    }
    catch (Exception e)
    {
      LOG.error("Error getting binlog offset. " + e.getMessage(), e);
      binLogOffset = null;
    }
    finally
    {
      try
      {
        if (masterReplPos != null)
        {
          masterReplPos.close();
        }

        if (masterStmt != null)
        {
          masterStmt.close();
        }
      }
      catch(Exception e)
      {
        LOG.error("Exception while closing statements", e);
      }
    }
    return binLogOffset;
  }


  /**
   * Reads the generation and sequence ids through the server functions GET_BINLOG_GEN_ID and
   * GET_BINLOG_SEQ_ID. An empty result or an SQLException gives (-1,-1). Errors from closing in
   * the finally block still propagate.
   */
  private static EspressoSCN getEspressoSCN(Connection conn, String dbName)
      throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;
    EspressoSCN scn = null;

    try {
      stmt = conn.prepareStatement("SELECT GET_BINLOG_GEN_ID(?), GET_BINLOG_SEQ_ID(?)");
      stmt.setString(1, dbName);
      stmt.setString(2, dbName);
      rs = stmt.executeQuery();

      if (rs.next())
      {
        scn = new EspressoSCN(rs.getInt(1), rs.getInt(2));
      }
      else
      {
        scn = new EspressoSCN(-1,-1);
      }
    } catch (SQLException e)
    {
      scn = new EspressoSCN(-1,-1);
      LOG.error("SQLException during getting High watermark", e);
      return scn;
    }
    finally
    {
      if (rs != null)
      {
        rs.close();
      }

      if (stmt != null)
      {
        stmt.close();
      }
    }
    return scn;
  }



  public static void main(String[] args)
  {
    CatchupAfterBootstrap catchupTool = new CatchupAfterBootstrap();
    // doCatchup itself ends the process through System.exit on most paths.
    catchupTool.doCatchup(args);
  }

}
