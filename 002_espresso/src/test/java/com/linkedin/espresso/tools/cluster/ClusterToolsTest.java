/*
 * Tests the cluster command-line tools against one in-process ZooKeeper that is started once for
 * the class. setUp creates ESPRESSO_STORAGE with four instances. Tests that use DB1 call
 * resetTopology first, so each sees the generated layout and not one an earlier test moved. Tool
 * output is taken from System.out through out and a Main callback. Tests write Helix state
 * directly through _client, which serializes ZNRecords, or through _accessor, and they remove what
 * later tests could see. Tests needing other layouts use their own clusters (REPAIR, RESET, and DR
 * made by BackupCopier).
 */
package com.linkedin.espresso.tools.cluster;

import com.linkedin.espresso.Disaster.DisasterRestorer;
import com.linkedin.espresso.Disaster.ProgressRecordUploader;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.cluster.DefaultMasterHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.PropertyStoreBasedHighwaterMarkStore;
import com.linkedin.espresso.storagenode.cluster.TopologyGeneratorForMysqlBasedReplication;
import com.linkedin.espresso.tools.BackupCopier;
import com.linkedin.espresso.tools.HighWaterMarkVerifier;
import com.linkedin.helix.HelixDataAccessor;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.ExternalView;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;
import com.linkedin.helix.tools.ClusterSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The cluster command-line tools against one Helix cluster in an in-process ZooKeeper: four nodes,
 * DB1 with 4 partitions in two master/slave groups made by TopologyGeneratorForMysqlBasedReplication.
 */
public class ClusterToolsTest
{
  private static final String CLUSTER = "ESPRESSO_STORAGE";
  /**
   * ClusterSetup turns "localhost:12918" into the instance name localhost_12918, so these match
   * the nodes added in setUp.
   */
  private static final String N1 = "localhost_12918", N2 = "localhost_12919", N3 = "localhost_12920",
      N4 = "localhost_12921";

  private File _zkDir;
  private ServerCnxnFactory _zk;
  private String _zkAddr;
  /**
   * Uses ZNRecordSerializer (set in setUp), so readData returns ZNRecords.
   */
  private ZkClient _client;
  private HelixDataAccessor _accessor;

  /**
   * Lets an anonymous class pass a tool's main, which may throw checked exceptions, to out.
   */
  private interface Main
  {
    void run() throws Exception;
  }

