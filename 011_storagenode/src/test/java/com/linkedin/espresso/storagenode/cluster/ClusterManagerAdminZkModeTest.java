/*
 * Runs an in-process ZooKeeper server on a free port, builds a one-node cluster with ClusterSetup
 * command lines, and starts a ClusterManagerAdmin in "dynamic" mode against it. The admin gets the
 * same recording store administrator and replication engine as the static-mode test. The test
 * polls until both MyDB partitions are mastered and the schemata resource's external view shows
 * schemata_0 as MASTER on localhost_1234, then stops the admin and the server in finally.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.storagenode.replication.AsynchronousReplicationEngine;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.tools.ClusterSetup;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The storage node's cluster code in ZooKeeper mode: the node is the only participant and, standing for
 * controller leader, also drives its own state models.
 */
public class ClusterManagerAdminZkModeTest
{
  /** an ideal state made with ClusterSetup brings the node's partitions (and the schemata) to MASTER */
  @Test
  public void testClusterSetupIdealStateBecomesMaster() throws Exception
  {
    File dir = Files.createTempDirectory("zk").toFile();
    // Port 0 binds a free port, read back with getLocalPort; 100 is the limit of client
    // connections.
    ServerCnxnFactory zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
    // The one temporary directory serves as both snapshot and log directory; 2000 is the tick time
    // in milliseconds.
    zk.startup(new ZooKeeperServer(dir, dir, 2000));
    String zkAddr = "127.0.0.1:" + zk.getLocalPort();
    ClusterManagerAdmin admin = null;
    try
    {
      // "localhost:1234" becomes instance localhost_1234, matching the admin's host and port; MyDB
      // gets 2 MasterSlave partitions, rebalanced with 1 replica.
      String[][] commands = { { "-addCluster", "ZK_CLUSTER" }, { "-addNode", "ZK_CLUSTER", "localhost:1234" },
          { "-addResource", "ZK_CLUSTER", "MyDB", "2", "MasterSlave" }, { "-rebalance", "ZK_CLUSTER", "MyDB", "1" } };
      for (String[] command : commands)
      {
        List<String> args = new ArrayList<String>(Arrays.asList("-zkSvr", zkAddr));
        args.addAll(Arrays.asList(command));
        // Each command is prefixed with -zkSvr and the address; processCommandLineArgs must return
        // 0.
        Assert.assertEquals(ClusterSetup.processCommandLineArgs(args.toArray(new String[args.size()])), 0);
      }

      List<String> calls = Collections.synchronizedList(new ArrayList<String>());
      admin = new ClusterManagerAdmin(new ClusterManagerAdmin.StaticConfig(zkAddr, "ZK_CLUSTER", "localhost", "dynamic",
          "/espresso_keygen", dir.getPath(), false, false, false, false), null, 1234, false, false);
      ClusterManagerAdminStaticModeTest.registerRecordingStoreAdministrator(admin, calls);
      admin.registerAsyncReplicationEngine(ClusterManagerAdminStaticModeTest.fake(AsynchronousReplicationEngine.class,
          Collections.<String, Object> singletonMap("getChannel", "DATABUS"), calls));
      admin.start();
      admin.notifyHelixStorageNodeStartup();

      long end = System.currentTimeMillis() + 15000;
      ExternalView schemata = null;
      // Both conditions must hold within 15 seconds: schemata_0 appears in the schemata view and
      // MyDB's mastered set is {0,1}.
      while ((schemata == null || schemata.getStateMap("schemata_0") == null
          || !new HashSet<Integer>(Arrays.asList(0, 1)).equals(admin.getMasteredPartitions("MyDB")))
          && System.currentTimeMillis() < end)
      {
        Thread.sleep(100);
        schemata = admin.getClusterManager().getClusterManagmentTool().getResourceExternalView("ZK_CLUSTER", "schemata");
      }
      Assert.assertEquals(admin.getMasteredPartitions("MyDB"), new HashSet<Integer>(Arrays.asList(0, 1)));
      Assert.assertTrue(calls.contains("MyDB_0 SLAVE->MASTER"));
      Assert.assertEquals(schemata.getStateMap("schemata_0"), Collections.singletonMap("localhost_1234", "MASTER"));
    }
    finally
    {
      if (admin != null)
      {
        admin.shutdownSynchronously();
      }
      // The admin shuts down before the ZooKeeper server it is connected to.
      zk.shutdown();
    }
  }
}
