/*
 * Recomputes the CUSTOMIZED-mode ideal states of MasterSlave resources in a Helix cluster by
 * choosing a master for each partition from replication progress read out of each instance's MySQL
 * server. updateResourceIdealStates reads live instances, ideal states and instance configs
 * through the HelixDataAccessor, and drops disabled instances from the eligible set. It then
 * gathers either per-partition watermarks (computeSCNHwm) or each server's slave status
 * (computeIOThreadPosition). A MasterSelector built from that data computes each partition's
 * assignment in computeNewIdealState. validate rejects any result where a partition lacks exactly
 * one MASTER, and only a changed ideal state is written back. main runs one such pass against a
 * ZooKeeper address and cluster name.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.store.MySqlStatementFactory;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.model.LiveInstance;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/*
 * example to update a resource idealstate as node changes in the cluster
 */
public class EspressoRebalancer
{
  public static Logger logger = Logger.getLogger(EspressoRebalancer.class);

  /**
   * Returns null, which the caller treats as leave the resource unchanged, when the mode is not
   * CUSTOMIZED or when the selector's output fails validation.
   */
  public IdealState computeNewIdealState(IdealState idealState,
                                         MasterSelector selector)
  {
    if (idealState.getIdealStateMode() != IdealState.IdealStateModeProperty.CUSTOMIZED)
    {
      // should not happen
      logger.error("Idealstate is not in customized mode" +
                   "Storage node is not supposed to change the ideal state automatically. This path should have not been invoked");
      return null;
    }

    // Simple and list fields are carried over from the old record. The map fields are rebuilt
    // below, so only partitions that have at least one assigned instance reappear in the new
    // state.
    IdealState newIdealState = new IdealState(idealState.getResourceName());
    newIdealState.getRecord().setSimpleFields(idealState.getRecord().getSimpleFields());
    newIdealState.getRecord().setListFields(idealState.getRecord().getListFields());

    Set<String> partitions = idealState.getPartitionSet();
    for (String partition : partitions)
    {
      Map<String, String> instanceStateMap = idealState.getInstanceStateMap(partition);
      // A partition with an empty instance map is logged and left out of the new ideal state
      // instead of being passed to the selector.
      if (instanceStateMap.isEmpty())
      {
        // do nothing
        logger.warn(" Incorrect idealstate assignment. Partition:" + partition +
                    " is not assigned to any node in the cluster");
        continue;
      }

      Map<String, String> newInstanceStateMap =
          selector.computeAssignmentForPartition(partition, instanceStateMap);
      // Only instances the selector returns are written, so an instance that the selector drops
      // loses its entry for this partition.
      for (String instanceName : newInstanceStateMap.keySet())
      {
        newIdealState.setPartitionState(partition, instanceName,
                                        newInstanceStateMap.get(instanceName));
      }
    }
    
    if( ! validate(newIdealState) )
    {
      return null;
    }

    return newIdealState;
  }
  
  /**
   * Accepts the ideal state only when each partition has exactly one instance whose state equals
   * MASTER, ignoring case. For example, {a: MASTER, b: SLAVE} passes, while {a: SLAVE, b: SLAVE}
   * or two masters fail and the whole ideal state is logged.
   */
  private boolean validate(IdealState idealState)
  {
    Set<String> masteredInstanceSet = new HashSet<String>();
    for (String partitionName : idealState.getPartitionSet())
    {
      Map<String, String> instanceStateMap = idealState.getInstanceStateMap(partitionName);
      for (String instanceName : instanceStateMap.keySet())
      {
        if (instanceStateMap.get(instanceName).equalsIgnoreCase("MASTER"))
        {
          masteredInstanceSet.add(instanceName);
        }
      }
    }

    for (String partitionName : idealState.getPartitionSet())
    {
      Map<String, String> instanceStateMap = idealState.getInstanceStateMap(partitionName);
      int  masteredInstanceCount = 0;
      for (String instanceName : instanceStateMap.keySet())
      {
        if (instanceStateMap.get(instanceName).equalsIgnoreCase("MASTER"))
        {
          masteredInstanceCount ++;
        }
      }
      if( masteredInstanceCount != 1 )
      {
        logger.error("Invalid state assignment for partition:" + partitionName + " \n idealState:" + idealState);
        return false;
      }
    }

    return true;
  }