  /**
   * Runs main with System.out swapped for a buffer and restores the old stream in finally even
   * when main throws. The buffer is autoflushed, so the returned text is complete.
   */
  private static String out(Main main) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true));
    try
    {
      main.run();
    }
    finally
    {
      System.setOut(old);
    }
    return bytes.toString();
  }

  @BeforeClass
  public void setUp() throws Exception
  {
    _zkDir = Files.createTempDirectory("zk").toFile();
    _zk = ServerCnxnFactory.createFactory(0, 100);
    _zk.startup(new ZooKeeperServer(_zkDir, _zkDir, 2000));
    _zkAddr = "127.0.0.1:" + _zk.getLocalPort();
    ClusterSetup.processCommandLineArgs(new String[] { "-zkSvr", _zkAddr, "-addCluster", CLUSTER });
    // Adds the four instances that N1 to N4 name.
    for (String port : new String[] { "12918", "12919", "12920", "12921" })
    {
      ClusterSetup.processCommandLineArgs(new String[] { "-zkSvr", _zkAddr, "-addNode", CLUSTER, "localhost:" + port });
    }
    _client = new ZkClient(_zkAddr);
    _client.setZkSerializer(new ZNRecordSerializer());
    _accessor = new ZKHelixDataAccessor(CLUSTER, new ZkBaseDataAccessor<ZNRecord>(_client));
  }

  @AfterClass
  public void tearDown()
  {
    _client.close();
    _zk.shutdown();
  }

  /**
   * Deletes the DB1 ideal state and has TopologyGeneratorForMysqlBasedReplication write it again
   * with 4 partitions, 2 per group and base MySQL port 13306.
   */
  private void resetTopology()
  {
    _client.delete("/" + CLUSTER + "/IDEALSTATES/DB1");
    TopologyGeneratorForMysqlBasedReplication.main(new String[] { _zkAddr, CLUSTER, "DB1", "4", "2", "13306" });
  }

  /**
   * Builds a view with DB1_0 and DB1_1 mastered by master01 and DB1_2 and DB1_3 by master23. Each
   * master's group partner is the slave. Partition names are DB1_0 to DB1_3 whatever db is.
   * Example: view("DB1", N2, N4) gives DB1_0 master N2 and slave N1, and DB1_2 master N4 and slave
   * N3.
   */
  private ExternalView view(String db, String master01, String master23)
  {
    ExternalView view = new ExternalView(db);
    for (int p = 0; p < 4; p++)
    {
      String master = p < 2 ? master01 : master23;
      String slave = p < 2 ? (master.equals(N1) ? N2 : N1) : (master.equals(N3) ? N4 : N3);
      view.setState("DB1_" + p, master, "MASTER");
      view.setState("DB1_" + p, slave, "SLAVE");
    }
    return view;
  }

  /**
   * TopologyGeneratorForMysqlBasedReplication writes the groups and mysql ports; GetMasterSet reads the masters;
   * UpdateIdealState moves mastership to whole groups only
   */
  @Test
  public void testTopologyMasterSetAndUpdate() throws Exception
  {
    resetTopology();
    // The generated config gives N3 the MySQL port 13307.
    Assert.assertEquals(_client.<ZNRecord> readData("/" + CLUSTER + "/CONFIGS/PARTICIPANT/" + N3)
        .getSimpleField("mysql_port"), "13307");
    GetMasterSet masterSet = new GetMasterSet(CLUSTER, _zkAddr);
    Assert.assertEquals(masterSet.getMasterSet(), new HashSet<String>(Arrays.asList(N1, N3)));

    UpdateIdealState update = new UpdateIdealState(CLUSTER, _zkAddr);
    // With true the master set read back stays N1 and N3, as the next assertion checks; only main
    // applies the change.
    update.updateMasters(new HashSet<String>(Arrays.asList(N2, N4)), true);
    Assert.assertEquals(masterSet.getMasterSet(), new HashSet<String>(Arrays.asList(N1, N3)));
    UpdateIdealState.main(new String[] { _zkAddr, CLUSTER, N2 + "," + N4 });
    Assert.assertEquals(masterSet.getMasterSet(), new HashSet<String>(Arrays.asList(N2, N4)));
    try
    {
      // N1 and N2 share a group, so this set would put two masters in one partition; the catch
      // checks that nothing changed.
      update.updateMasters(new HashSet<String>(Arrays.asList(N1, N2, N3)), false);
      Assert.fail("two masters in one partition must be refused");
    }
    catch (Exception e)
    {
      Assert.assertEquals(masterSet.getMasterSet(), new HashSet<String>(Arrays.asList(N2, N4)));
    }
  }

  /**
   * FixIdealState (zk) takes the masters from the newest master HWM entries, HwmDumper dumps them,
   * HighWaterMarkVerifier checks them against the view
   */
  @Test
  public void testFixIdealStateFromHwmsAndVerify() throws Exception
  {
    resetTopology();
    ZkHelixPropertyStore<ZNRecord> store =
        new ZkHelixPropertyStore<ZNRecord>(_zkAddr, new ZNRecordSerializer(), "/" + CLUSTER + "/PROPERTYSTORE");
    DefaultMasterHighwaterMarkStore hwms =
        new DefaultMasterHighwaterMarkStore(new PropertyStoreBasedHighwaterMarkStore(store), "/PARTITION_GEN_INFO_V2");
    // Each partition gets two master entries: the first names N1 or N3 as master at 1:1. The
    // second follows from that node to N2 or N4 at 2:1, so the newest masters are N2 and N4.
    for (int p = 0; p < 4; p++)
    {
      Partition partition = new Partition("DB1", p);
      String first = p < 2 ? N1 : N3, second = p < 2 ? N2 : N4;
      hwms.write(hwms.getProperty(partition),
                 hwms.prepareNewEntry(partition, new EspressoSCN(0, 0), new EspressoSCN(1, 1), null, first, "s1"));
      hwms.write(hwms.getProperty(partition),
                 hwms.prepareNewEntry(partition, new EspressoSCN(1, 9), new EspressoSCN(2, 1), first, second, "s2"));
    }
    // Closes the property store's ZooKeeper session before the tools read the same records.
    store.stop();

    FixIdealState.main(new String[] { _zkAddr, CLUSTER, "zk" });
    Assert.assertEquals(new GetMasterSet(CLUSTER, _zkAddr).getMasterSet(), new HashSet<String>(Arrays.asList(N2, N4)));

    String dump = out(new Main()
    {
      public void run() throws Exception
      {
        HwmDumper.main(new String[] { _zkAddr, CLUSTER, "master" });
      }
    });
    Assert.assertTrue(dump.contains(N4) && dump.contains("DB1="), dump);

    // A view that agrees with the newest HWM entries, so the verifier must pass.
    _accessor.setProperty(_accessor.keyBuilder().externalView("DB1"), view("DB1", N2, N4));
    Assert.assertTrue(new HighWaterMarkVerifier(_zkAddr, CLUSTER).verify());
    // VerifyClusterTool without relays: schema partition count, error states and HWMs all agree (a failure would exit)
    ZkClient raw = new ZkClient(_zkAddr, 30000, 30000, new BytesPushThroughSerializer());
    raw.createPersistent("/schemas_registry/schemata/db/DB1/1", true);
    // numBuckets 4 matches DB1's 4 partitions, which the tool compares.
    raw.writeData("/schemas_registry/schemata/db/DB1/1", ("{\"schemaType\":\"DBSchema\",\"name\":\"DB1\",\"version\":1,"
        + "\"partitionType\":\"HASH\",\"numBuckets\":4}").getBytes("UTF-8"));
    raw.close();
    String verified = out(new Main()
    {
      public void run() throws Exception
      {
        VerifyClusterTool.main(new String[] { "--storageNodeZK", _zkAddr, "--storageNodeCluster", CLUSTER, "--dbName",
            "DB1", "--retryInterval", "1", "--retryTimeout", "1" });
      }
    });
    Assert.assertTrue(verified.contains("Everything is fine!"), verified);
    // N1 masters DB1_0 and DB1_1 here while the HWMs name N2, so verification must fail.
    _accessor.setProperty(_accessor.keyBuilder().externalView("DB1"), view("DB1", N1, N4));
    Assert.assertFalse(new HighWaterMarkVerifier(_zkAddr, CLUSTER).verify());
    // Removed so later tests do not see a DB1 external view.
    _accessor.removeProperty(_accessor.keyBuilder().externalView("DB1"));
  }

  /**
   * RepairHWMEntry writes the highest SCN of the instances' MySQL (3306, 3307) as the master entry and a slave entry
   * under it; HwmDumper dumps both
   */
  @Test
  public void testRepairHwmEntryAndDumpSlaves() throws Exception
  {
    final String cluster = "REPAIR";
    ClusterSetup.processCommandLineArgs(new String[] { "-zkSvr", _zkAddr, "-addCluster", cluster });
    for (String port : new String[] { "12918", "12920" })
    {
      ClusterSetup.processCommandLineArgs(new String[] { "-zkSvr", _zkAddr, "-addNode", cluster, "localhost:" + port });
    }
    // One partition on two replicas with base MySQL port 3306. This needs real MySQL servers on
    // 3306 and 3307 with user espresso.
    TopologyGeneratorForMysqlBasedReplication.main(new String[] { _zkAddr, cluster, "HwmDB", "1", "2", "3306" });
    for (int port : new int[] { 3306, 3307 }) // es_HwmDB_0 at 3:7 on 3306, 4:7 on 3307
    {
      try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:" + port + "/", "espresso", "espresso");
           Statement stmt = conn.createStatement())
      {
        stmt.execute("SELECT SET_BINLOG_GEN_ID('es_HwmDB_0', " + (port - 3303) + "), SET_BINLOG_SEQ_ID('es_HwmDB_0', 7)");
      }
    }
    RepairHWMEntry.main(new String[] { _zkAddr, cluster });

    String masters = out(new Main()
    {
      public void run() throws Exception
      {
        HwmDumper.main(new String[] { _zkAddr, cluster, "master" });
      }
    });
    // The higher SCN 4:7 is on 3307, and the tool must make its instance, localhost_12920, the
    // master.
    Assert.assertTrue(masters.contains("SCN=4:7") && masters.contains("Master=localhost_12920"), masters);
    String slaves = out(new Main()
    {
      public void run() throws Exception
      {
        HwmDumper.main(new String[] { _zkAddr, cluster, "slave" });
      }
    });
    Assert.assertTrue(slaves.contains("MasterStartSCN=4:7") && slaves.contains("Master=localhost_12920"), slaves);
  }

  /**
   * DisasterRestorer restores the newest backup of each partition on every replica's admin port;
   * ProgressRecordUploader uploads its progress file
   */
  @Test
  public void testDisasterRestoreAndUploadProgress() throws Exception
  {
    resetTopology();
    File nfs = Files.createTempDirectory("nfs").toFile();
    for (int p = 0; p < 4; p++)
    {
      File dir = new File(nfs, "DB1/" + p);
      dir.mkdirs();
      // Example for partition 0: the generation 2 file at sequence 1 is newer than generation 1 at
      // sequence 5, so the restorer must pick it even though its sequence is lower.
      new File(dir, "backup_MySQL_DB1_" + p + "_startedutc_1_generation_1_sequence_5.tgz").createNewFile();
      new File(dir, "backup_MySQL_DB1_" + p + "_startedutc_2_generation_2_sequence_" + (p + 1) + ".tgz").createNewFile();
    }
    final AtomicInteger restores = new AtomicInteger();
    // One local server on a free port answers the restore calls for all four localhost instances.
    HttpServer admin = HttpServer.create(new InetSocketAddress(0), 0);
    admin.createContext("/restore", new HttpHandler()
    {
      public void handle(HttpExchange exchange) throws java.io.IOException
      {
        // Only requests naming a generation 2 backup are counted, so picking an older backup
        // leaves the count short.
        if (exchange.getRequestURI().getQuery().contains("generation_2_sequence_"))
          restores.incrementAndGet();
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
      }
    });
    admin.start();
    for (String node : new String[] { N1, N2, N3, N4 })
    {
      // Ephemeral live-instance nodes make all four replicas look live to the restorer without
      // running them.
      _client.createEphemeral("/" + CLUSTER + "/LIVEINSTANCES/" + node, new ZNRecord(node));
    }
    String progress = new File(nfs, "progress.json").getPath();
    try
    {
      DisasterRestorer.main(new String[] { "--nfsPath", nfs.getPath(), "--clusterName", CLUSTER, "--zkAddress", _zkAddr,
          "--dbName", "DB1", "--numPartitions", "4", "--adminPort", String.valueOf(admin.getAddress().getPort()),
          "--progressRecordFile", progress });
    }
    finally
    {
      admin.stop(0);
      for (String node : new String[] { N1, N2, N3, N4 })
      {
        _client.delete("/" + CLUSTER + "/LIVEINSTANCES/" + node);
      }
    }
    // Four partitions with two replicas each give 8 restores of the newest backup.
    Assert.assertEquals(restores.get(), 8);

    ProgressRecordUploader.main(new String[] { "--zkAddress", _zkAddr, "--progressRecordName", "DR_PROGRESS",
        "--clusterName", CLUSTER, "--replicationProgressFile", progress });
    ZNRecord record = _client.readData("/" + CLUSTER + "/PROPERTYSTORE/DR_PROGRESS");
    // DB1_3's newest backup was generation 2 at sequence 3 + 1 = 4, so its progress is
    // EspressoSCN(2, 4) as one number.
    Assert.assertEquals(record.getMapField("DB1_3").get("PROGRESS"), String.valueOf(new EspressoSCN(2, 4).getSCN()));
  }

  /** BackupCopier posts a backup URI, copies it into a new cluster and reads it there */
  @Test
  public void testBackupCopier() throws Exception
  {
    // Records one MySQL backup for DB1 partition 1 in ESPRESSO_STORAGE at SCN 3:7 on hostA.
    BackupCopier.main(new String[] { "postUri", "--destCluster", CLUSTER, "--destZk", _zkAddr, "--destDb", "DB1",
        "--partitionId", "1", "--backupType", "MySQL", "--backupFilePath", "/nfs/DB1/1/b.tgz", "--backupScn",
        String.valueOf(new EspressoSCN(3, 7).getSCN()), "--backupHostName", "hostA" });
    // Creates cluster DR in the same ZooKeeper and copies DB1's backup URIs into DB9 for
    // partitions 0 and 1, so partition 1's record must arrive.
    BackupCopier.main(new String[] { "copyUri", "--operation", "copyUri", "--srcCluster", CLUSTER, "--srcZk", _zkAddr,
        "--destCluster", "DR", "--destZk", _zkAddr, "--createDestCluster", "--srcDb", "DB1", "--destDb", "DB9",
        "--numPartitions", "2" });
    String uris = out(new Main()
    {
      public void run() throws Exception
      {
        BackupCopier.main(new String[] { "getUri", "--destCluster", "DR", "--destZk", _zkAddr, "--destDb", "DB9",
            "--partitionId", "1", "--backupType", "MySQL" });
      }
    });
    // The SCN is printed as generation:sequence.
    Assert.assertTrue(uris.contains("host: hostA scn: 3:7 path: /nfs/DB1/1/b.tgz"), uris);
  }

  /**
   * ResetClusterTool refuses while a node is live, then clears the HWM records in ZooKeeper and fails at the MySQL
   * reset (no MySQL port configured here)
   */
  @Test
  public void testResetClusterClearsHwms() throws Exception
  {
    String cluster = "RESET";
    ClusterSetup.processCommandLineArgs(new String[] { "-zkSvr", _zkAddr, "-addCluster", cluster });
    ClusterSetup.processCommandLineArgs(new String[] { "-zkSvr", _zkAddr, "-addNode", cluster, "localhost:1" });
    String hwm = "/" + cluster + "/PROPERTYSTORE/PARTITION_GEN_INFO_V2/DB1/DB1_0";
    // Creates the HWM entry and all its parent nodes.
    _client.createPersistent(hwm, true);
    // Shared by both runs, so only the live-instance node differs between them.
    String[] args = { "--storageNodeZK", _zkAddr, "--storageNodeCluster", cluster, "--relayCluster", "null",
        "--dropDbOperation", "NONE" };

    _client.createEphemeral("/" + cluster + "/LIVEINSTANCES/localhost_1", new ZNRecord("localhost_1"));
    try
    {
      ResetClusterTool.main(args);
      Assert.fail("a live node must stop the reset");
    }
    catch (Exception e)
    {
      // The refusal must come before anything is deleted.
      Assert.assertTrue(_client.exists(hwm));
    }
    _client.delete("/" + cluster + "/LIVEINSTANCES/localhost_1");
    try
    {
      ResetClusterTool.main(args);
      Assert.fail("an instance whose MySQL cannot be reset must fail the reset");
    }
    catch (Exception e)
    {
      // The whole PARTITION_GEN_INFO_V2 tree must be gone, not just the DB1_0 entry, even though
      // the run then fails.
      Assert.assertFalse(_client.exists("/" + cluster + "/PROPERTYSTORE/PARTITION_GEN_INFO_V2"));
    }
  }

  /** ZKTransitionTimeMaps counts the masters of the ucpx external views written in the ZooKeeper transaction log */
  @Test
  public void testTransitionTimeMapsFromZkLog() throws Exception
  {
    // Taken before the first write, and the window passed to the tool is widened by a second on
    // each side so both transactions fall inside it.
    long start = System.currentTimeMillis();
    ExternalView view = view("ucpx", N1, N3);
    // First transaction: four partitions, each with one master.
    _accessor.setProperty(_accessor.keyBuilder().externalView("ucpx"), view);
    Thread.sleep(2); // the tool keys its counts by the transaction's millisecond
    _client.createPersistent("/" + CLUSTER + "/EXTERNALVIEW/empty"); // a view with no data is passed over
    _client.delete("/" + CLUSTER + "/EXTERNALVIEW/empty");
    // Second transaction: DB1_0 loses its master, leaving 3.
    view.setState("DB1_0", N1, "OFFLINE");
    _accessor.setProperty(_accessor.keyBuilder().externalView("ucpx"), view);
    File csv = new File(_zkDir, "masters.csv");
    // version-2 is the directory where ZooKeeper keeps its transaction logs under the data
    // directory given in setUp.
    ZKTransitionTimeMaps.main(new String[] { new File(_zkDir, "version-2").getPath(), csv.getPath(), CLUSTER,
        String.valueOf(start - 1000), String.valueOf(System.currentTimeMillis() + 1000) });
    List<String> lines = Files.readAllLines(csv.toPath());
    // Removed before the assertions so a failing assertion does not leave the view behind.
    _accessor.removeProperty(_accessor.keyBuilder().externalView("ucpx"));
    Assert.assertEquals(lines.size(), 2, lines.toString());
    // One line per view write, with 4 masters and then 3.
    Assert.assertTrue(lines.get(0).endsWith(",4") && lines.get(1).endsWith(",3"), lines.toString());
  }
}
