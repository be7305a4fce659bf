/*
 * Checks the master high-water-mark (HWM) records of a cluster against its external view. For each
 * MasterSlave database partition that has exactly one master, that master must own the newest HWM
 * entry, and the following entries must chain back through consecutive generations and matching
 * previous masters. The constructor opens the ZK-backed data accessor and the property store that
 * holds the HWM entries. verify() runs the per-database check for every database that has an
 * external view, then closes both connections, so the instance can't be reused after it. Problems
 * are gathered as message strings and logged; each check returns a boolean result.
 */
package com.linkedin.espresso.tools;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.cluster.DefaultMasterHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.MasterHighwaterMarkEntry;
import com.linkedin.espresso.storagenode.cluster.MasterHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.PropertyStoreBasedHighwaterMarkStore;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.store.HelixPropertyStore;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;
import com.linkedin.helix.util.StatusUpdateUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class HighWaterMarkVerifier
{
  /**
   * Cluster accessor, property store and HWM store are all bound to the single cluster given to
   * the constructor.
   */
  private final String                                   _clusterName;
  private final HelixDataAccessor                        _dataAccessor;
  private final HelixPropertyStore<ZNRecord>            _partitionStateStore;
  private static Logger                                  LOG = Logger.getLogger(HighWaterMarkVerifier.class);
  private final MasterHighwaterMarkStore                 _masterHwmStore;
  private final ZkClient _zkClient;

  /**
   * Connects right away. The data accessor uses _zkClient, while the property store is built from
   * the address string, rooted at /<clusterName>/PROPERTYSTORE.
   */
  public HighWaterMarkVerifier(String zkAddress, String clusterName)
  {
    _clusterName = clusterName;
    LOG.info("Connecting to zookeeper : " + zkAddress + " checking cluster " + clusterName);
    _zkClient = new ZkClient(zkAddress);
    _zkClient.setZkSerializer(new ZNRecordSerializer());
    _dataAccessor = new ZKHelixDataAccessor(clusterName, new ZkBaseDataAccessor(_zkClient));
    _partitionStateStore = new ZkHelixPropertyStore(zkAddress, new ZNRecordSerializer(), "/" + clusterName + "/PROPERTYSTORE");
    // HWM entries are read through the property store under the /PARTITION_GEN_INFO_V2 path.
    _masterHwmStore = new DefaultMasterHighwaterMarkStore(
    		new PropertyStoreBasedHighwaterMarkStore(_partitionStateStore), "/PARTITION_GEN_INFO_V2");    
  }

  /**
   * Releases both the ZK client and the property store.
   */
  private void close()
  {
	  _zkClient.close();
	  _partitionStateStore.stop();
  }

  /**
   * Returns false when the database has no ideal state. Returns true without checking when its
   * state model is not MasterSlave (compared ignoring case). Otherwise it returns false if any
   * single-master partition has a mastership or slave error.
   */
  public boolean verify(String dbName)
      throws Exception
  {
    IdealState idealState = _dataAccessor.getProperty(_dataAccessor.keyBuilder().idealStates(dbName));
    if (idealState == null)
    {
      LOG.error("Skip database " + dbName + " idealstate does not exist");
      return false;
    }
    if (!idealState.getStateModelDefRef().equalsIgnoreCase("MasterSlave"))
    {
      LOG.error("Skip database " + dbName + ", state model is " + idealState.getStateModelDefRef());
      return true;
    }
    // 1. Get the entire state map
    boolean success = true;
    LOG.info("Checking database " + dbName);
    ExternalView view = _dataAccessor.getProperty(_dataAccessor.keyBuilder().externalView(dbName));
    String database = view.getResourceName();
    for (String partition : view.getPartitionSet())
    {
      LOG.info("Checking database partition : " + partition);
      Set<String> masters = new HashSet<String>();
      Set<String> slaves = new HashSet<String>();
      Map<String, String> stateMap = view.getStateMap(partition);
      // Instances in any state other than MASTER or SLAVE, compared ignoring case, are ignored.
      for (String instanceName : stateMap.keySet())
      {
        if (stateMap.get(instanceName).equalsIgnoreCase("MASTER"))
        {
          masters.add(instanceName);
        }
        if (stateMap.get(instanceName).equalsIgnoreCase("SLAVE"))
        {
          slaves.add(instanceName);
        }
      }

      // Only a partition with exactly one master is checked. Zero masters gives a warning and more
      // than one gives an error log, but neither case changes the result.
      if (masters.size() == 1)
      {
        String masterInstanceName = masters.iterator().next();
        List<String> errors = verifyMastershipTransfers(masterInstanceName, database, partition);
        if (errors.size() > 0)
        {
          success = false;
          LOG.error("Mastership transfer errors:");
          for (String error : errors)
          {
            // Mastership errors go to both stderr and the log; slave errors below go only to the
            // log.
            System.err.println(error);
            LOG.error(error);
          }
        }
        else 
        {
          LOG.info("No mastership transfer errors");
        }

        for (String slave : slaves)
        {
          List<String> slaveErrors = verifySlaveState(masterInstanceName, slave, database, partition);
          if (slaveErrors.size() > 0)
          {
            success = false;
            LOG.error("Slave errors:");
            for (String error : slaveErrors)
            {
              LOG.error(error);
            }
          }
        }
      }
      else
      {
        if (masters.size() == 0)
        {
          LOG.warn("Skipping check for partition:" + partition + " since the number of masters is " + masters.size()
              + ". It must be 1");
        }
        else
        {
          LOG.error("Skipping check for partition:" + partition + " since the number of masters is " + masters.size()
              + ". It must be 1");
        }
      }
    }
    return success;
  }
  
  /**
   * Database names are the keys of the external-view map. The non-short-circuit &= runs
   * verify(dbName) for every database even after one fails, so all problems get logged.
   */
  public boolean verify()
		  throws Exception
  {
	  LOG.info("Verifying high water mark records for "+_clusterName);
	  Map<String, ExternalView> databaseMap = _dataAccessor.getChildValuesMap(_dataAccessor.keyBuilder().externalViews());
	  _dataAccessor.getChildValuesMap(_dataAccessor.keyBuilder().idealStates());
	  
	  boolean success = true;
	  for (String dbName : databaseMap.keySet())
	  {
		  success &= verify(dbName);
	  }
	  // Runs only if no database check throws; an exception skips close().
	  close();
	  return success;
  }  
  
  // No slave state checks are performed; always reports no errors
  public List<String> verifySlaveState(String extViewMaster, String slave, String database, String partition)
      throws Exception
  {
	  List<String> errors = new ArrayList<String>();
	  return errors;
  }

  /**
   * Takes the first entry from the store as the current master's record; it must name
   * extViewMaster, or the only error reported is a missing HWM record. Each later entry is then
   * compared with the entry read just before it. There is a hole when the later entry's generation
   * equals neither the current entry's prevGenerationEnd generation nor its generation minus one.
   * For example, a current generation of 5 with prevGenerationEnd 4 accepts an entry of generation
   * 4 but flags one of generation 3. Separately, the current entry's prevMaster must equal the
   * later entry's master, so one pair can add two errors.
   */
  public List<String> verifyMastershipTransfers(String extViewMaster, String database, String partition)
      throws Exception
  {
    List<String> errors = new ArrayList<String>();
    
    Iterator<MasterHighwaterMarkEntry> entriesIterator = _masterHwmStore.getEntriesIterator(Partition.parsePartition(partition));
    // An empty store gives null, which takes the no-HWM-record branch.
    MasterHighwaterMarkEntry currentMasterEntry = entriesIterator.hasNext() ? entriesIterator.next() : null;
    
    if (currentMasterEntry != null && currentMasterEntry.getMaster().equals(extViewMaster)) 
    {
    	while(entriesIterator.hasNext()) {
    		MasterHighwaterMarkEntry entry = entriesIterator.next();
    		if (currentMasterEntry.getPrevGenerationEnd().getGeneration() != entry.getSCN().getGeneration() && // # TODO: consider handling deletes as special cases to these checks
    				currentMasterEntry.getSCN().getGeneration() != entry.getSCN().getGeneration()+1) 
    		{
                String error = String.format("For %s, there was a hole in generation numbers. master,generation=(%s,%d). prevMaster,prevGeneration=(%s,%d)",
                		partition, currentMasterEntry.getMaster(), currentMasterEntry.getSCN().getGeneration(), entry.getMaster(), entry.getSCN().getGeneration());
                errors.add(error);
    		}
    		if (!currentMasterEntry.getPrevMaster().equals(entry.getMaster())) {
    			errors.add(String.format("For %s, missing HWM record for generation %d from previous master:%s",
    					partition, currentMasterEntry.getPrevGenerationEnd().getGeneration(), currentMasterEntry.getPrevMaster()));
    		}
    		// Moves the comparison window back one entry, so each adjacent pair is checked once.
    		currentMasterEntry = entry;
    	}
    }
    else 
    {
    	errors.add(String.format("For %s, ext view shows %s as master but it has no HWM record",
    			partition, extViewMaster));
    }
    return errors;
  }
  
  private void verifyTransition(String instance,
                                                  String databaseName,
                                                  String partition,
                                                  HelixDataAccessor accessor,
                                                  String from,
                                                  String to,
                                                  List<String> errors)
  {
    StatusUpdateUtil.StatusUpdateContents statusUpdates =
        StatusUpdateUtil.StatusUpdateContents.getStatusUpdateContents(accessor, instance, databaseName, partition);
    List<StatusUpdateUtil.Transition> transitions = statusUpdates.getTransitions();
    int numTransitions = transitions.size();
    if (numTransitions > 0)
    {
      if (!transitions.get(numTransitions - 1).getFromState().equals(from)
        || !transitions.get(numTransitions - 1).getToState().equals(to))
      {
        errors.add("Invalid transition for " + instance + ". Expected " + from + "->" + to + ". Found:" +
            transitions.get(numTransitions - 1).getFromState() + "->" + transitions.get(numTransitions - 1).getToState());
      }
    }
    else
    {
      errors.add("Cannot verify " + from + "->" + to + " transition for " +
                 String.format("(%s,%s,%s)", instance, databaseName, partition) + " since no transitions have been recorded");
    }
  }
  
  /**
   * With exactly two arguments the whole cluster is checked; with three or more, only the database
   * in args[2] is checked. The result is printed but does not change the exit status.
   */
  public static void main(String[] args)
	      throws Exception
  {
    if (args.length < 2)
    {
      System.err.println("Usage:java " + HighWaterMarkVerifier.class.getName()
          + " zkServerAddress clusterName dbName");
      System.exit(1);
    }
    String zkAddress = args[0];
    String clusterName = args[1];
    HighWaterMarkVerifier verifier = new HighWaterMarkVerifier(zkAddress, clusterName);
    boolean result = true;
    if (args.length == 2) {
    	result = verifier.verify();
    }
    else {
    	result = verifier.verify(args[2]);
    }
    System.out.println("HWM verification result = " + result);
  }
}
