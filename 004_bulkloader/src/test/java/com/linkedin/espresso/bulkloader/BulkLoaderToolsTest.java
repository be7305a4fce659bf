package com.linkedin.espresso.bulkloader;

import com.linkedin.espresso.storagenode.LocalStorageNode;
import com.linkedin.helix.tools.ClusterSetup;
import com.linkedin.helix.webapp.HelixAdminWebApp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The bulk-load tools over a local file system (their defaults name a remote HDFS): manifests loaded by a node through
 * the web admin, and the fetch of a file
 */
public class BulkLoaderToolsTest
{
  /**
   * GenerateManifests lists each table's part files by partition, writes a manifest per partition and posts a BulkLoad
   * scheduler task to the web admin; the cluster's controller has the node in ZooKeeper mode load the files
   */
  @Test
  public void generateManifestsLoadsPartitionsThroughTheWebAdmin() throws Exception
  {
    File dir = Files.createTempDirectory("bulkload").toFile();
    dir.setExecutable(true, false); // the MySQL server reads the staged files
    // a row is: key, timestamp, etag, the document in Avro binary as hex, schema version
    FileUtils.write(new File(dir, "IdNamePair/part-m-00000"), "1\t1000\t11\t020C42756C6B2031\t1\n", "UTF-8");
    FileUtils.write(new File(dir, "IdNamePair/part-m-00001"), "2\t1000\t12\t040C42756C6B2032\t1\n", "UTF-8");
    // Port 0 with up to 100 client connections. Data and logs live under the temp directory, which
    // is removed in finally.
    ServerCnxnFactory zk = ServerCnxnFactory.createFactory(0, 100);
    zk.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000));
    String zkAddr = "127.0.0.1:" + zk.getLocalPort();
    int port;
    // Finds a free port and closes it so the node can bind it. The node's admin listens on port +
    // 1.
    try (ServerSocket socket = new ServerSocket(0))
    {
      port = socket.getLocalPort();
    }
    // One node and resource EspressoDB with 2 partitions in MasterSlave, 1 replica each, so the
    // node masters both.
    for (String args : new String[] { "-addCluster CLIENTS", "-addNode CLIENTS localhost:" + port,
        "-addResource CLIENTS EspressoDB 2 MasterSlave", "-rebalance CLIENTS EspressoDB 1" })
    {
      ClusterSetup.processCommandLineArgs(("-zkSvr " + zkAddr + " " + args).split(" "));
    }
    HelixAdminWebApp admin = new HelixAdminWebApp(zkAddr, 0);
    admin.start();
    LocalStorageNode node = null;
    try
    {
      node = new LocalStorageNode(port, ";espresso.storageNode.clusterManagerAdmin.mode=dynamic"
          + ";espresso.storageNode.clusterManagerAdmin.zkAddress=" + zkAddr
          + ";espresso.storageNode.clusterManagerAdmin.clusterName=CLIENTS"
          + ";espresso.storageNode.clusterManagerAdmin.hostName=localhost");
      // Waits up to 60 × 500 ms = 30 s for the controller to make the node master of partitions 0
      // and 1.
      for (int i = 0; i < 60 && !"[0,1]".equals(node.get(port + 1, "/partitionstate?database=EspressoDB&state=MASTER"));
           i++)
      {
        Thread.sleep(500);
      }
      // These point the tools at the local file system and the stage directory. Both are JVM-wide,
      // so finally clears them.
      System.setProperty("fs.default.name", "file:///");
      System.setProperty("stageDirPath", dir.getPath());
      // Partition n takes part-m-0000n, as the manifest of partition 1 shows.
      GenerateManifests.main(new String[] { "http://localhost:" + admin.getPort(), "CLIENTS", "EspressoDB", dir + "/",
          "IdNamePair", "IdNamePair" });
      Assert.assertEquals(FileUtils.readFileToString(new File(dir, "manifest/1"), "UTF-8"), "tables=IdNamePair\n"
          + "IdNamePair.primary.type=mysql\nIdNamePair.primary.mysql=file:" + dir + "/IdNamePair/part-m-00001\n");
      String docs = "";
      // Loading runs apart from this thread. The loop polls for up to 40 × 250 ms = 10 s and stops
      // once the combined text reaches 40 characters; the two expected documents come to 48.
      for (int i = 0; i < 40 && docs.length() < 40; i++)
      {
        Thread.sleep(250);
        docs = node.get(port, "/EspressoDB/IdNamePair/1") + node.get(port, "/EspressoDB/IdNamePair/2");
      }
      Assert.assertEquals(docs, "{\"id\":1,\"name\":\"Bulk 1\"}{\"id\":2,\"name\":\"Bulk 2\"}");
    }
    finally
    {
      System.clearProperty("fs.default.name");
      System.clearProperty("stageDirPath");
      if (node != null)
      {
        node.stop("EspressoDB");
      }
      admin.stop();
      zk.shutdown();
      FileUtils.deleteQuietly(dir);
    }
  }

  @Test
  public void hdfsFetcherCopiesAFile() throws Exception
  {
    File dir = Files.createTempDirectory("fetch").toFile();
    File src = new File(dir, "part-m-00000");
    FileUtils.writeStringToFile(src, "row", "UTF-8");
    new HdfsFetcher("file:///", null, null).fetch(src.getPath(), dir + "/copy");
    Assert.assertEquals(FileUtils.readFileToString(new File(dir, "copy"), "UTF-8"), "row");
    FileUtils.deleteQuietly(dir);
  }
}
