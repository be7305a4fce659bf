package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.config.ConfigLoader;
import com.linkedin.espresso.container.impl.EspressoServerContainer;
import com.linkedin.espresso.storagenode.config.ConfigHelper;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.messaging.AsyncCallback;
import com.linkedin.helix.model.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.management.ObjectName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The node's operations jobs: backups and restores of its Lucene indexes and MySQL partitions over the admin port
 * (backupRestore=true, local backup directories; the backup URIs live in ZooKeeper, started in-process), the Helix
 * messages it handles and its checksum generator. The node is built as StorageNode.main builds it, with fault injection
 * on (a flag main leaves off), and serves the shipped EspressoDB schemas under the name OpsDB.
 */
public class StorageNodeOpsTest
{
  private File _dir;
  private int _port;
  private ServerCnxnFactory _zk;
  private StorageNode _node;

  @BeforeClass
  public void startNode() throws Exception
  {
    _dir = Files.createTempDirectory("nodeops").toFile();
    File reg = new File(getClass().getResource("/schemas_registry").toURI());
    FileUtils.copyDirectory(reg, new File(_dir, "reg"));
    // The "X" in each path becomes EspressoDB for the source and OpsDB for the copy, and the
    // schema text is renamed the same way.
    for (String path : new String[] { "db/X/1.json", "table/X/IdNamePair/1.json", "document/X/IdNamePair/1.json" })
    {
      String schema = FileUtils.readFileToString(new File(reg, "schemata/" + path.replace("X", "EspressoDB")), "UTF-8");
      FileUtils.writeStringToFile(new File(_dir, "reg/schemata/" + path.replace("X", "OpsDB")),
                                  schema.replace("EspressoDB", "OpsDB"), "UTF-8");
    }
    // ZooKeeper runs in-process on a free port (0), with up to 100 connections, _dir for both
    // snapshots and logs, and a 2000 ms tick.
    _zk = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
    _zk.startup(new ZooKeeperServer(_dir, _dir, 2000));
    // The data, admin and TCP ports are _port, _port + 1 and _port + 2, matching the properties
    // below.
    _port = LocalStorageNode.freePorts();
    String props = "espresso.storageNode.schemaRegistry.rootSchemaNamespace=" + _dir + "/reg"
        + ";espresso.storageNode.clusterManagerAdmin.schemaRoot=" + _dir + "/helix"
        + ";espresso.storageNode.clusterManagerAdmin.zkAddress=127.0.0.1:" + _zk.getLocalPort()
        + ";espresso.storageNode.localIndexedStore.searchIndex.searchIndexFileSystemPartition.indexRootPath="
        + _dir + "/lucene-indexes"
        + ";espresso.storageNode.container.httpPort=" + _port
        + ";espresso.storageNode.container.mgmtHttpPort=" + (_port + 1)
        + ";espresso.storageNode.container.tcpPort=" + (_port + 2)
        + ";espresso.storageNode.backupRestore=true;espresso.storageNode.enableDataConsistencyCheck=true"
        + ";espresso.storageNode.backupTask.backupPath=" + _dir + "/backup"
        + ";espresso.storageNode.backupIndexTask.backupPath=" + _dir + "/backup"
        + ";espresso.storageNode.partitionRestorer.restorePath=" + _dir + "/restore";
    // Parses the properties exactly as StorageNode.main would parse "-c".
    Properties startupProps = EspressoServerContainer.processCommandLineArgs(new String[] { "-c", props });
    StorageNode.StaticConfig config =
        new ConfigLoader<StorageNode.StaticConfig>("espresso.storageNode.", ConfigHelper.getDevStorageNodeConfig())
            .loadConfig(startupProps);
    // Fault injection must be on before the node is built, or the FaultInjection message in the
    // last test would not shut it down.
    config.setFaultInjectionEnabled(true);
    _node = new StorageNode(ConfigHelper.getDevStorageNodeContext("espresso.storageNode.", startupProps), config);
    _node.start();
    String dbSchema = FileUtils.readFileToString(new File(_dir, "reg/schemata/db/OpsDB/1.json"), "UTF-8");
    // PUTting the database schema makes the node master both partitions, which the next line waits
    // for.
    Assert.assertEquals(call("PUT", _port, "/schemata/db/OpsDB/1", dbSchema), 200);
    waitFor("/partitionstate?database=OpsDB&state=MASTER", "[0,1]");
    // 201 because the document is new. testMySqlBackupAndRestore later expects 200 for an update
    // of an existing one.
    Assert.assertEquals(call("PUT", _port, "/OpsDB/IdNamePair/4", "{\"id\":4,\"name\":\"Ada Lovelace\"}"), 201);
  }

