/*
 * Compares each database's ideal state with its external view. Every partition that the ideal
 * state assigns a MASTER must have at least one instance shown as master in the external view.
 */
package com.linkedin.espresso.smoketest.stages;

import com.linkedin.espresso.smoketest.SmokeTestContext;
import com.linkedin.espresso.smoketest.SmokeTestException;
import com.linkedin.espresso.smoketest.SmokeTestStage;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.util.HelixUtil;

import java.util.List;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;

public class RoutingTableVerificationStage extends SmokeTestStage {
  @Override
  public void run(SmokeTestContext context) throws Exception {
    ZkClient client = (ZkClient) context.getAttribute("zkclient");
    String clusterName = _config.getClusterName();
    ZNRecordSerializer serializer =  (ZNRecordSerializer) context.getAttribute("znRecordSerializer");
    List<String> children = client.getChildren(HelixUtil.getIdealStatePath(clusterName));
    for(String database : children)
    {
      byte[] dataIS = client.readData(HelixUtil.getIdealStatePath(clusterName, database));
      byte[] dataEV = client.readData(HelixUtil.getExternalViewPath(clusterName, database));
      // A database that has an ideal state but no external view data fails here, before any of its
      // partitions are compared.
      if(dataIS == null || dataEV == null)
      {
        throw new SmokeTestException("Either IdealState or External view is null.");
      }
      ZNRecord idealState = (ZNRecord) serializer.deserialize(dataIS);
      ZNRecord routingTable = (ZNRecord) serializer.deserialize(dataEV);

      compare(idealState, routingTable);
    }
  }

  private void compare(ZNRecord idealState, ZNRecord routingTable) throws SmokeTestException {
    for(String partition : idealState.getMapFields().keySet())
    {
      // containsValue is case-sensitive, so only partitions with an exact "MASTER" assignment are
      // checked and the others are skipped.
      if(!idealState.getMapField(partition).containsValue("MASTER"))
      {
        continue;
      }
      Map<String,String> mapField = routingTable.getMapField(partition);
      boolean foundMaster = false;
      // The external-view match ignores case. Example: ideal p_0 {a: MASTER, b: SLAVE} with view
      // p_0 {a: SLAVE, b: SLAVE} throws for p_0.
      for (String state : mapField.values()) {
        if (state.equalsIgnoreCase("MASTER")) {
          foundMaster = true;
          break;
        }
      }
      if(!foundMaster)
      {
        throw new SmokeTestException("No Master found for partition:" + partition);
      }
    }

  }

}
