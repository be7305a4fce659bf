/*
 * Makes the local MySQL server's built-in replication follow one master instance. startClient
 * stops the local slave and finds the newest group id recorded for an es_ database, first in the
 * binlog coordinate table and then in the local binlog events. It asks the master's
 * get_binlog_id_pos for the matching binlog file and position, then uses change master to and
 * start slave. shutdownClient reads the master's current binlog position, or the slave's read
 * position if the master cannot be reached, and runs the slave until that point. It waits for
 * catch-up, then stops the slave. _replInfo holds the current master and serves as the lock for
 * start, shutdown and reset. While it is non-null, replication counts as active.
 */
package com.linkedin.espresso.storagenode.replication;

import com.google.common.base.Joiner;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.storagenode.EspressoLocalRequestProcessor;
import com.linkedin.espresso.storagenode.admin.IndexedStoreAdministrator;
import com.linkedin.espresso.storagenode.cluster.ClusterStateCoordinator;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.cluster.PartitionState;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatMonitor;
import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.model.InstanceConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * One instance manages node-wide replication: every database and partition shares the single
 * master held in _replInfo. MySQL ports are read per instance from the cluster's participant
 * config.
 */
public class AsynchronousReplicationEngineMySQL implements
    AsynchronousReplicationEngine
{

  /**
   * Holder for the master being replicated from. Its monitor is also the lock that startClient,
   * shutdownClient and resetReplicationClient hold while they change replication.
   */
  public class ReplInfoMySQL
  {
    /**
     * Null means no replication is active. startClient refuses a new master while this is set.
     */
    private InstanceConfig _master = null;

    ReplInfoMySQL()
    {
    }

    public void setInstanceConfig(InstanceConfig master)
    {
      _master = master;
    }

    public InstanceConfig getInstanceConfig()
    {
      return _master;
    }
  }

  private final ReplInfoMySQL _replInfo;
  private final ClusterStateCoordinator _clusterStateCoordinator;
  private final ClusterStateViewer _clusterStateViewer;
  private final IndexedStoreAdministrator _indexedStoreAdmin;
  public static final String MYSQL = "MYSQL";
  private static final String MODULE = AsynchronousReplicationEngineMySQL.class.getName();
  private static final Logger LOG = Logger.getLogger(MODULE);
  private final ReplicationStatMonitor _replicationStatMonitor;
  /**
   * When false, startClient returns true, and shutdown and reset return, without touching MySQL.
   */
  private boolean _isReplicationEnabled = false;

  // Seconds to wait for catching up to master. Parameter of MASTER_POS_WAIT().
  private static final int SLAVECATCHUPTIMEOUT = 30;

  public AsynchronousReplicationEngineMySQL(
      ReplicationStatMonitor replicationStatMonitor,
      boolean isEnabled,
      ClusterStateCoordinator clusterStateCoordinator,
      ClusterStateViewer clusterStateViewer,
      IndexedStoreAdministrator idxStoreAdmin
      )
  {
    _replicationStatMonitor = replicationStatMonitor;
    _replInfo = new ReplInfoMySQL();
    _isReplicationEnabled = isEnabled;
    _clusterStateCoordinator = clusterStateCoordinator;
    _clusterStateViewer = clusterStateViewer;
    _indexedStoreAdmin = idxStoreAdmin;
    // Registration is skipped when no coordinator is given. The port lookups in start, shutdown
    // and catch-up still go through the coordinator.
    if (_clusterStateCoordinator != null)
    {
      _clusterStateCoordinator.registerAsyncReplicationEngine(this);
    }
  }

  /**
   * Returns true when it started replication or decided nothing was needed: disabled, null master,
   * or already following this master. Returns false when another master is active or any
   * SQLException occurs. Exceptions from the consistency check or port lookup propagate instead.
   */
  @Override
  public boolean startClient(String dbName, int partitionId,
      EspressoSCN startingSCN, InstanceConfig master) throws Exception
  {
    if (!_isReplicationEnabled)
      return true;

    if (master == null)
    {
      LOG.info("Need master to start replication:");
      return true;
    }
    synchronized (_replInfo)
    {
      if (master.equals(_replInfo.getInstanceConfig()))
      {
        LOG.info("Not starting the replication client since we are already replicating from:"
            + _replInfo.getInstanceConfig());
        return true;
      }

      // Only one master at a time. Switching masters needs a shutdown first, which
      // resetReplicationClient performs.
      if (_replInfo.getInstanceConfig() != null)
      {
        LOG.error("Could not start replication client from "
            + master.getInstanceName()
            + ". Replication is currently active from "
            + _replInfo.getInstanceConfig().getInstanceName());
        return false;
      }

      // Runs before any SQL. A failure here propagates out of startClient rather than returning
      // false, because it sits outside the SQLException handler.
      checkSlaveConsistency();
      String localMysqlPort = retrieveMySqlPort(_clusterStateCoordinator.getClusterManager().getInstanceName());

      Connection conn =
          DriverManager.getConnection("jdbc:mysql://localhost:" + localMysqlPort,
                                      "espresso", "password_placeholder");

      Statement stmt = conn.createStatement();
      try
      {
        LOG.info("Stopping slave. This should stop mysql io and sql threads. Slave status before stopping");
        printSlaveStatus(conn);
        // Stopping the IO and SQL threads keeps the applied binlog coordinates from moving while
        // they are read below.
        stmt.execute("stop slave");
        LOG.info("Stopped slave. Mysql IO and SQL thread must be stopped. Slave status after stopping");
        printSlaveStatus(conn);

        int logNum = 0;
        long logPos = 0;
        String logName = "";

        String binLogCoordQuery =
            "select db, group_id, log_num, pos from mysql.binlog_group_coord where db like 'es_%' order by log_num desc, pos desc limit 1";
        LOG.info("Inspecting binlog group coordinates: " + binLogCoordQuery);
        ResultSet replEntry = stmt.executeQuery(binLogCoordQuery);
        String mysqlDB = null;
        long mysqlGroupId = 0;

        // With no row, logName stays empty. Every log name then compares greater, so all master
        // logs are scanned, each from position 0.
        if (replEntry.next())
        {
          mysqlDB = replEntry.getString("db");
          mysqlGroupId = replEntry.getLong("group_id");
          logNum = replEntry.getInt("log_num");
          logPos = replEntry.getLong("pos");
          // Zero padding makes string order follow numeric order, e.g. log_num 12 gives
          // mysql-bin.000012, which sorts after mysql-bin.000009.
          logName = String.format("mysql-bin.%06d", logNum);
          LOG.info("Last binlog coord entry: " + logName + ":" + logPos);
        }

        List<String> logFiles = new ArrayList<String>();
        ResultSet masterLogs = stmt.executeQuery("show master logs");
        while (masterLogs.next())
        {
          String logFileName = masterLogs.getString("Log_name");
          // Files older than the coordinate file can only hold events already covered by the
          // coordinate entry.
          if (logFileName.compareTo(logName) < 0)
          {
            LOG.info("Skipping master log file " + logFileName);
            continue;
          }
          logFiles.add(logFileName);
        }

        for (String logFileName : logFiles)
        {
          LOG.info("Inspecting master log file " + logFileName);

          // Only the coordinate file itself is read from the recorded pos. Every later file starts
          // at offset 0.
          if (logFileName.compareTo(logName) > 0)
          {
            logPos = 0;
          }

          String binLogEventsQuery =
              "show binlog events in '" + logFileName + "' from " + logPos;

          LOG.info("Getting binlog events: " + binLogEventsQuery);
          ResultSet binlogEvents =
              stmt.executeQuery(binLogEventsQuery);

          while (binlogEvents.next())
          {
            String db = binlogEvents.getString("Database");
            long groupId = binlogEvents.getLong("Group_id");
            // Files and events are read in order, so after the loop mysqlDB and mysqlGroupId hold
            // the last es_ event with a group id. That event overrides the coordinate-table row
            // whenever one is found.
            if (db != null && !db.trim().isEmpty() && groupId != 0)
            {
              if (db.startsWith("es_"))
              {
                mysqlDB = db;
                mysqlGroupId = groupId;
              }
            }
          }
        }

        String binLogOffset = null;
        String masterHost = master.getHostName();
        String instanceName = master.getInstanceName();

        String masterPort = retrieveMySqlPort(instanceName);

        // Without a usable group id, the master position is not looked up. The change master
        // command is then built without a log file or position.
        if ((mysqlDB != null) && !(mysqlDB.equals(""))
            && (mysqlGroupId > 0))
        {
          LOG.info("Found local replication event for " + mysqlDB + " with scn " + mysqlGroupId);
          Connection masterConn = DriverManager.getConnection(
                  "jdbc:mysql://" + masterHost + ":" + masterPort,
                  "rplespresso", "password_placeholder");
          Statement masterStmt = masterConn.createStatement();
          try
          {
            // The stored group id is treated as an SCN. Its generation and sequence are the
            // arguments the master's get_binlog_id_pos function takes.
            EspressoSCN mysqlSCN = new EspressoSCN(mysqlGroupId);

            String binlogPosQuery = "select get_binlog_id_pos('" + mysqlDB
                                        + "'," + mysqlSCN.getGeneration()
                                        + "," + mysqlSCN.getSequence() + ")";
            LOG.info("Retrieving binlog id position: " + binlogPosQuery);

            ResultSet masterReplPos = masterStmt.executeQuery(binlogPosQuery);
            // If several rows come back, the last one wins. A null result is rethrown as an
            // SQLException, which makes the outer handler return false.
            while (masterReplPos.next())
            {
              binLogOffset = masterReplPos.getString(1);
              LOG.info("Retrieved binlog id position: " + binLogOffset);
              if (binLogOffset == null)
              {
                throw new SQLException("Retrieved null binlog offset");
              }
            }
          }
          catch (SQLException e)
          {
            LOG.error("Error executing get_binlog_id_pos" + e.getMessage());
            throw new SQLException(e);
          }
          finally
          {
           masterStmt.close();
           masterConn.close();
           masterStmt = null;
           masterConn = null;
          }
        }
        // Clears the previous replication settings so the change master below starts from a clean
        // state.
        stmt.execute("reset slave");

        StringBuilder replCmd = new StringBuilder();
        replCmd.append("change master to master_host='");
        replCmd.append(master.getHostName());
        replCmd.append("', master_user='rplespresso', master_password='password_placeholder', master_port=");
        replCmd.append(masterPort);
        if (binLogOffset != null)
        {
          // Expects "file:position". For example, "mysql-bin.000012:4567" adds
          // master_log_file='mysql-bin.000012', master_log_pos=4567. Any other shape adds neither.
          String[] temp = binLogOffset.split(":");
          if (temp.length == 2)
          {
            replCmd.append(", master_log_file=");
            replCmd.append("'");
            replCmd.append(temp[0]);
            replCmd.append("', master_log_pos=");
            replCmd.append(temp[1]);
          }
        }
        LOG.info("Starting replication client: " + replCmd.toString());
        stmt.execute(replCmd.toString());
        stmt.execute("start slave");
        // The master is recorded only after start slave has run. On an SQLException it stays null,
        // so a later start can retry.
        _replInfo.setInstanceConfig(master);
        LOG.info("slave status after replication is started");
        printSlaveStatus(conn);
      }
      catch (SQLException e)
      {
        LOG.error("Error starting replication client to " + master.getInstanceName()
            + " " + e.getMessage());
        return false;
      }
      finally
      {
       // Runs on both the success and the false-returning paths, so the local connection is closed
       // either way.
       stmt.close();
       conn.close();
       stmt = null;
       conn = null;
      }
      return true;
    }
  }

  /**
   * Diagnostic only: logs each non-empty column of show slave status. Every exception is logged as
   * a warning and swallowed, so callers never fail because of it.
   */
  private void printSlaveStatus(Connection conn) {
    LOG.info("Slave status");
    Statement slaveStmt = null;
    ResultSet slaveResultSet = null;
    try {
      slaveStmt = conn.createStatement();
      slaveResultSet = slaveStmt.executeQuery("show slave status");
      while (slaveResultSet.next()) {
        int columnCount = slaveResultSet.getMetaData().getColumnCount();
        for (int columnIndex = 1; columnIndex < columnCount; columnIndex++) {
          Object value = slaveResultSet.getObject(columnIndex);
          String columnName = slaveResultSet.getMetaData().getColumnName(columnIndex);
          if (value != null && value.toString().trim().length() > 0) {
            LOG.info(columnName + "=" + value);
          }
        }
      }
    } catch (Exception e) {
      LOG.warn("Exception while trying to get the slave status. This can be ignored, since it is for debugging purpose", e);
    } finally {
      try {
        if (slaveResultSet != null)
          slaveResultSet.close();
        if (slaveStmt != null)
          slaveStmt.close();
      } catch (Exception e1) {
        LOG.warn("Exception trying to close statement/resultset", e1);
      }
    }
  }

  /**
   * Maps "db_partition" keys, e.g. "mydb_3", to the primary SCN from the indexed store admin for
   * each partition this node holds as SLAVE.
   */
  private Map<String, EspressoSCN> getSlaveSCNs()
  {
    Map<String, EspressoSCN> ret = new HashMap<String, EspressoSCN>();
    Map<String, Set<Integer>> slavePartitions =
        _clusterStateViewer.getPartitionsByState(PartitionState.SLAVE);
    for (String dbName : slavePartitions.keySet())
    {
      Set<Integer> partitions = slavePartitions.get(dbName);
      for (int partitionId : partitions)
      {
        String partition = Joiner.on("_").join(dbName, partitionId);
        ret.put(partition,
                _indexedStoreAdmin.getPrimarySCN(dbName, partitionId));
      }
    }
    return ret;
  }

  /**
   * For each SLAVE partition, passes the coordinator's primary SCN to checkConsistency, with its
   * generation as both generation arguments. Whatever checkConsistency throws aborts startClient.
   */
  private void checkSlaveConsistency() throws Exception
  {
    Map<String, Set<Integer>> slavePartitions =
        _clusterStateViewer.getPartitionsByState(PartitionState.SLAVE);
    for (String dbName : slavePartitions.keySet())
    {
      Set<Integer> partitions = slavePartitions.get(dbName);
      for (int partitionId : partitions)
      {
        EspressoSCN scn = _clusterStateCoordinator.getPrimarySCN(dbName, partitionId);
        _clusterStateCoordinator.checkConsistency(dbName, partitionId,
                                                  scn, scn.getGeneration(), scn.getGeneration());
      }
    }
  }

  /**
   * Reads the mysql_port field from the participant config record of the named instance, whether
   * that is this node or a master. The port is a string and is placed into JDBC URLs and change
   * master unchanged.
   */
  private String retrieveMySqlPort(String instanceName)
  {
    ZNRecord configRecord =
            _clusterStateCoordinator.getClusterManager().getDataAccessor()
                    .getProperty(PropertyType.CONFIGS,
                                 new String[]{ConfigScope.ConfigScopeProperty.PARTICIPANT.toString(),
                                              instanceName});
    String masterPort = configRecord.getSimpleField("mysql_port");
    return masterPort;
  }

  /**
   * Stops replication for the whole node, not just the named partition, since every partition
   * shares one master.
   */
  @Override
  public void shutdownClient(String dbName, int partitionId) throws Exception
  {
    if (!_isReplicationEnabled)
      return;
    shutdownClient();
  }

  /**
   * Returns immediately when no master is recorded, so repeated calls are harmless.
   */
  @Override
  public void shutdownClient() throws Exception
  {
    if (!_isReplicationEnabled)
      return;

    synchronized (_replInfo)
    {
      InstanceConfig currentMasterConfig = _replInfo.getInstanceConfig();
      if (currentMasterConfig == null)
        return;

      String instanceName = currentMasterConfig.getInstanceName();

      LOG.info("START:Stopping replication from " + instanceName);
      String localMysqlPort = retrieveMySqlPort(_clusterStateCoordinator.getClusterManager().getInstanceName());
      String masterHost = currentMasterConfig.getHostName();
      // Unlike startClient, the master's port here comes from the master's own InstanceConfig
      // record, not from a participant config lookup.
      String masterSqlPort = currentMasterConfig.getRecord().getSimpleField("mysql_port");

      Connection masterConn = null;
      Statement remoteStmt = null;
      ResultSet rs = null;
      String file = null;
      int position = -1;

      // Any failure reaching the master is logged, not thrown. file stays null and position stays
      // -1, which selects the slave-status fallback below.
      try {
        masterConn =
            DriverManager.getConnection("jdbc:mysql://" + masterHost + ":" + masterSqlPort,
                                        "rplespresso", "password_placeholder");
        remoteStmt = masterConn.createStatement();
        rs = remoteStmt.executeQuery("show master status");
        if (rs.next()) {
          file = rs.getString("File");
          position = rs.getInt("Position");
        }
      } catch (Exception e) {
        LOG.error("Exception while flushing data from prev master. Probably prev master mysql crashed or rebooted. This might result in data loss if it was a crash.", e);
      } finally {
       if (remoteStmt != null)
         remoteStmt.close();
       if (masterConn != null)
         masterConn.close();
      }

      Connection localConn = null;
      Statement localStmt = null;

      try
      {
        localConn =
            DriverManager.getConnection("jdbc:mysql://localhost:" + localMysqlPort,
                                        "espresso", "password_placeholder");
        localStmt = localConn.createStatement();

        LOG.info("Invoking stop slave. Slave status before invoking stop slave");
        printSlaveStatus(localConn);
        localStmt.execute("stop slave");
        LOG.info("Slave status after invoking stop slave");
        printSlaveStatus(localConn);

        // Read_Master_Log_Pos is how far the IO thread has fetched, so the slave still applies
        // every event it already received from the old master.
        if ((file == null) || (position < 0)) {
          LOG.info("Unable to get the log file name and pos from master instance. Master Mysql might be down " +
          		"Getting it from slave status");
          ResultSet slaveResultSet = localStmt.executeQuery("show slave status");
          if (slaveResultSet.next()) {
            file = slaveResultSet.getString("Master_Log_File");
            position = slaveResultSet.getInt("Read_Master_Log_Pos");
          }
        }
        // start slave until runs the slave only up to the given file and position, so nothing past
        // the master's last known position is applied.
        if ((file != null) && (position > -1)) {
          String sql =
              "start slave until master_log_file ='" + file + "'"
                  + ", master_log_pos=" + position;

          LOG.info("Executing catch up query: " + sql);

          localStmt.execute(sql);
        } else {
          LOG.info("Failed to execute catchup query");
        }
        LOG.info("Slave status after excuting catch up sql ");

        printSlaveStatus(localConn);

        waitForSlaveCatchup(file, position);
        LOG.info("Stopping slave");
        // Stopped again after catch-up so no further events from the old master are applied.
        localStmt.execute("stop slave");
      }
      catch (Exception e)
      {
        LOG.error("Error while shutting down the client", e);
      }
      finally
      {
       if (localStmt != null)
         localStmt.close();
       if (localConn != null)
         localConn.close();

       // Cleared in finally so a later startClient is not blocked, even when the shutdown steps
       // failed.
       _replInfo.setInstanceConfig(null);
      }
      LOG.info("END:Stopped replication from " + instanceName);
    }
  }

  /**
   * Repeats MASTER_POS_WAIT with a 30-second timeout while the slave status keeps changing. It
   * stops once two successive snapshots are equal, i.e. no progress, or when no status is
   * available. A nonzero last_errno raises an exception. For example, status A then B loops again,
   * and B then B exits. Like shutdownClient, it also clears the recorded master in finally.
   */
  private void waitForSlaveCatchup(String file, int position) throws Exception {
    LOG.info("START:AsynchronousReplicationEngineMySQL.waitForSlaveCatchup()");
    String localMysqlPort = retrieveMySqlPort(_clusterStateCoordinator.getClusterManager().getInstanceName());
    Connection conn =
        DriverManager.getConnection("jdbc:mysql://localhost:" + localMysqlPort,
                                    "espresso", "password_placeholder");
    Statement stmt = conn.createStatement();
    try
    {
      SlaveStatus oldStatus = null;
      SlaveStatus currStatus = getSlaveStatus(conn);
      if (currStatus == null) {
        LOG.error("Failed to get slave status");
      } else {
        LOG.info("Slave status: " + currStatus.toString());
      }

      // oldStatus starts null, and equals(null) is false, so at least one wait happens whenever a
      // status was read.
      while ((currStatus != null) && (currStatus.hasError() == false) && (currStatus.equals(oldStatus) == false))
      {

        ResultSet catchupRS =
            stmt.executeQuery("select MASTER_POS_WAIT('" + file
                                  + "'," + position + "," + SLAVECATCHUPTIMEOUT + ")");

        if (catchupRS.next())
        {
          int retval = catchupRS.getInt(1);
          // A negative result is only logged. Whether to continue still depends on the status
          // comparison below.
          if (retval < 0)
          {
            // catchup failed
            LOG.error("MASTER_POS_WAIT failed in slave catchup");
          }
        }

        oldStatus = currStatus;
        currStatus = getSlaveStatus(conn);
        LOG.info("Slave status: " + currStatus.toString());
        if (currStatus.hasError()) {
          throw new Exception("Replication error in waitforslavecatchup");
        }
      }
    }
    finally
    {
     stmt.close();
     conn.close();
     stmt = null;
     conn = null;
     _replInfo.setInstanceConfig(null);
    }
    LOG.info("END:AsynchronousReplicationEngineMySQL.waitForSlaveCatchup()");
}

  @Override
  public void pauseClient(String dbName, int partitionId) throws Exception
  {
    // Nothing to do for now
  }

  @Override
  public void pauseAllClients(String dbName) throws Exception
  {
    // Nothing to do for now
  }

  @Override
  public void resumeClient(String dbName, int partitionId) throws Exception
  {
    // Nothing to do for now
  }

  @Override
  public void resumeAllClients(String dbName) throws Exception
  {
    // Nothing to do for now
  }

  /**
   * Does nothing if newMaster is already the recorded master. Otherwise it shuts down the current
   * replication and starts from newMaster. The nested shutdownClient and startClient re-enter the
   * same monitor, which Java allows for the owning thread.
   */
  @Override
  public void resetReplicationClient(String dbName, int partitionId,
      InstanceConfig newMaster) throws Exception
  {
    if (!_isReplicationEnabled)
      return;

    synchronized (_replInfo)
    {
      if (!newMaster.equals(_replInfo.getInstanceConfig()))
      {
        try
        {
          LOG.info("Resetting replication ");
          if (_replInfo.getInstanceConfig() != null)
          {
            LOG.info("\t Current Master:"
                + _replInfo.getInstanceConfig().getInstanceName());
          }
          LOG.info("\t New Master:" + newMaster.getInstanceName());

          shutdownClient(dbName, partitionId);
          // startClient reports failure by returning false, for example after an SQL error. That
          // is turned into an exception so callers of reset see it.
          if (!startClient(dbName, partitionId,
              _indexedStoreAdmin.getPrimarySCN(dbName, partitionId), newMaster))
          {
            throw new Exception("Failed to start replication client from "
                + newMaster.getInstanceName());
          }
        } catch (Exception e)
        {
          LOG.error("Error resetting replication client " + e.getMessage(), e);
          throw e;
        }
      }
    }
  }

  @Override
  public void setRequestProcessor(
      EspressoLocalRequestProcessor espressoLocalRequestProcessor)
  {
  }

  @Override
  public ReplicationStatMonitor getReplicationStatsMonitor()
  {
    return _replicationStatMonitor;
  }

  /**
   * This engine exposes no stream consumer, so callers always receive null here.
   */
  @Override
  public EspressoDatabusStreamConsumer getEspressoDatabusStreamConsumer(
      String dbName, int partitionId) throws Exception
  {
    return null;
  }

  @Override
  public void shallowFlush(String dbName, int partitionId) throws Exception
  {
  }

  @Override
  public void deepFlush(String dbName, int partitionId) throws Exception
  {
  }

  @Override
  public String getChannel()
  {
    return MYSQL;
  }

  @Override
  public boolean isEnabled()
  {
    return _isReplicationEnabled;
  }

  /**
   * Prints the result of matching "mysql" against the es_ prefix pattern, which is false.
   */
  public static void main(String[] args)
  {
    System.out.println("mysql".matches("^es_.*"));

  }
  /**
   * Snapshot of five show slave status columns. equals compares the two file names and both
   * positions but not lastErrNo; waitForSlaveCatchup uses it to detect that replication has
   * stopped advancing.
   */
  class SlaveStatus {
    public String masterLogFile;
    public String relayMasterLogFile;
    public int readMasterLogPos;
    public int execMasterLogPos;
    public int lastErrNo;

    @Override
    public String toString() {
      return "masterLogFile: " + masterLogFile + " relayMasterLogFile: " +
              relayMasterLogFile + " readMasterLogPos: " + readMasterLogPos +
              " execMasterLogPos: " + execMasterLogPos +
              " lastErrNo: " + lastErrNo;
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof SlaveStatus) {
        SlaveStatus status = (SlaveStatus)o;
        if (status.masterLogFile.equals(masterLogFile) &&
                status.relayMasterLogFile.equals(relayMasterLogFile) &&
                (status.readMasterLogPos == readMasterLogPos) &&
                (status.execMasterLogPos == execMasterLogPos)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Any nonzero last_errno from show slave status counts as a replication error.
     */
    public boolean hasError() {
      if (lastErrNo != 0) {
        return true;
      }
      return false;
    }
  }

  /**
   * Returns a status object even when show slave status yields no row. In that case the file names
   * are null, the positions and error are 0, and an error is logged. The statement is closed in
   * finally.
   */
  private SlaveStatus getSlaveStatus(Connection conn) throws SQLException {
    Statement stmt = conn.createStatement();
    SlaveStatus slaveStatus = null;

    try {
      ResultSet rs =  stmt.executeQuery("show slave status");
      String masterLogFile = null;
      String relayMasterLogFile = null;
      int readMasterLogPos = 0;
      int execMasterLogPos = 0;
      int lastErrNo = 0;

      if (rs.next()) {
        masterLogFile = rs.getString("master_log_file");
        relayMasterLogFile = rs.getString("relay_master_log_file");
        readMasterLogPos = rs.getInt("read_master_log_pos");
        execMasterLogPos = rs.getInt("exec_master_log_pos");
        lastErrNo = rs.getInt("last_errno");
      }
      if ((masterLogFile == null) || (relayMasterLogFile == null)) {
        LOG.error("Unable to get slave status");
      }
      slaveStatus = new SlaveStatus();
      slaveStatus.masterLogFile = masterLogFile;
      slaveStatus.relayMasterLogFile = relayMasterLogFile;
      slaveStatus.readMasterLogPos = readMasterLogPos;
      slaveStatus.execMasterLogPos = execMasterLogPos;
      slaveStatus.lastErrNo = lastErrNo;
    } finally {
      stmt.close();
      stmt = null;
    }
    return slaveStatus;
  }
}
