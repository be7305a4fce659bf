package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This is a part of the Mysql Replication Manager that evaluates a given set of Helix
 * notifications and provides a result that can be used to determine whether it is OK to continue
 * replication or not. The evaluator takes the external views and ideal states and collects the
 * master and slave partitions relevant to this instance.
 */
class MysqlReplicationEvaluator {
  private String _myInstanceName;

  private Set<String> _idealStateMasterPartitions;

  private Set<String> _extViewMasterPartitions;

  private Set<String> _extViewSlavePartitions;

  /**
   * Every instance seen as MASTER on any partition where this instance is SLAVE. A size other than
   * 1 means there is no master or there are conflicting masters.
   */
  private Set<String> _masterSet;

  private static Logger LOG = Logger.getLogger(MysqlReplicationEvaluator.class);

  public MysqlReplicationEvaluator(String myInstanceName,
                                   List<ExternalView> externalViewList,
                                   List<IdealState> idealStates) {

    this._myInstanceName = myInstanceName;
    _idealStateMasterPartitions = new HashSet<String>();
    _extViewMasterPartitions = new HashSet<String>();
    _extViewSlavePartitions = new HashSet<String>();
    _masterSet = new HashSet<String>();
    init(externalViewList, idealStates);

  }

  /**
   * MySQL Replication should be reset as long as it's safe to do so:
   * 1. We have a single Master instance. (_masterSet of size 1)
   * 2. We don't have any slaves that have not gotten this information form the master.
   *    (_extViewSlavePartition.equals(_extViewMasterPartitions))
   * 3. The master's partitions in the external view match its partitions in the ideal state.
   *    (_extViewMasterPartitions.equals(_idealStateMasterPartitions))
   *
   * @return true if replication should be reset.
   */
  public boolean shouldResetReplication() {
    // Example: this node is slave on p1 and p2, and M is master of both in the external view. Then
    // both external-view sets are {p1,p2}. The result is true only if the ideal state makes M
    // master of exactly p1 and p2.
    return ((_masterSet.size() == 1) && _extViewSlavePartitions.equals(_extViewMasterPartitions) && _extViewMasterPartitions.equals(_idealStateMasterPartitions));
  }

  public boolean shouldStopReplication() {
    // Stops both when no master is seen and when more than one is.
    return _masterSet.size() != 1;
  }

  /**
   * Gets the master instance name if and only if the _masterSet has a single entry. Otherwise null.
   * 
   * @return master instance, or null.
   */
  public String getMaster() {
    return (_masterSet.size() == 1) ? _masterSet.iterator().next() : null;
  }

  /**
   * The getters return the live internal sets, so a caller that changes them changes later
   * results.
   */
  public Set<String> getMasterSet() {
    return _masterSet;
  }

  public Set<String> getIdealStateMasterPartitions() {
    return _idealStateMasterPartitions;
  }

  public Set<String> getExtViewMasterPartitions() {
    return _extViewMasterPartitions;
  }

  public Set<String> getExtViewSlavePartitions() {
    return _extViewSlavePartitions;
  }

  private void init(List<ExternalView> externalViewList, List<IdealState> idealStates) {

    for (ExternalView extView : externalViewList) {
      for (String resourceKey : extView.getPartitionSet()) {
        EspressoStateUnitKey stateUnitKey = new EspressoStateUnitKey(resourceKey);
        Map<String, String> stateMap = extView.getStateMap(resourceKey);
        String myStateForPartition = stateMap.get(_myInstanceName);
        // Only if we are a slave then the change in master is relevant to us.
        if ((myStateForPartition != null) && myStateForPartition.equals("SLAVE")) {
          LOG.info("Processing EV change for " + stateUnitKey.toString());
          _extViewSlavePartitions.add(resourceKey);
          for (String instanceName : stateMap.keySet()) {
            String currentState = stateMap.get(instanceName);
            // Assuming we have single-mastership enabled, this is a set of size 1
            if (currentState.equals("MASTER")) {
              _extViewMasterPartitions.add(resourceKey);
              _masterSet.add(instanceName);
              if (LOG.isDebugEnabled()) {
                LOG.debug("Master:" + instanceName + " found for " + stateUnitKey);
              }
            }
          }
        }
      }
    }
    // Must run after the loop above, because getMaster() reads the finished _masterSet.
    initIdealStateMasterPartitions(idealStates);
  }

  private void initIdealStateMasterPartitions(List<IdealState> idealStates) {
    String master = getMaster();
    // Fetching the ideal state is not required if the master is not present, or if there are more
    // than one masters.
    if (master != null) {
      for (IdealState idealState : idealStates) {
        Set<String> partitions = idealState.getPartitionSet();
        for (String partition : partitions) {
          Map<String, String> instanceStateMap = idealState.getInstanceStateMap(partition);
          // The containsKey guard avoids calling equals on null when the master has no entry for
          // this partition.
          if (instanceStateMap.containsKey(master)
              && instanceStateMap.get(master).equals("MASTER")) {
            // This collects the master's partitions across all ideal states, including ones where
            // this instance is not a slave.
            _idealStateMasterPartitions.add(partition);
          }
        }
      }
    }
  }
}