  @AfterClass(alwaysRun = true)
  public void stopNode() throws Exception
  {
    // _node is null when testFaultInjectionShutsDown has already shut the node down.
    if (_node != null)
    {
      _node.shutdown();
      _node.waitForShutdown(30000);
    }
    _zk.shutdown();
    FileUtils.deleteQuietly(_dir);
    LocalStorageNode.dropDatabases("OpsDB");
  }

  /**
   * SchemaOperation, the checksum generator, the scheduler start/stop and the bulk load messages each answer with
   * success and leave their result
   */
  @Test
  public void testMessagesReachHandlers() throws Exception
  {
    // The trailing arguments are name/value pairs of the message's simple fields.
    Assert.assertEquals(send("SchemaOperation", null, "keyParts", "[\"OpsDB\",\"IdNamePair\"]", "schemaType", "table",
                             "operationType", "CREATE").get("SUCCESS"), "true");
    Assert.assertEquals(send("startStopScheduler", "stopScheduler", "schedulerName", "Backup").get("SUCCESS"), "true");

    // a checksum run of a partition writes one row per batch into its checksum_esp table
    Assert.assertEquals(send("MySqlChecksumGenerator", "scheduleNow", "PARTITION_NAME", "OpsDB_0",
                             "tableName", "IdNamePair").get("SUCCESS"), "true");
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/es_OpsDB_0", "espresso", "espresso");
         Statement stmt = conn.createStatement())
    {
      int rows = 0;
      // Polls for up to 40 × 250 ms (10 s) for the first checksum row.
      for (int i = 0; i < 40 && rows == 0; i++)
      {
        Thread.sleep(250);
        ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM checksum_esp WHERE tableName = 'IdNamePair'");
        rs.next();
        rows = rs.getInt(1);
      }
      Assert.assertTrue(rows > 0);
    }

