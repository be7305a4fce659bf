package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.model.InstanceConfig;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Replaces the master only when the current one is no longer eligible, preferring the slave
 * furthest along in the current master's log.
 */
class IOReadPosBasedMasterSelector implements MasterSelector
{
  private static Logger logger = Logger.getLogger(IOReadPosBasedMasterSelector.class);
  private Set<String> eligibleInstanceSet;
  private Map<String, Map<String,Object>> slaveStatusMap;
  private Map<String, ZNRecord> configRecordsMap;

  public IOReadPosBasedMasterSelector(Set<String> eligibleInstanceSet,
                                      Map<String, ZNRecord> configRecordsMap,
                                      Map<String, Map<String, Object>> slaveStatusMap)
  {
    this.eligibleInstanceSet = eligibleInstanceSet;
    this.slaveStatusMap = slaveStatusMap;
    this.configRecordsMap = configRecordsMap;
  }

  @Override
  public Map<String, String> computeAssignmentForPartition(String partition,Map<String, String> instanceStateMap)
  {

    boolean isMasterAlive = false;
    Map<String, String> newInstanceStateMap = new HashMap<String, String>();
    String currentlyAssignedMaster = null;
    for(String instanceName : instanceStateMap.keySet())
    {
      // Find the currently assigned master and check whether it is still eligible.
      String instanceState = instanceStateMap.get(instanceName);
      if(instanceState!=null && instanceState.equals("MASTER"))
      {
        currentlyAssignedMaster = instanceName;
        if(eligibleInstanceSet.contains(instanceName))
        {
          isMasterAlive = true;
        }
      }
    }
    // Without a MASTER entry there is no current master to check replication against, so the
    // assignment is left as is.
    if(currentlyAssignedMaster==null)
    {
      logger.error("Incorrect assignment, there is no master currently assigned for partition:"+ partition + " will not modify this assignment.");
      return instanceStateMap;
    }
    String newMasterInstanceName = selectNewMaster(currentlyAssignedMaster, instanceStateMap);
    if(newMasterInstanceName!=null)
    {
      // Every other instance, the old master included, becomes SLAVE.
      for (String instanceName : instanceStateMap.keySet())
      {
          if(newMasterInstanceName.equals(instanceName))
          {
            newInstanceStateMap.put(instanceName,"MASTER");
            continue;
          }
          newInstanceStateMap.put(instanceName,"SLAVE");
      }
    }
    // A still-eligible master keeps its role even if a slave is further ahead.
    if (isMasterAlive)
    {
      return instanceStateMap;
    }
    // When no slave qualifies, the old assignment stands even though its master is ineligible.
    if(newMasterInstanceName!=null)
    {
       return newInstanceStateMap;
    }
    return instanceStateMap;
  }

  public String selectNewMaster(String currentMaster, Map<String, String> instanceStateMap)
  {
    String newMasterInstanceName = null;
    String newMasterLogFile = null;
    BigInteger newMasterReadPos = null;
    // Only strictly greater positions replace the current pick, so on a tie the alphabetically
    // first instance wins.
    final Set<String> sorted = new TreeSet<String>(instanceStateMap.keySet()); // we need this to be deterministic!
    /*
     * We iterate through all of the eligible instances, skipping those not replicating from the current master,
     * and pick the one with the most recent master log file and the highest read position within it.
     */
    for(String instanceName : sorted)
    {
      if (eligibleInstanceSet.contains(instanceName))
      {
        if (slaveStatusMap.containsKey(instanceName)
                && slaveStatusMap.get(instanceName).containsKey("Read_Master_Log_Pos")
                && slaveStatusMap.get(instanceName).containsKey("Master_Host")
                && slaveStatusMap.get(instanceName).containsKey("Master_Port")
                && slaveStatusMap.get(instanceName).containsKey("Master_Log_File"))
        {
          // These casts require the status map to hold a BigInteger position and a Long port.
          BigInteger readPos = (BigInteger) slaveStatusMap.get(instanceName).get("Read_Master_Log_Pos");
          //TODO check to make sure this slave is caught up
          String masterHost = (String) slaveStatusMap.get(instanceName).get("Master_Host");
          Long masterPort = (Long) slaveStatusMap.get(instanceName).get("Master_Port");
          String masterLogFileName = (String) slaveStatusMap.get(instanceName).get("Master_Log_File");
          /*
           * confirm that this slave is still replicating from the current master
           */
          InstanceConfig currentMasterConfig = new InstanceConfig(configRecordsMap.get(currentMaster));
          String  currentMasterHost = currentMasterConfig.getHostName();
          String  currentMasterPort = currentMasterConfig.getRecord().getSimpleField("mysql_port");
          // The port is compared as text: Long 1234 matches only the exact string "1234" in
          // mysql_port.
          if (!masterHost.equalsIgnoreCase(currentMasterHost) || !String.valueOf(masterPort).equals(currentMasterPort))
          {
            logger.error("Slave "+instanceName+" was not replicating from "+currentMaster);
            continue;
          }
          // if there is no new master, choose this one.
          if(newMasterInstanceName==null)
          {
            newMasterInstanceName = instanceName;
            newMasterReadPos = readPos;
            newMasterLogFile = masterLogFileName;
            continue;
          }
          /*
           * otherwise, if either this log file is more recent, or this log file is the same as the the current master's and more IO has been read,
           * elect this new master instance.  This selection prioritizes the log file name first over read amount.
           */
          if(masterLogFileName.compareToIgnoreCase(newMasterLogFile)>0
                  || (masterLogFileName.compareToIgnoreCase(newMasterLogFile)==0
                  && readPos.compareTo(newMasterReadPos) > 0))
          {
            // Example: A at (log.2, pos 900) loses to B at (log.3, pos 10). With the same file,
            // pos 900 beats pos 10.
            newMasterInstanceName = instanceName;
            newMasterReadPos = readPos;
            newMasterLogFile = masterLogFileName;
          }
        }
      }
    }
    return newMasterInstanceName;
  }
}