  /**
   * Runs one full rebalancing pass. Cluster data is read once at the start, so every resource in
   * the pass is computed against the same live-instance and config snapshot.
   */
  public  void  updateResourceIdealStates(HelixDataAccessor dataAccessor)
  {
    List<LiveInstance> liveInstances =
        dataAccessor.getChildValues(dataAccessor.keyBuilder().liveInstances());
    List<IdealState> idealStates =
        dataAccessor.getChildValues(dataAccessor.keyBuilder().idealStates());

    List<InstanceConfig> configs =
        dataAccessor.getChildValues(dataAccessor.keyBuilder().instanceConfigs());
    List<ZNRecord> idealStateRecords = new ArrayList<ZNRecord>();
    List<ZNRecord> configRecords = new ArrayList<ZNRecord>();

    // The eligible set starts as every live instance, and disabled configs are removed below. An
    // instance is therefore eligible only if it is both live and enabled.
    Set<String> eligibleInstanceSet = new HashSet<String>();
    for (LiveInstance liveInstanceRecord : liveInstances)
    {
      logger.info("Adding " + liveInstanceRecord.getId() +
                  " to the eligible instance set");
      eligibleInstanceSet.add(liveInstanceRecord.getId());
    }
    
    for (IdealState idealState : idealStates)
    {
      idealStateRecords.add(idealState.getRecord());
    }

    for (InstanceConfig config : configs)
    {
      if (!config.getInstanceEnabled() && eligibleInstanceSet.contains(config.getId()))
      {
        logger.info("Removing disabled instance " + config.getId() +
                    " from the eligible instance set");
        eligibleInstanceSet.remove(config.getId());
      }
      // Config records are kept for all instances, including disabled ones. The statistics methods
      // filter them against the eligible set themselves.
      configRecords.add(config.getRecord());
    }

    // basedOnSCN is checked first, so it wins if both flags are true. With the values set here,
    // the slave-status path runs and the selector is an IOReadPosBasedMasterSelector.
    boolean basedOnSCN = false;
    boolean basedOnIOPos = true;

    Map<String, Map<String, EspressoSCN>> scnMap = null;
    Map<String, Map<String, Object>> slaveStatusMap = null;
    if (basedOnSCN)
    {
      scnMap = computeSCNHwm(idealStateRecords, configRecords, eligibleInstanceSet);
    }
    else if (basedOnIOPos)
    {
      slaveStatusMap = computeIOThreadPosition(idealStateRecords, configRecords, eligibleInstanceSet);
    }

    for (IdealState idealState : idealStates)
    {
      String stateModelDefRef = idealState.getStateModelDefRef();
      // Resources whose state model is not MasterSlave (compared ignoring case) keep their ideal
      // state untouched.
      if (stateModelDefRef == null ||
          !stateModelDefRef.equalsIgnoreCase("MasterSlave"))
      {
        logger.info("Skipping computation of idealstate for resource " +
                    idealState.getResourceName() + " since statemodelDef:" +
                    stateModelDefRef + "  is not MasterSlave");
        continue;
      }

      MasterSelector selector = null;
      IdealState newIdealState = null;
      // Maps each instance id to its config record for the selector. It is rebuilt for each
      // resource from the same configs list.
      HashMap<String, ZNRecord> configRecordsMap = new HashMap<String, ZNRecord>();
      for (InstanceConfig config : configs)
      {
        configRecordsMap.put(config.getRecord().getId(), config.getRecord());
      }

      if (basedOnSCN)
      {
        selector =
            new SCNBasedMasterSelector(eligibleInstanceSet, configRecordsMap, scnMap);
      }
      else if (basedOnIOPos)
      {
        selector =
            new IOReadPosBasedMasterSelector(eligibleInstanceSet, configRecordsMap,
              slaveStatusMap);
      }

      if( selector != null)
      {
        newIdealState = computeNewIdealState(idealState, selector);
      }

      if (newIdealState != null)
      {
        // Comparing whole records avoids a write when the selector reproduces the current
        // assignment, so repeated passes on an unchanged cluster write no ideal states.
        boolean isSame =
            idealState.getRecord().equals(newIdealState.getRecord());
        // only update if we have a new ideal state
        if (!isSame)
        {
          boolean success =
              dataAccessor.setProperty(dataAccessor.keyBuilder()
                                       .idealStates(newIdealState.getResourceName()),
                                       newIdealState);
          // When setProperty reports failure, nothing is logged and the stored ideal state stays
          // as it was until a later pass.
          if (success)
          {
            logger.info("Updated idealstate for " + idealState.getResourceName() +
                        " from \n " + idealState.getRecord() + " \n to \n" +
                        newIdealState.getRecord());
          }
        }
        else
        {
          logger.info("Not updating since current ideal state and new idealstate is same.");
        }
      }
      else
      {
        logger.info("Did not update the idealstate for " +
                    idealState.getResourceName() + " idealstatate is null ");
      }

    }
  }

