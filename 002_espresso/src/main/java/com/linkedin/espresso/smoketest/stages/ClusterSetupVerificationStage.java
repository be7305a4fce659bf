/*
 * Verifies that the Helix layout for the cluster exists in ZooKeeper: six cluster-level paths, at
 * least one participant config, and four per-instance paths for each configured participant. Every
 * path goes through checkIfExists, so the first missing path ends the stage with a
 * SmokeTestException that names it.
 */
package com.linkedin.espresso.smoketest.stages;

import com.linkedin.espresso.smoketest.SmokeTestContext;
import com.linkedin.espresso.smoketest.SmokeTestException;
import com.linkedin.espresso.smoketest.SmokeTestStage;
import com.linkedin.helix.ConfigScope;
import com.linkedin.helix.PropertyPathConfig;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.util.HelixUtil;

import java.util.List;

import org.I0Itec.zkclient.ZkClient;

public class ClusterSetupVerificationStage extends SmokeTestStage {

  @Override
  public void run(SmokeTestContext context) throws Exception {
    ZkClient client = (ZkClient) context.getAttribute("zkclient");
    String clusterName = _config.getClusterName();

    //Check All paths exist
    //Check configured nodes exist
    String participantConfigPath = PropertyPathConfig.getPath(PropertyType.CONFIGS, clusterName, new String[]{
        ConfigScope.ConfigScopeProperty.PARTICIPANT.toString()
    });
    String clusterConfigPath = PropertyPathConfig.getPath(PropertyType.CONFIGS, clusterName, new String[] {
        ConfigScope.ConfigScopeProperty.CLUSTER.toString()
    });
    String resourceConfigPath = PropertyPathConfig.getPath(PropertyType.CONFIGS, clusterName, new String[] {
        ConfigScope.ConfigScopeProperty.RESOURCE.toString()
    });
    // Each call throws at once, so once a path is missing the later ones are not checked, and the
    // order decides which path is reported.
    checkIfExists(client, HelixUtil.getIdealStatePath(clusterName));
    checkIfExists(client, HelixUtil.getLiveInstancesPath(clusterName));
    checkIfExists(client, participantConfigPath);
    checkIfExists(client, resourceConfigPath);
    checkIfExists(client, clusterConfigPath);
    checkIfExists(client, HelixUtil.getExternalViewPath(clusterName));
    // The participant config path was confirmed above, so an empty list here means the cluster
    // exists but has no configured instances.
    List<String> children = client.getChildren(participantConfigPath);
    if(children == null || children.size() <= 0)
    {
      throw new SmokeTestException("No nodes configured in the cluster:" + clusterName);
    }
    // Instance names come from the participant configs, not from live instances, so a configured
    // node that is not running must still have its current-state, message, status-update and error
    // paths.
    for(String instanceName : children)
    {
      //Check participants exists
      //for all the instances ensure these exist
      checkIfExists(client, HelixUtil.getInstancePropertyPath(clusterName, instanceName, PropertyType.CURRENTSTATES));
      checkIfExists(client, HelixUtil.getInstancePropertyPath(clusterName, instanceName, PropertyType.MESSAGES));
      checkIfExists(client, HelixUtil.getInstancePropertyPath(clusterName, instanceName, PropertyType.STATUSUPDATES));
      checkIfExists(client, HelixUtil.getInstancePropertyPath(clusterName, instanceName, PropertyType.ERRORS));
    }
  }

  private void checkIfExists(ZkClient client, String path) throws Exception {
    if(!client.exists(path))
    {
      throw new SmokeTestException("Path does not exist:" + path);
    }

  }

}
