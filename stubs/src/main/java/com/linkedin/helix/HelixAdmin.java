// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;

/** Cluster administration: clusters, instances, resources, ideal states and configs. */
public interface HelixAdmin
{
  /** creates the cluster skeleton; with overwrite an existing cluster is removed first */
  void addCluster(String clusterName, boolean overwrite);

  List<String> getClusters();

  /** adds the instance config and the instance's INSTANCES dirs; throws if it exists */
  void addInstance(String clusterName, InstanceConfig instanceConfig);

  void dropInstance(String clusterName, InstanceConfig instanceConfig);

  /** null when absent */
  InstanceConfig getInstanceConfig(String clusterName, String instanceName);

  void enableInstance(String clusterName, String instanceName, boolean enabled);

  void enablePartition(String clusterName, String instanceName, String resourceName, String partitionName,
                       boolean enabled);

  List<String> getInstancesInCluster(String clusterName);

  /** adds an AUTO ideal state with no assignment yet; throws if the resource exists */
  void addResource(String clusterName, String resourceName, int numPartitions, String stateModelRef);

  void dropResource(String clusterName, String resourceName);

  List<String> getResourcesInCluster(String clusterName);

  /** null when absent */
  IdealState getResourceIdealState(String clusterName, String resourceName);

  void setResourceIdealState(String clusterName, String resourceName, IdealState idealState);

  /** null when absent */
  ExternalView getResourceExternalView(String clusterName, String resourceName);

  Map<String, String> getConfig(ConfigScope scope, Set<String> keys);

  void setConfig(ConfigScope scope, Map<String, String> properties);
}