  /**
   * Builds a map of partition name -> {instance -> EspressoSCN}. It opens one JDBC connection per
   * eligible instance, using the host from the HELIX_HOST field and the port from mysql_port, and
   * reads the watermark of every CUSTOMIZED partition that instance appears in. An instance whose
   * connection or query throws SQLException contributes no further entries and the loop moves on,
   * so the map may cover only some replicas.
   */
  public Map<String, Map<String, EspressoSCN>> computeSCNHwm(List<ZNRecord> idealStateRecords, List<ZNRecord> configRecords, Set<String> eligibleInstanceSet)
  {
    // partition -> {instance -> scn}
    Map<String, Map<String, EspressoSCN>> scnMap =
        new HashMap<String, Map<String, EspressoSCN>>();

    // connect to each live instance and get the max scn for each resource it hosts
    for (ZNRecord configRecord : configRecords)
    {
      // ignore configs of offline instances
      if (!eligibleInstanceSet.contains(configRecord.getId()))
        continue;
      String hostName =
          configRecord.getSimpleField(InstanceConfig.InstanceConfigProperty.HELIX_HOST.toString());
      String mysqlPort = configRecord.getSimpleField("mysql_port");
      Connection connection = null;

      try
      {
        // TODO: get mysql info from a config
        connection =
            DriverManager.getConnection("jdbc:mysql://" + hostName + ":" +
                                            mysqlPort, "rplespresso", "<mysql-password>");

        for (ZNRecord record : idealStateRecords)
        {
          IdealState idealState = new IdealState(record);

          if (idealState.getIdealStateMode() != IdealState.IdealStateModeProperty.CUSTOMIZED)
            continue;

          for (String partition : idealState.getPartitionSet())
          {
            Map<String, String> instanceStateMap = idealState.getInstanceStateMap(partition);

            for (String instanceName : instanceStateMap.keySet())
            {
              EspressoSCN scn = null;
              if (instanceName.equals(configRecord.getId()))
              {
                // EspressoStateUnitKey splits the partition name into the database name and
                // partition id that the watermark query needs.
                EspressoStateUnitKey key = new EspressoStateUnitKey(partition);

                PreparedStatement statement =
                    MySqlStatementFactory.generateGetWatermark(connection,
                                                               key.getDBName(),
                                                               key.getPartitionId());

                ResultSet rs = statement.executeQuery();

                // Only the first row is read, and its first two integer columns form the SCN. A
                // partition that returns no row is left out of the map rather than mapped to null.
                if (rs.next())
                {
                  scn = new EspressoSCN(rs.getInt(1), rs.getInt(2));
                  // Creates the inner map the first time a partition is seen, so replicas found on
                  // later instances are added to the same map.
                  if (!scnMap.containsKey(partition))
                  {
                    scnMap.put(partition, new HashMap<String, EspressoSCN>());
                  }
                  scnMap.get(partition).put(instanceName, scn);
                }
              }
            }
          }
        }

      }
      catch (SQLException e)
      {
        logger.info("Failed to connect to mysql on " + hostName + " at port:" +
                    mysqlPort);
      }

      finally
      {
        // Closing in finally releases the connection whether the queries succeeded or threw.
        if (connection != null)
        {
          try
          {
            connection.close();
          }
          catch (SQLException e)
          {
            logger.error("Error while closing sql connection in EspressoRebalancer.computeSCNHwm()",
                         e);
          }
        }
      }
    }
    return scnMap;
  }
  
