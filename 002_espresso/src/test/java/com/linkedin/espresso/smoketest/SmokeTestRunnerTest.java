/*
 * Runs a smoke test of a one-node Helix cluster against an in-process ZooKeeper whose data lives
 * in a temp directory. The test registry schemas are synced into ZooKeeper under /schemas, and
 * ClusterSetup builds cluster CLIENTS with one instance and EspressoDB. SmokeTestRunner must fail
 * while nothing serves that instance. Once a LocalStorageNode starts on the same port, reading
 * schemas and cluster state from the same ZooKeeper, the runner is polled until it passes. The
 * finally block stops the node, ZooKeeper and the directory in reverse order of creation.
 */
package com.linkedin.espresso.smoketest;

import com.linkedin.espresso.schema.util.SchemaTool;
import com.linkedin.espresso.storagenode.LocalStorageNode;
import com.linkedin.helix.tools.ClusterSetup;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.testng.Assert;
import org.testng.annotations.Test;

/** The smoke test fails on a cluster whose node is not up and passes once a node in ZooKeeper mode masters it */
public class SmokeTestRunnerTest
{
  @Test
  public void checksAOneNodeCluster() throws Exception
  {
    File dir = Files.createTempDirectory("smoke").toFile();
    // Port 0 lets the server pick a free port, which is read back on the next lines.
    ServerCnxnFactory zk = ServerCnxnFactory.createFactory(0, 100);
    zk.startup(new ZooKeeperServer(dir, dir, 2000));
    String zkAddr = "127.0.0.1:" + zk.getLocalPort();
    // The same port is both the Helix instance name (localhost:port) and the port the node later
    // listens on, so the node it starts is the one the cluster already lists.
    int port = LocalStorageNode.freePorts();
    LocalStorageNode node = null;
    try
    {
      // SchemaTool reads the registry as a file URI from the temp copy.
      FileUtils.copyDirectory(new File(getClass().getResource("/schemas_registry").toURI()), new File(dir, "reg"));
      SchemaTool.main(new String[] { "--src", new File(dir, "reg").toURI().toString(), "--dst",
          "zk://" + zkAddr + "/schemas", "--sync", "--db-name", "EspressoDB" });
      for (String args : new String[] { "-addCluster CLIENTS", "-addNode CLIENTS localhost:" + port,
          "-addResource CLIENTS EspressoDB 2 MasterSlave", "-rebalance CLIENTS EspressoDB 1" })
      {
        // Each command string is split on single spaces, so cluster, node and resource names here
        // must not contain spaces.
        ClusterSetup.processCommandLineArgs(("-zkSvr " + zkAddr + " " + args).split(" "));
      }
      // The instance is registered but no process serves it yet, so the runner must report
      // failure.
      Assert.assertFalse(SmokeTestRunner.run("CLIENTS", "", zkAddr, "zk", "/schemas"));

      // The node's overrides are a string of ";key=value" pairs pointing its schema registry and
      // its cluster manager at this ZooKeeper and cluster.
      node = new LocalStorageNode(port, ";espresso.storageNode.schemaRegistry.mode=zk"
          + ";espresso.storageNode.schemaRegistry.zkAddress=" + zkAddr
          + ";espresso.storageNode.schemaRegistry.rootSchemaNamespace=/schemas"
          + ";espresso.storageNode.clusterManagerAdmin.mode=dynamic"
          + ";espresso.storageNode.clusterManagerAdmin.zkAddress=" + zkAddr
          + ";espresso.storageNode.clusterManagerAdmin.clusterName=CLIENTS");
      boolean passed = false;
      // Mastering happens after the node joins, so the runner is retried once a second for at most
      // about 30 seconds.
      for (int i = 0; i < 30 && !passed; i++)
      {
        Thread.sleep(1000);
        passed = SmokeTestRunner.run("CLIENTS", "", zkAddr, "zk", "/schemas");
      }
      Assert.assertTrue(passed);
    }
    finally
    {
      // node stays null when setup fails before it is created.
      if (node != null)
      {
        node.stop("EspressoDB");
      }
      zk.shutdown();
      FileUtils.deleteQuietly(dir);
    }
  }
}
