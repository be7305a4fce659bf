/*
 * Checks that every configured participant is live by comparing how many participant config
 * entries and how many live-instance entries exist under the cluster in ZooKeeper.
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

public class AreNodesRunningVerificationStage extends SmokeTestStage {
  @Override
  public void run(SmokeTestContext context) throws Exception {
    ZkClient client = (ZkClient) context.getAttribute("zkclient");
    String clusterName = _config.getClusterName();

    //IF no nodes are up that's also broken
    String participantConfigPath = PropertyPathConfig.getPath(PropertyType.CONFIGS, clusterName, new String[]{
        ConfigScope.ConfigScopeProperty.PARTICIPANT.toString()
    });
    // Both child lists are read before either null check, and each null case gets its own message,
    // separate from a count mismatch.
    List<String> configs = client.getChildren(participantConfigPath);
    List<String> liveInstances = client.getChildren(HelixUtil.getLiveInstancesPath(clusterName));
    if(configs == null)
    {
      throw new SmokeTestException("No nodes setup for cluster:" + clusterName);
    }
    if(liveInstances == null)
    {
      throw new SmokeTestException("None of the nodes are up in cluster:" + clusterName);
    }
    // Only the counts are compared: with three configured nodes and two live ones, the message
    // reads Expected:3 Actual:2.
    if(configs.size() != liveInstances.size())
    {
      throw new SmokeTestException("Some of the nodes in the cluster are not up. Expected:" + configs.size() + " Actual:" + liveInstances.size());
    }

  }

}