  /**
   * Returns a map of instance id -> {column name -> value} taken from the first row of SHOW SLAVE
   * STATUS on each eligible instance's MySQL server. An instance whose server returns no row, or
   * whose connection fails, has no entry in the result.
   */
  private Map<String, Map<String, Object>> computeIOThreadPosition(List<ZNRecord> idealStateRecords, List<ZNRecord> configRecords, Set<String> eligibleInstanceSet)
  {
    Map<String, Map<String, Object>> slaveStatusMap = new HashMap<String, Map<String, Object>>(); 
    for (ZNRecord configRecord : configRecords)
    {
      // ignore configs of offline instances
      if (!eligibleInstanceSet.contains(configRecord.getId()))
        continue;
      
      String hostName =
          configRecord.getSimpleField(InstanceConfig.InstanceConfigProperty.HELIX_HOST.toString());
      String mysqlPort = configRecord.getSimpleField("mysql_port");
      Connection connection = null;

      try
      {
        connection =
            DriverManager.getConnection("jdbc:mysql://" + hostName + ":" +
                                            mysqlPort, "rplespresso", "<mysql-password>");
        
        Statement stmt = connection.createStatement();
        ResultSet slaveResultSet = stmt.executeQuery("show slave status");
        
        if( slaveResultSet.next() )
        {
          // The inner map is created only once a row exists, so the presence of an instance key
          // means its status was read.
          slaveStatusMap.put(configRecord.getId(), new HashMap<String, Object>());
          int columnCount = slaveResultSet.getMetaData().getColumnCount();
          // JDBC column indexes start at 1, so the loop runs from 1 through columnCount inclusive.
          for( int columnIndex = 1 ; columnIndex <= columnCount ; columnIndex++)
          {
            Object value = slaveResultSet.getObject(columnIndex);
            String columnName = slaveResultSet.getMetaData().getColumnName(columnIndex);
            slaveStatusMap.get(configRecord.getId()).put(columnName, value); 
          }
          logger.info("show slave status result for " + configRecord.getId() + " -->\n " + slaveStatusMap);
        }
        
        if(stmt != null)
        {
          stmt.close();
        }
      } catch (SQLException e)
      {
        logger.error("Failed to connect to mysql on " + hostName + " at port:" +
                    mysqlPort,e);
      } finally
      {
        if (connection != null)
        {
          try
          {
            connection.close();
          } catch (SQLException e)
          {
            logger.error("Error while closing sql connection in EspressoRebalancer.computeSCNHwm()",
                         e);
          }
        }
      }

    }
    return slaveStatusMap;
  }

  /**
   * Expects the ZooKeeper connect string and the cluster name. It exits with status 1 when either
   * is missing, and otherwise runs a single updateResourceIdealStates pass.
   */
  public static void main(String[] args)
  {
    if (args.length < 2)
    {
      System.err.println("USAGE EspressoRebalancer <zkaddress> <clusterName>");
      System.exit(1);
    }

    String zkAddress = args[0];
    String clusterName = args[1];

    EspressoRebalancer rebalancer = new EspressoRebalancer();

    ZkClient client = new ZkClient(zkAddress);
    // The ZNRecord serializer is set before any reads so that znode data passes through the
    // accessor as ZNRecord. waitUntilConnected blocks until the session is up.
    client.setZkSerializer(new ZNRecordSerializer());
    client.waitUntilConnected();

    ZKHelixDataAccessor dataAccessor =
        new ZKHelixDataAccessor(clusterName, new ZkBaseDataAccessor<ZNRecord>(client));
    rebalancer.updateResourceIdealStates(dataAccessor);
  }

}
