/*
 * Listens for Helix external view changes. On each notification except FINALIZE, it evaluates the
 * local instance against the external views and a freshly fetched set of CUSTOMIZED MasterSlave
 * ideal states. MastershipCompletionChecker decides whether this instance may take writes, and the
 * result is stored in an AtomicBoolean that other threads read through isMasterForAllPartitions.
 * MysqlReplicationEvaluator then decides whether to stop replication, reset it toward the chosen
 * master's instance config, or leave it alone. Both actions go through the ClusterStateCoordinator
 * taken from the factory.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.DataAccessor;
import com.linkedin.helix.ExternalViewChangeListener;
import com.linkedin.helix.HelixAdmin;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * An espresso spectator that monitors external view change
 * It is particularly used for determining when replication can occur
 * It computes mastership transfer completion based on external view and
 * idealstate. It also determines if slave and 
 * master is replicating with each other
 * If not, then it resets replication between slaves and the master
 * Once mastership transfer for all partitions is complete it sets a boolean field to indicate that 
 * instance is ready to accept writes from router
 *
 */
public class EspressoStorageSpectator implements ExternalViewChangeListener
{
  private static Logger LOG = Logger.getLogger(EspressoStorageSpectator.class);
  private EspressoStorageStateModelFactory _factory;
  private final String  _myInstanceName;
  private ClusterStateCoordinator _cmAdmin;
  private AtomicBoolean _isMasterForAllPartitions;
  
  /**
   * The coordinator and instance name are fixed from the factory here, so the factory must already
   * hold its coordinator. The write-ready flag stays false until a notification shows mastership
   * is complete.
   */
  EspressoStorageSpectator(EspressoStorageStateModelFactory factory)
  {
    _factory = factory;
    _cmAdmin = _factory.getClusterStateCoordinator();
    _myInstanceName = _cmAdmin.getInstanceName();
    _isMasterForAllPartitions = new AtomicBoolean(false);
  }

  public void onExternalViewChange(List<ExternalView> externalViewList,
                                   NotificationContext changeContext)
  {
    // FINALIZE notifications are logged and ignored, leaving the flag and replication as they
    // were.
    if (changeContext.getType().equals(NotificationContext.Type.FINALIZE))
    {
      LOG.info("Skipping the finalize callback");
      return;
    }

    DataAccessor dataAccessor = changeContext.getManager().getDataAccessor();

    // Participant configs are indexed by id so that the master chosen below can be turned into the
    // InstanceConfig that resetReplication needs.
    List<ZNRecord> configList =
        dataAccessor.getChildValues(PropertyType.CONFIGS,
                                    ConfigScope.ConfigScopeProperty.PARTICIPANT.toString());

    Map<String, InstanceConfig> instanceConfigMap =
        new HashMap<String, InstanceConfig>();

    for (ZNRecord config : configList)
    {
      instanceConfigMap.put(config.getId(), new InstanceConfig(config));
    }

    // Both evaluators receive the same ideal-state list, so they judge against one snapshot.
    List<IdealState> idealStates = getIdealStates();
    MastershipCompletionChecker masterShipCompletionChecker = new MastershipCompletionChecker(_myInstanceName, externalViewList, idealStates);

    if(masterShipCompletionChecker.isInstanceReadyToAcceptWrites())
    {
      LOG.info("Mastership transfer is complete for all partitions. Instance is ready to accept writes");
      // The flag is written on every notification, not only on change, so it drops back to false
      // when a later view no longer shows mastership complete.
      _isMasterForAllPartitions.set(true);
    }
    else
    {
      LOG.info("Instance is not ready to accept writes");
      LOG.info("EV master partition set=" + masterShipCompletionChecker.getExtViewMasterPartitions());
      LOG.info("IS master partition set=" + masterShipCompletionChecker.getIdealStateMasterPartitions());
      _isMasterForAllPartitions.set(false);
    }

    MysqlReplicationEvaluator replEvaluator =
        new MysqlReplicationEvaluator(_myInstanceName, externalViewList,
                                      idealStates);
    
    LOG.info("Master set for " + _myInstanceName + " master set " + replEvaluator.getMasterSet() );

    // Stopping takes priority over resetting. When neither applies, only diagnostics are logged.
    if (replEvaluator.shouldStopReplication())
    {
      LOG.info("Will stop replication");
      stopReplication();
    }
    else if (replEvaluator.shouldResetReplication())
    {
      LOG.info("Will reset replication if needed");
      // If the master id has no participant config, the map lookup yields null and that is what
      // the coordinator receives.
      resetReplication(instanceConfigMap.get(replEvaluator.getMaster()));
    }
    else
    {
      LOG.info("EV change: Skipping resetReplication() since slave partition set is different from partition set for master:" +
               replEvaluator.getMaster());
      LOG.info("Slave partition set from external view :" +
               replEvaluator.getExtViewSlavePartitions().toString());
      LOG.info("Master partition set from external view:" +
               replEvaluator.getExtViewMasterPartitions().toString());
      LOG.info("Master partition set from ideal state:" +
               replEvaluator.getIdealStateMasterPartitions().toString());
    }
  }

  public boolean isMasterForAllPartitions()
  {
    return _isMasterForAllPartitions.get();
  }

  private void stopReplication()
  {
    // Any exception is logged and swallowed so the listener keeps running, and the next
    // notification evaluates replication again.
    try
    {
      _cmAdmin.shutdownClient(null, -1);
    }
    catch (Exception e)
    {
      LOG.error("Exception while stopping replication",e);
    }
  }

  private void resetReplication(InstanceConfig newMaster)
  {
    // As with stopping, a failure is only logged, and a later external view change gets another
    // chance to reset.
    try
    {
      _cmAdmin.resetReplicationClient(null, -1, newMaster);
    }
    catch (Exception e)
    {
      LOG.error("Exception while resetting replication",e);
    }
  }

  /**
   * Reads each resource's ideal state through the admin tool on every call instead of from the
   * notification. It keeps only CUSTOMIZED resources whose state model is MasterSlave, ignoring
   * case.
   */
  private List<IdealState> getIdealStates()
  {
    List<IdealState> ret = new ArrayList<IdealState>();

    // Always get a fresh list of ideal states
    HelixAdmin mgmtTool =
        _cmAdmin.getClusterManager().getClusterManagmentTool();
    String clusterName = _cmAdmin.getClusterName();
    List<String> databases = mgmtTool.getResourcesInCluster(clusterName);

    for (String dbName : databases)
    {
      IdealState idealState =
          mgmtTool.getResourceIdealState(clusterName, dbName);
      String stateModelDefRef = idealState.getStateModelDefRef();
      if ( idealState.getIdealStateMode() == IdealState.IdealStateModeProperty.CUSTOMIZED &&
          stateModelDefRef != null &&
          stateModelDefRef.equalsIgnoreCase("MasterSlave"))
      {
        ret.add(idealState);
      }
    }

    return ret;
  }
}
