/*
 * Checks, from Helix cluster state in ZooKeeper, that MySQL replication runs between each
 * partition's MASTER and each of its SLAVEs. verifyMysql reads the external views and instance
 * configs, pairs each single master with its slaves, and hands each new pair to validate. validate
 * opens JDBC connections to both MySQL servers and compares the master's server_id, host and port
 * with what "show slave status" reports on the slave. When an instance name is given, the
 * constructor also builds a connection pool and lag monitor that getSlaveStatus reads. main runs
 * the check and exits with 1 on failure.
 */
package com.linkedin.espresso.storagenode.replication;

import com.linkedin.espresso.common.api.ConnectionPool;
import com.linkedin.espresso.store.connection.MySqlCustomConnectionPool;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.InstanceConfig;

import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * CLI to validate if mysql replication is correctly setup for a given Espresso cluster
 * USAGE: java MysqlReplicationSetupValidator <zkAddress> <clusterName>
 * Will return success (returncode=0) if it is correctly setup, fail otherwise
 */
public class MysqlReplicationSetupValidator
{
  private static Logger LOG = Logger.getLogger(MysqlReplicationSetupValidator.class);
  private final ZKHelixDataAccessor _accessor;
  private final String _clusterName;
  private ZkClient _zkClient;
  /**
   * Both stay null unless the constructor got an instance name and its setup finished without an
   * exception.
   */
  private ConnectionPool _slaveConnPool;
  private MySqlSlaveLagMonitor _slaveLagMonitor;

  public MysqlReplicationSetupValidator(String zkAddress, String clusterName)
  {
    this(zkAddress, clusterName, null);
  }
  public MysqlReplicationSetupValidator(String zkAddress, String clusterName,String instanceName)
  {
    _clusterName = clusterName;
    // waitUntilConnected blocks until the ZooKeeper session is up, so the accessor built next can
    // read cluster data right away.
    this._zkClient = new ZkClient(zkAddress, 30000, 60000, new ZNRecordSerializer());
    this._zkClient.waitUntilConnected();
    this._accessor = new ZKHelixDataAccessor(clusterName, new ZkBaseDataAccessor(_zkClient));
    if (instanceName != null)
    {
      String slaveHost = null;
      String slaveSqlPort = null;
      // Any failure here, such as an instance missing from the instance configs or a non-numeric
      // mysql_port, is only logged; the object is still built, with no lag monitor.
      try
      {
        String[] hostnamePort = getHostnamePort(instanceName);
        slaveHost = hostnamePort[0];
        slaveSqlPort = hostnamePort[1];
        MySqlCustomConnectionPool.Config connPoolConfig = new MySqlCustomConnectionPool.Config();
        connPoolConfig.setHostname(slaveHost);
        int slavePort = Integer.parseInt(slaveSqlPort);
        connPoolConfig.setPort(slavePort);
        connPoolConfig.setUserName("rplespresso");
        connPoolConfig.setPassword("<password>");
        connPoolConfig.setMinConnections(1);
        connPoolConfig.setMaxConnections(2);
        _slaveConnPool = new MySqlCustomConnectionPool(connPoolConfig.build());
        _slaveLagMonitor = new MySqlSlaveLagMonitor(slaveHost,slavePort,_slaveConnPool);
      }
      catch(Exception e)
      {
        LOG.error("Fail to construct slaveLagMonitor. ", e);
      }
    }
  }
  public void close()
  {
  }
  /**
   *
   * @return true if replication is setup correctly
   *         false otherwise
   */
  public boolean verifyMysql()
  {
    boolean success = true;
    int numCorrect = 0;
    System.out.println("Verifying mysql replication setup for " + _clusterName);
    PropertyKey.Builder keyBuilder = _accessor.keyBuilder();
    Map<String, ExternalView> databaseMap = _accessor.getChildValuesMap(keyBuilder.externalViews());
    Map<String,InstanceConfig> configMap = _accessor.getChildValuesMap(keyBuilder.instanceConfigs());
    // masterSlaveMap is rebuilt for each resource, so a master/slave pair shared by two databases
    // is validated once per database.
    for(ExternalView view : databaseMap.values())
    {
      String database = view.getResourceName();
      // Key= masterInstanceName , value = Map of < slaveInstanceName, isSetupCorrectly? >
      Map < String ,  Map<String,Boolean> > masterSlaveMap = new HashMap<String, Map<String,Boolean>>();
      for(String partition : view.getPartitionSet())
      {
        Set<String> masters = new HashSet<String>();
        Set<String> slaves = new HashSet<String>();
        Map<String,String> stateMap = view.getStateMap(partition);
        for(String instanceName : stateMap.keySet())
        {
          if(stateMap.get(instanceName).equalsIgnoreCase("MASTER"))
          {
            masters.add(instanceName);
          }
          if(stateMap.get(instanceName).equalsIgnoreCase("SLAVE"))
          {
            slaves.add(instanceName);
          }
        }
        // A partition with zero or several masters is skipped; its slaves are not checked and do
        // not affect the result.
        if (masters.size() == 1)
        {
          String masterInstanceName = masters.iterator().next();
          if(!masterSlaveMap.containsKey(masterInstanceName))
          {
            masterSlaveMap.put(masterInstanceName, new HashMap<String, Boolean>());
          }
          for(String slave : slaves)
          {
            // Within one database a pair is validated only once, e.g. partitions p0 and p1 both
            // led by A with slave B give a single validate(A, B) call.
            if(masterSlaveMap.get(masterInstanceName).containsKey(slave))
            {
              continue;
            }
            boolean isSetupCorrectly = validate(masterInstanceName,slave,configMap);
            if(isSetupCorrectly)
            {
              // numCorrect is only ever set to 1, so it works as a flag meaning at least one pair
              // passed.
              numCorrect=1;
              masterSlaveMap.get(masterInstanceName).put(slave,true);
            }
            else
            {
              success = false;
              masterSlaveMap.get(masterInstanceName).put(slave,false);
            }
          }
        }
        else
        {
          LOG.warn("Skipping check for partition:" + partition + " since the number of masters is " + masters.size() + ". It must be 1");
        }
      }
    }
    // With no checkable pair at all, e.g. an empty cluster, numCorrect stays 0 and the method
    // returns false even though success is still true.
    if(numCorrect < 1)
    {
      LOG.error("There is 0 replication setup correctly. Validation failed.");
    }

    return success && (numCorrect >= 1);
  }

