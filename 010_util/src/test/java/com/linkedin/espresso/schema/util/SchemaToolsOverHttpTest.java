/*
 * Starts a LocalStorageNode on a free port and writes a db, a table and a document schema for
 * ClientDB into a temp source directory. Three tests then run in a fixed order set by
 * dependsOnMethods. SchemaTool syncs the schemas to the node and back, the database builder
 * creates and then drops the database, and SchemaLoaderUtil updates and then deletes the schemas.
 * All of them share the one node, so each test starts from the state the previous one left.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.storagenode.LocalStorageNode;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** The schema tools against a storage node over HTTP (the old client's HttpSchemaStore) */
public class SchemaToolsOverHttpTest
{
  /**
   * One node is shared by all tests in the class, and it is stopped only in stop.
   */
  private LocalStorageNode _node;
  private File _src;
  private String _addr;

  @BeforeClass
  public void start() throws Exception
  {
    // Port 0 lets the node choose a free port, read back through getPort.
    _node = new LocalStorageNode(0);
    _addr = "localhost:" + _node.getPort();
    _src = Files.createTempDirectory("schemas").toFile();
    write("db/ClientDB/1", "{\"schemaType\":\"DBSchema\",\"name\":\"ClientDB\",\"version\":1,\"partitionType\":\"HASH\","
        + "\"numBuckets\":2}");
    write("table/ClientDB/Person/1", "{\"schemaType\":\"TableSchema\",\"name\":\"Person\",\"version\":1,"
        + "\"recordType\":\"/schemata/document/ClientDB/Person\",\"resourceKeyParts\":[{\"name\":\"id\",\"type\":\"INT\"}]}");
    write("document/ClientDB/Person/1", "{\"schemaType\":\"DocumentSchema\",\"type\":\"record\",\"name\":\"Person\","
        + "\"version\":1,\"fields\":[{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]}");
  }

  private void write(String path, String json) throws Exception
  {
    FileUtils.writeStringToFile(new File(_src, "schemata/" + path + ".json"), json, "UTF-8");
  }

  /**
   * alwaysRun stops the node and removes the sources even when a test fails.
   */
  @AfterClass(alwaysRun = true)
  public void stop() throws Exception
  {
    _node.stop("ClientDB");
    FileUtils.deleteQuietly(_src);
  }

  @Test
  public void schemaToolSyncsToTheNodeAndBack() throws Exception
  {
    // The source is given as a file URI and the destination as an HTTP address, so the files land
    // in the node's registry directory.
    SchemaTool.main(new String[] { "--src", _src.toURI().toString(), "--dst", "http://" + _addr, "--sync",
        "--db-name", "ClientDB" });
    Assert.assertTrue(new File(_node.getRegistry(), "schemata/table/ClientDB/Person/1.json").exists());

    // The reverse sync fetches the schemas from the node into a fresh directory.
    File back = Files.createTempDirectory("back").toFile();
    SchemaTool.main(new String[] { "--src", "http://" + _addr, "--dst", back.toURI().toString(), "--sync",
        "--db-name", "ClientDB" });
    Assert.assertTrue(FileUtils.readFileToString(new File(back, "schemata/document/ClientDB/Person/1.json"), "UTF-8")
        .contains("\"name\":\"Person\""));
    FileUtils.deleteQuietly(back);
  }

  /** CREATE deletes the schemas, uploads them (documents before the tables that name them) and waits for the masters */
  @Test(dependsOnMethods = "schemaToolSyncsToTheNodeAndBack")
  public void databaseBuilderRecreatesAndDrops() throws Exception
  {
    String[] args = { "--operation", "CREATE", "--schema-src-root", _src.getPath(), "--upload-db", "ClientDB",
        "--upload-db-alias", "ClientDB", "--espresso-address", _addr };
    EspressoTestDatabaseBuilder.main(args);
    // Partition state is served on the port after the data port. Both partitions, 0 and 1 (two
    // buckets), must be MASTER after CREATE.
    Assert.assertEquals(_node.get(_node.getPort() + 1, "/partitionstate?database=ClientDB"), "{\"MASTER\":[0,1]}");
    // A document write to the recreated table must be answered with 201.
    Assert.assertEquals(_node.call("PUT", _node.getPort(), "/ClientDB/Person/7", "{\"id\":7,\"name\":\"Bo\"}"), 201);

    // The operation value is replaced in place, and all other arguments stay the same.
    args[1] = "DROP";
    EspressoTestDatabaseBuilder.main(args);
    // After DROP, both partitions report OFFLINE.
    Assert.assertEquals(_node.get(_node.getPort() + 1, "/partitionstate?database=ClientDB"), "{\"OFFLINE\":[0,1]}");
  }

  @Test(dependsOnMethods = "databaseBuilderRecreatesAndDrops")
  public void schemaLoaderUtilUpdatesAndDeletes() throws Exception
  {
    String[] args = { "--sync-method", "UPDATE", "--schema-src-root", _src.getPath(), "--upload-db-regex", "ClientDB",
        "--espresso-address", _addr };
    SchemaLoaderUtil.main(args);
    // After UPDATE the node serves the table schema with status 200.
    Assert.assertEquals(_node.call("GET", _node.getPort(), "/schemata/table/ClientDB/Person/1", null), 200);

    // The sync method is replaced in place with DELETE.
    args[1] = "DELETE";
    SchemaLoaderUtil.main(args);
    // DELETE removes the table schema file from the node's registry.
    Assert.assertFalse(new File(_node.getRegistry(), "schemata/table/ClientDB/Person/1.json").exists());
  }
}
