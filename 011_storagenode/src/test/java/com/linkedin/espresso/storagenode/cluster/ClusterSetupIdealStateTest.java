/*
 * Sets up a two-node cluster with four MasterSlave partitions and two replicas on an in-process
 * ZooKeeper using ClusterSetup command lines, and reads the ideal states back through a
 * ZKHelixDataAccessor. Those ideal states feed MastershipCompletionChecker, which is given no
 * external views, and EspressoRebalancer, after the first ideal state is switched to CUSTOMIZED
 * mode. The ZooKeeper client and server are closed in finally.
 */
package com.linkedin.espresso.storagenode.cluster;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.testng.Assert;
import org.testng.annotations.Test;

import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.tools.ClusterSetup;

public class ClusterSetupIdealStateTest
{
  /** the ClusterSetup command line sets up a cluster whose ideal state the storage node's checks read */
  @Test
  public void testCommandLineSetupAndRebalance() throws Exception
  {
    File dir = Files.createTempDirectory("zk").toFile();
    // Port 0 binds a free port; 100 is the limit of client connections.
    ServerCnxnFactory zk = ServerCnxnFactory.createFactory(0, 100);
    zk.startup(new ZooKeeperServer(dir, dir, 2000));
    String zkAddr = "127.0.0.1:" + zk.getLocalPort();
    ZkClient client = new ZkClient(zkAddr);
    try
    {
      String[][] commands = { { "-addCluster", "ESPRESSO_STORAGE" }, { "-addNode", "ESPRESSO_STORAGE", "localhost:1001" },
          { "-addNode", "ESPRESSO_STORAGE", "localhost:1002" }, { "-addResource", "ESPRESSO_STORAGE", "MyDB", "4", "MasterSlave" },
          { "-rebalance", "ESPRESSO_STORAGE", "MyDB", "2" } };
      for (String[] command : commands)
      {
        // Builds "-zkSvr <address>" followed by the command's own arguments.
        String[] args = new String[command.length + 2];
        args[0] = "-zkSvr";
        args[1] = zkAddr;
        System.arraycopy(command, 0, args, 2, command.length);
        Assert.assertEquals(ClusterSetup.processCommandLineArgs(args), 0);
      }

      HelixDataAccessor accessor = new ZKHelixDataAccessor("ESPRESSO_STORAGE", new ZkBaseDataAccessor<ZNRecord>(client));
      List<IdealState> idealStates = accessor.getChildValues(accessor.keyBuilder().idealStates());
      MastershipCompletionChecker checker = new MastershipCompletionChecker("localhost_1001",
          Collections.<ExternalView> emptyList(), idealStates);
      // With 4 partitions over 2 nodes, localhost_1001 is master of MyDB_0 and MyDB_2 in the ideal
      // state, and slave of MyDB_1 as asserted below.
      Assert.assertEquals(checker.getIdealStateMasterPartitions(), new HashSet<String>(Arrays.asList("MyDB_0", "MyDB_2")));
      // With no external view showing those masters, the node is not ready to accept writes.
      Assert.assertFalse(checker.isInstanceReadyToAcceptWrites());
      Assert.assertEquals(idealStates.get(0).getInstanceStateMap("MyDB_1").get("localhost_1001"), "SLAVE");

      // each node masters some partitions and is slave of the others: one master a partition is a valid state
      IdealState idealState = idealStates.get(0);
      // The lambda hands back each partition's state map unchanged.
      idealState.setIdealStateMode(IdealState.IdealStateModeProperty.CUSTOMIZED.toString());
      Assert.assertNotNull(new EspressoRebalancer().computeNewIdealState(idealState, (partition, stateMap) -> stateMap));
    }
    finally
    {
      // The client is closed before the server it connects to is shut down.
      client.close();
      zk.shutdown();
    }
  }
}