  /**
   * Connects straight to both MySQL servers with DriverManager, using the host and mysql_port from
   * the instance configs, rather than through a pool.
   */
  private boolean validate(String masterInstanceName, String slaveInstanceName,Map<String, InstanceConfig> configMap)
  {
    System.out.println("MysqlReplicationSetupValidator.validate() master:" + masterInstanceName + " slave:" + slaveInstanceName);
    String masterHost = configMap.get(masterInstanceName).getHostName();
    String slaveHost = configMap.get(slaveInstanceName).getHostName();
    String masterSqlPort=  configMap.get(masterInstanceName).getRecord().getSimpleField("mysql_port");
    String slaveSqlPort=  configMap.get(slaveInstanceName).getRecord().getSimpleField("mysql_port");
    String masterServerId =  null;
    //Retrieving current server id from MySQL server
    Statement masterStmt = null;
    Statement slaveStmt = null;
    Connection masterConnection = null;
    Connection slaveConnection = null;
    boolean valid = false;
    try
    {
      masterConnection = DriverManager.getConnection("jdbc:mysql://" + masterHost + ":" + masterSqlPort, "rplespresso", "<password>");
      masterStmt = masterConnection.createStatement();
      ResultSet masterResultSet = masterStmt.executeQuery("select @@server_id");

      // If the query returns no row, masterServerId stays null and the slave's Master_Server_id
      // can never match, so the pair is invalid.
      if (masterResultSet.next())
      {
        masterServerId = masterResultSet.getString("@@server_id");
      }

      slaveConnection = DriverManager.getConnection("jdbc:mysql://" + slaveHost + ":" + slaveSqlPort, "rplespresso", "<password>");
      slaveStmt = slaveConnection.createStatement();
      ResultSet slaveResultSet = slaveStmt.executeQuery("show slave status");

      // Each row of "show slave status" is tested on its own; the pair counts as valid if any row
      // matches.
      while (slaveResultSet.next())
      {
        int columnCount = slaveResultSet.getMetaData().getColumnCount();
        for(int columnIndex = 1; columnIndex <= columnCount; columnIndex++)
        {
          Object value = slaveResultSet.getObject(columnIndex);
          String columnName = slaveResultSet.getMetaData().getColumnName(columnIndex);
          // Prints only columns with a non-blank value, to show the slave's full replication state
          // in the output.
          if(value != null && value.toString().trim().length() > 0)
          {
            System.out.println(columnName + "=" + value);
          }
        }

        String slaveIORunning = slaveResultSet.getString("Slave_IO_Running");
        String slaveSQLRunning = slaveResultSet.getString("Slave_SQL_Running");
        String masterServerIdReplicationFrom = slaveResultSet.getString("Master_Server_id");
        String masterSqlHostReplicatingFrom = slaveResultSet.getString("Master_Host");
        String masterSqlPortReplicatingFrom = slaveResultSet.getString("Master_Port");
        // Both replication threads must report Yes and the slave must point at this master's
        // server id, host and port; host and server id ignore case, the port string must match
        // exactly.
        if (   "Yes".equalsIgnoreCase(slaveIORunning)
                && "Yes".equalsIgnoreCase(slaveSQLRunning)
                && masterServerIdReplicationFrom.equalsIgnoreCase(masterServerId)
                && masterSqlHostReplicatingFrom.equalsIgnoreCase(masterHost)
                && masterSqlPortReplicatingFrom.equals(masterSqlPort)
                )
        {
          valid = true;
        }
      }
    }
    catch(Exception e)
    {
      LOG.error("Exception while validating mysql replication setup",e);
    }
    finally
    {
      try
      {
        if(masterStmt != null)
            masterStmt.close();
        if(masterConnection != null)
            masterConnection.close();
        if(slaveStmt != null)
            slaveStmt.close();
        if(slaveConnection != null)
            slaveConnection.close();
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    System.out.println("Is Replication setup from:" + masterInstanceName + " to slave:" + slaveInstanceName + "-->" + valid);
    return valid;
  }
  /**
   * Returns whatever status could be gathered: lag figures from the monitor, if one exists, plus
   * Seconds_Behind_Master read from the slave itself. The lag figures come from the monitor built
   * for the constructor's instance, whatever slaveInstanceName is passed. Query errors are logged
   * and the partial map is returned.
   */
  public final Map<String,String> getSlaveStatus(String slaveInstanceName) throws UnknownHostException
  {
    String[] hostnamePort = getHostnamePort(slaveInstanceName);
    String slaveHost = hostnamePort[0];
    String slaveSqlPort = hostnamePort[1];
    Map<String,String> statusMap = new HashMap<String, String>();
    if(_slaveLagMonitor != null)
    {
      MySqlSlaveLagMonitor.SlaveLagData slaveLagData = _slaveLagMonitor.getSlaveLagStat();
      if(slaveLagData != null)
      {
        statusMap.put("Slave_Read_Seconds_Behind_Master",""+slaveLagData.getSlaveReadSecondsBehindMaster());
        statusMap.put("Slave_Exec_Seconds_Behind_Master",""+slaveLagData.getSlaveExecSecondsBehindMaster());
        statusMap.put("Slave_Read_Catchup_Second",""+slaveLagData.getSlaveReadCatchupSeconds());
        statusMap.put("Slave_Exec_Catchup_Second",""+slaveLagData.getSlaveExecCatchupSeconds());
      }
    }
    Statement slaveStmt = null;
    Connection slaveConnection = null;
    try
    {
      slaveConnection = DriverManager.getConnection("jdbc:mysql://" + slaveHost + ":" + slaveSqlPort, "rplespresso", "<password>");
      slaveStmt = slaveConnection.createStatement();
      ResultSet slaveResultSet = slaveStmt.executeQuery("show slave status");

      // With several rows, the last non-null Seconds_Behind_Master wins; a null value leaves the
      // key absent.
      while (slaveResultSet.next())
      {
        String secondsBehindMaster = slaveResultSet.getString("Seconds_Behind_Master");
        if(secondsBehindMaster != null)
        {
          statusMap.put("Seconds_Behind_Master",secondsBehindMaster);
        }
      }
    }
    catch(Exception e)
    {
      LOG.error("Exception while validating mysql replication setup",e);
    }
    finally
    {
      try
      {
        if (slaveStmt != null)
        {
          slaveStmt.close();
        }
      }
      catch (Exception e)
      {
        LOG.error("Error closing the Slave Statement", e);
      }
      try
      {
        if (slaveConnection != null)
        {
          slaveConnection.close();
        }
      }
      catch (Exception e)
      {
        LOG.error("Error Closing the Slave Connection", e);

      }
    }
    return statusMap;
  }
  /**
   * Re-reads all instance configs from ZooKeeper on each call; index 0 is the host and index 1 the
   * mysql_port field, which is null when the config lacks that field.
   */
  private String[] getHostnamePort(String instanceName) throws UnknownHostException
  {
    String[] hostnamePort = new String[2];
    PropertyKey.Builder keyBuilder = _accessor.keyBuilder();
    Map<String,InstanceConfig> instanceConfigMap = _accessor.getChildValuesMap(keyBuilder.instanceConfigs());
    InstanceConfig instanceConfig = instanceConfigMap.get(instanceName);
    if(instanceConfig != null)
    {
      hostnamePort[0] = instanceConfig.getHostName();
      hostnamePort[1] = instanceConfig.getRecord().getSimpleField("mysql_port");
    }
    else
    {
      throw new UnknownHostException("This slave " + instanceName + " is not a part of the cluster");
    }
    return hostnamePort;
  }
  /**
   * Uses the two-argument constructor, so no lag monitor is built; the exit code is 1 for missing
   * arguments or a failed check, and 0 on success.
   */
  public static void main(String args[]) throws Exception
  {
    if(args.length < 2)
    {
      System.out.println("Insufficient parameters");
      System.out.println("USAGE: java MysqlReplicationSetupValidator <zkAddress> <clusterName>");
      System.exit(1);
    }
    String zkAddress = args[0];
    String clusterName = args[1];
    MysqlReplicationSetupValidator setupValidator = new MysqlReplicationSetupValidator(zkAddress,clusterName);
    boolean valid = setupValidator.verifyMysql();
    if(valid)
    {
      System.out.println("Mysql replication is setup correctly");
    }
    else
    {
      System.out.println("Mysql replication is NOT setup correctly");
      System.exit(1);
    }
  }
}