    // a bulk load takes its manifest and table file from a file system (here the local one) into MySQL
    File bulk = new File(_dir, "bulk");
    // The single tab-separated row holds id 8 and etag 12345, which the query below checks.
    FileUtils.writeStringToFile(new File(bulk, "t.tsv"), "8\t1000\t12345\t100A42756C6B2038\t1\n", "UTF-8");
    FileUtils.writeStringToFile(new File(bulk, "manifest"), "tables=IdNamePair\nIdNamePair.primary.type=mysql\n"
        + "IdNamePair.primary.mysql=" + bulk + "/t.tsv\n", "UTF-8");
    // Execute permission is granted to every user, not only the owner, so a server running as
    // another user can enter the directories.
    _dir.setExecutable(true, false); // the MySQL server reads the staged file
    bulk.setExecutable(true, false);
    Assert.assertEquals(send("BulkLoad", null, "PARTITION_NAME", "OpsDB_0", "filePath", bulk + "/manifest",
                             "stageDirPath", bulk.getPath(), "fsDefaultName", "file:///", "keyTabLocation", "",
                             "proxyUser", "espresso").get("SUCCESS"), "true");
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/es_OpsDB_0", "espresso", "espresso");
         Statement stmt = conn.createStatement())
    {
      ResultSet rs = stmt.executeQuery("SELECT etag FROM IdNamePair WHERE id = 8");
      Assert.assertTrue(rs.next());
      Assert.assertEquals(rs.getLong(1), 12345L);
    }
    // The checksum run registers this MBean on the platform server.
    Assert.assertTrue(ManagementFactory.getPlatformMBeanServer()
        .isRegistered(new ObjectName("EspressoStorageNode_Checksum_Stats:type=ChecksumStatsAggregator")));
  }

  /** a table schema put as a file into the registry directory is picked up by the refresh thread: its table appears */
  @Test
  public void testSchemaFileRefreshCreatesTable() throws Exception
  {
    // Both the table schema and the document schema of Extra are written as files.
    for (String type : new String[] { "table", "document" })
    {
      String schema = FileUtils.readFileToString(new File(_dir, "reg/schemata/" + type + "/OpsDB/IdNamePair/1.json"),
                                                 "UTF-8");
      FileUtils.writeStringToFile(new File(_dir, "reg/schemata/" + type + "/OpsDB/Extra/1.json"),
                                  schema.replace("IdNamePair", "Extra"), "UTF-8");
    }
    // The table is checked in partition 1's MySQL database, es_OpsDB_1.
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/es_OpsDB_1", "espresso", "espresso");
         Statement stmt = conn.createStatement())
    {
      boolean found = false;
      for (int i = 0; i < 40 && !found; i++)
      {
        Thread.sleep(250);
        found = stmt.executeQuery("SHOW TABLES LIKE 'Extra'").next();
      }
      Assert.assertTrue(found);
    }
  }

  /**
   * an index backup is published as a backup URI, served as a tar of its directory, and restored once the node no
   * longer serves the partition; a streamed backup PUT lands where the index backups are kept
   */
  @Test(dependsOnMethods = { "testMessagesReachHandlers", "testSchemaFileRefreshCreatesTable" })
  public void testIndexBackupServeAndRestore() throws Exception
  {
    Assert.assertEquals(call("GET", _port + 1, "/backupIndexNow?database=OpsDB&partition=0", null), 200);
    String path = waitFor("/backupUri/Indexes/OpsDB_0", "backupFilePath");
    // 18 is the length of "backupFilePath":" in quotes. The path runs from there to the next
    // quote.
    path = path.substring(path.indexOf("\"backupFilePath\":\"") + 18);
    File backup = new File(path.substring(0, path.indexOf('"')));
    Assert.assertTrue(backup.isFile());
    // the finished task is cleared by the scheduler, which frees the partition for a restore
    for (int i = 0; i < 60 && !(call("GET", _port + 1, "/schedulerState/BackupIndex/getCurrentTask", null) == 200
        && _last.equals("null")); i++)
    {
      Thread.sleep(500);
    }
    // The glob selects the index backup directories. The served listing names each entry as "./" +
    // file name.
    Assert.assertEquals(call("GET", _port + 1, "/sendFile2?dirPath=" + backup.getParent() + "/backup_Indexes*", null), 200);
    Assert.assertTrue(_last.contains("./" + backup.getName()));

    HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + (_port + 1)
        + "/BackupStreaming/Indexes/OpsDB/1/7/1000").openConnection();
    conn.setRequestMethod("PUT");
    conn.setDoOutput(true);
    // 4-byte chunks send the 15-byte body as four chunks, so the server must reassemble a streamed
    // upload.
    conn.setChunkedStreamingMode(4);
    try (OutputStream out = conn.getOutputStream())
    {
      out.write("streamed backup".getBytes(StandardCharsets.UTF_8));
    }
    Assert.assertEquals(conn.getResponseCode(), 200);
    // Content-Location names the file the upload was written to.
    Assert.assertEquals(FileUtils.readFileToString(new File(conn.getHeaderField("Content-Location")), "UTF-8"),
                        "streamed backup");

    // a served partition is not restored; once dropped, its index comes back from the backup
    Assert.assertEquals(call("GET", _port + 1, "/restoreIndex?database=OpsDB&partition=0", null), 500);
    // Dropping the database leaves no partition states, "{}", and removes the partition's index
    // directory.
    Assert.assertEquals(call("GET", _port + 1, "/dropDatabase?database=OpsDB", null), 200);
    waitFor("/partitionstate?database=OpsDB", "{}");
    File index = new File(_dir, "lucene-indexes/OpsDB/0/IdNamePair");
    Assert.assertFalse(index.exists());
    Assert.assertEquals(call("GET", _port + 1, "/restoreIndex?database=OpsDB&partition=0", null), 200);
    Assert.assertTrue(index.isDirectory());
  }

  /**
   * a MySQL backup of a partition (through /usr/bin/xtrabackup-wrapper, which stubs/mariadb/setup.sh installs) is
   * published as a backup URI; restored once the node no longer serves the partition, it brings back the partition's
   * documents and SCN as they were at the backup
   */
  @Test(dependsOnMethods = "testIndexBackupServeAndRestore")
  public void testMySqlBackupAndRestore() throws Exception
  {
    String dbSchema = FileUtils.readFileToString(new File(_dir, "reg/schemata/db/OpsDB/1.json"), "UTF-8");
    Assert.assertEquals(call("PUT", _port, "/schemata/db/OpsDB/1", dbSchema), 200);
    waitFor("/partitionstate?database=OpsDB&state=MASTER", "[0,1]");
    Assert.assertEquals(call("PUT", _port, "/OpsDB/IdNamePair/1", "{\"id\":1,\"name\":\"Ada Lovelace\"}"), 201);
    // the Backup scheduler (stopped above) clears the finished backup, which frees the partition for a restore
    Assert.assertEquals(send("startStopScheduler", "startScheduler", "schedulerName", "Backup").get("SUCCESS"), "true");
    Assert.assertEquals(call("GET", _port + 1, "/backupNow?database=OpsDB&partition=0", null), 200);
    String uri = waitFor("/backupUri/MySQL/OpsDB_0", "backupFilePath");
    // Extracts the scn number from the JSON. Without a match, replaceAll returns the whole text
    // and parseLong throws.
    long scn = Long.parseLong(uri.replaceAll(".*\"scn\":(\\d+).*", "$1"));
    for (int i = 0; i < 60 && !(call("GET", _port + 1, "/schedulerState/Backup/getCurrentTask", null) == 200
        && _last.equals("null")); i++)
    {
      Thread.sleep(500);
    }
    // 200 rather than 201 because id 1 already exists. This update and the next insert come after
    // the backup.
    Assert.assertEquals(call("PUT", _port, "/OpsDB/IdNamePair/1", "{\"id\":1,\"name\":\"Ada King\"}"), 200);
    Assert.assertEquals(call("PUT", _port, "/OpsDB/IdNamePair/3", "{\"id\":3,\"name\":\"Charles Babbage\"}"), 201);

    // A restore is refused with 500 while the partition is still served.
    Assert.assertEquals(call("GET", _port + 1, "/restore?database=OpsDB&partition=0", null), 500);
    Assert.assertEquals(call("GET", _port + 1, "/dropDatabase?database=OpsDB", null), 200);
    waitFor("/partitionstate?database=OpsDB", "{}");
    Assert.assertEquals(call("GET", _port + 1, "/restore?database=OpsDB&partition=0", null), 200);
    // The text "" matches any 200 answer. The restored SCN must be at least the backup's.
    Assert.assertTrue(Long.parseLong(waitFor("/maxscn?database=OpsDB&partition=0", "")) >= scn);
    // The schema is PUT again so the node masters the restored partitions.
    Assert.assertEquals(call("PUT", _port, "/schemata/db/OpsDB/1", dbSchema), 200);
    waitFor("/partitionstate?database=OpsDB&state=MASTER", "[0,1]");
    Assert.assertEquals(call("GET", _port, "/OpsDB/IdNamePair/1", null), 200);
    // The document is as it was at the backup, and the later rename is gone.
    Assert.assertEquals(_last, "{\"id\":1,\"name\":\"Ada Lovelace\"}");
    Assert.assertEquals(call("GET", _port, "/OpsDB/IdNamePair/3", null), 404);
  }

  /** a fault-shutdown message shuts the node down */
  @Test(dependsOnMethods = "testMySqlBackupAndRestore")
  public void testFaultInjectionShutsDown() throws Exception
  {
    Assert.assertEquals(send("FaultInjection", null, "faultType", "fault-shutdown").get("SUCCESS"), "true");
    // Once the node has ended, _node is null so that stopNode skips its own shutdown.
    _node.waitForShutdown(30000);
    _node = null;
  }

  /** sends a message of type (and subtype) with the given simple fields to the node itself; returns its result */
  private Map<String, String> send(String type, String subType, String... fields) throws Exception
  {
    // Every message gets a fresh random id.
    Message message = new Message(type, UUID.randomUUID().toString());
    if (subType != null)
    {
      message.setMsgSubType(subType);
    }
    for (int i = 0; i < fields.length; i += 2)
    {
      message.getRecord().setSimpleField(fields[i], fields[i + 1]);
    }
    // The criteria address this node's own instance as a participant, so it handles its own
    // message.
    Criteria self = new Criteria();
    self.setInstanceName(_node.getClusterManagerAdmin().getInstanceName());
    self.setRecipientInstanceType(InstanceType.PARTICIPANT);
    // The callback does nothing itself; the replies are read from it after sendAndWait returns.
    AsyncCallback callback = new AsyncCallback()
    {
      @Override
      public void onTimeOut()
      {
      }

      @Override
      public void onReplyMessage(Message reply)
      {
      }
    };
    // 1 means exactly one message was sent, to this node. The wait is up to 20 s.
    Assert.assertEquals(_node.getClusterManagerAdmin().getClusterManager().getMessagingService()
                            .sendAndWait(self, message, callback, 20000), 1);
    return callback.getMessageReplied().get(0).getResultMap();
  }

  /** polls an admin GET until its answer contains the text; returns the answer */
  private String waitFor(String path, String text) throws Exception
  {
    // Polls for up to 60 × 500 ms (30 s). Only an answer with status 200 that also contains the
    // text counts.
    for (int i = 0; i < 60 && !(call("GET", _port + 1, path, null) == 200 && _last.contains(text)); i++)
    {
      Thread.sleep(500);
    }
    Assert.assertTrue(_last.contains(text), path + " answered " + _last);
    return _last;
  }

  /**
   * Shared by call and waitFor; the tests read it right after each call.
   */
  private String _last = "";

  /** sends a request (with a JSON body if given), keeps the answer's body in _last and returns its status */
  private int call(String method, int port, String path, String body) throws IOException
  {
    HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    conn.setRequestMethod(method);
    conn.setReadTimeout(30000);
    if (body != null)
    {
      conn.setDoOutput(true);
      conn.setRequestProperty("Content-Type", "application/json");
      try (OutputStream out = conn.getOutputStream())
      {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = conn.getResponseCode();
    InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
    // ISO-8859-1 maps every byte to one char, so any body, such as the tar from sendFile2, decodes
    // without loss.
    _last = in == null ? "" : IOUtils.toString(in, "ISO-8859-1");
    return status;
  }
}
