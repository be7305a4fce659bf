package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.HelixManager;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.messaging.CriteriaEvaluator;
import com.linkedin.helix.model.LiveInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Orders live instances for streaming a partition: others first, then the local slave, then the
 * other slaves, then the masters.
 */
public class NodeSelector {
  private final CriteriaEvaluator _eval = new CriteriaEvaluator();
  private final HelixManager _manager;
  private final String _instanceName;

  public final static Logger LOG = Logger.getLogger(NodeSelector.class);

  public NodeSelector(HelixManager manager) {
    this._manager = manager;
    this._instanceName = this._manager.getInstanceName();
  }

  /**
   * This will return the streaming preference list for the given Partition.
   * <p>
   * An example output is:
   *
   * <pre>
   * [
   *   "node01.example_12918", // (idx 0) instance
   *   "node02.example_12918", // (idx 1) slave instance
   *   "node03.example_12918", // (idx n-2) master instance
   *   "node04.example_12918", // (idx n-1) master instance
   * ]
   * </pre>
   *
   * Note: The output will always have all the masters at the end of the list, and all the others
   * will be listed from index 0 onwards.
   *
   * The algorithm is as follows:
   *
   * <pre>
   * l = list containing all nodes in the cluster
   * s = sublist containing only the slavs in l, randomly ordered
   * m = list of all masters l
   * l = l - s - m
   * shuffle l, its contents are arbitrary
   * remove the local instance from s, if it's in there
   * l = l + [local node] + (s - local node)
   * l = l + m
   * </pre>
   *
   * If the local node is a slave, it is placed before the other slaves, and always before all masters.
   *
   * @param p The Partition for which to create the streaming preference list.
   * @return List of instances to stream from, as described above.
   */
  public List<String> generateStreamingPreferenceList(Partition p) {
    List<String> allNodes = selectAllNodes();

    // Built outside the debug guard because the assertion message below also uses it.
    String nodeList = "Node list (length " + allNodes.size() + "):";
    if (LOG.isDebugEnabled()) {
      for (String node : allNodes) {
        nodeList += " \"" + node + "\"";
      }

      LOG.debug("Streaming preference list for the Partition " + p.toString() + " is " + nodeList);
    }
    // Checked only when JVM assertions are enabled.
    assert (allNodes.contains(this._instanceName)) : "Set of nodes must contain local instance name \""
        + this._instanceName + "\". " + nodeList;

    List<String> masters = selectState(p, "MASTER");

    if (LOG.isDebugEnabled())
      LOG.debug("List of all masters for partition " + p.toString() + " is "
          + Arrays.toString(masters.toArray()));

    // Masters are taken out first so they can only reappear at the end.
    allNodes.removeAll(masters);

    if (LOG.isDebugEnabled())
      LOG.debug("List of all nodes for partition " + p.toString()
          + " after removing masters is " + Arrays.toString(allNodes.toArray()));

    // select slaves
    List<String> slaves = selectState(p, "SLAVE");

    if (LOG.isDebugEnabled())
      LOG.debug("List of all slaves for partition " + p.toString() + " is "
          + Arrays.toString(slaves.toArray()));

    // randomize slaves
    Collections.shuffle(slaves);

    // remove the slaves from the rest in order to shuffle them

    allNodes.removeAll(slaves);

    Collections.shuffle(allNodes);

    // make sure local instance is first among slaves
    if (slaves.remove(this._instanceName))
      allNodes.add(this._instanceName);

    allNodes.addAll(slaves);

    // add the masters all at the end
    allNodes.addAll(masters);

    // Masters keep the order the criteria evaluator returned; they are not shuffled.
    return allNodes;
  }

  /**
   * Selects the instances in the given state for the given partition.
   *
   * @param p The partition.
   * @param state The model state to select.
   * @return list of instances.
   */
  public List<String> selectState(Partition p, String state) {
    List<String> instanceNames = new ArrayList<String>();

    Criteria criteria = new Criteria();
    // The "%" wildcard matches any instance. The local instance is kept because self-exclusion is
    // off.
    criteria.setInstanceName("%");
    criteria.setRecipientInstanceType(InstanceType.PARTICIPANT);
    criteria.setResource(p.getDbName());
    criteria.setPartition(p.toString());
    criteria.setSessionSpecific(true);
    criteria.setPartitionState(state);
    criteria.setSelfExcluded(false);

    List<Map<String, String>> s = this._eval.evaluateCriteria(criteria, this._manager);

    for (Map<String, String> map : s) {
      String instanceName = map.get("instanceName");
      instanceNames.add(instanceName);
    }

    return instanceNames;
  }

  /**
   * Return a list of instances that are listed in ZooKeeper currently.
   *
   * @return list of live nodes.
   */
  public List<String> selectAllNodes() {
    HelixDataAccessor accessor = this._manager.getHelixDataAccessor();
    // Read fresh on every call, so the list reflects the instances live right now.
    List<LiveInstance> liveInstances = accessor.getChildValues(accessor.keyBuilder().liveInstances());

    List<String> instanceNames = new ArrayList<String>();
    for (LiveInstance li : liveInstances) {
      instanceNames.add(li.getInstanceName());
    }

    return instanceNames;
  }
}
