// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.tools;

import java.util.Map;

import org.apache.log4j.Logger;

import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.PropertyKey;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;

/** Checks once that every resource's external view equals its ideal state's placement. */
public class ClusterStateVerifier
{
  private static final Logger LOG = Logger.getLogger(ClusterStateVerifier.class);

  /** @param args -zkSvr &lt;zk&gt; -cluster &lt;cluster&gt; */
  public static boolean verifyState(String[] args)
  {
    String zkAddress = null;
    String clusterName = null;
    for (int i = 0; i + 1 < args.length; i++)
    {
      if ("-zkSvr".equals(args[i]) || "--zkSvr".equals(args[i]))
      {
        zkAddress = args[++i];
      }
      else if ("-cluster".equals(args[i]) || "--cluster".equals(args[i]))
      {
        clusterName = args[++i];
      }
    }
    if (zkAddress == null || clusterName == null)
    {
      throw new IllegalArgumentException("usage: -zkSvr <zkAddress> -cluster <clusterName>");
    }
    ZkClient zkClient = new ZkClient(zkAddress);
    try
    {
      return verifyState(new ZKHelixDataAccessor(clusterName, new ZkBaseDataAccessor<ZNRecord>(zkClient)));
    }
    finally
    {
      zkClient.close();
    }
  }

  public static boolean verifyState(HelixDataAccessor accessor)
  {
    PropertyKey.Builder keyBuilder = accessor.keyBuilder();
    Map<String, IdealState> idealStates = accessor.getChildValuesMap(keyBuilder.idealStates());
    Map<String, ExternalView> externalViews = accessor.getChildValuesMap(keyBuilder.externalViews());
    boolean ok = true;
    for (IdealState idealState : idealStates.values())
    {
      ExternalView view = externalViews.get(idealState.getResourceName());
      if (view == null || !view.getRecord().getMapFields().equals(idealState.getRecord().getMapFields()))
      {
        LOG.info("external view of " + idealState.getResourceName() + " differs from its ideal state");
        ok = false;
      }
    }
    return ok;
  }
}
