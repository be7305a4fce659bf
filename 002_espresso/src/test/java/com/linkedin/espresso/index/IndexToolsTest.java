/*
 * Runs the offline index tools against partition 0 of a test database. setUp writes a file-based
 * schema tree and creates the database and its tables through MySqlStorageEngine. It inserts Avro
 * rows over JDBC, then runs BulkIndexer once to build the indexes. Each test runs a tool's main
 * with standard output captured and compares the printed text. The two tests read separate
 * indexes.
 */
package com.linkedin.espresso.index;

import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.FileBasedSchemaRegistry;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.storagenode.LocalStorageNode;
import com.linkedin.espresso.store.MySqlStorageEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The offline index tools on one partition of a database in MariaDB (localhost:3306, espresso/espresso):
 * BulkIndexer builds the file-system index of a partition-granularity table and the MySQL index of a
 * partition-key-granularity table; the other tools read them back.
 */
public class IndexToolsTest
{
  private static final String DB = "IdxToolDB";
  /**
   * _root is the root of the schema files that the registry and BulkIndexer read. _fsIndex is the
   * directory where the file-system index is written.
   */
  private File _root;
  private String _fsIndex;

  /**
   * Runnable cannot throw checked exceptions, so the tools' main methods are wrapped in this
   * interface instead.
   */
  private interface Main
  {
    void run() throws Exception;
  }

  /** what the tool prints on stdout */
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

  private void write(String path, String json) throws Exception
  {
    // Each schema is stored as version 1 under schemata/<path>/1.json.
    File f = new File(_root, "schemata/" + path + "/1.json");
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), json.getBytes("UTF-8"));
  }

  @BeforeClass
  public void setUp() throws Exception
  {
    _root = Files.createTempDirectory("schemas").toFile();
    _fsIndex = Files.createTempDirectory("lucene").toString();
    write("db/" + DB, "{\"schemaType\":\"DBSchema\",\"name\":\"" + DB + "\",\"version\":1,\"partitionType\":\"HASH\",\"numBuckets\":1}");
    // Profile has a single key part and no index granularity, so it gets the file-system index.
    write("table/" + DB + "/Profile", "{\"schemaType\":\"TableSchema\",\"name\":\"Profile\",\"version\":1,"
        + "\"recordType\":\"/schemata/document/" + DB + "/Profile\",\"resourceKeyParts\":[{\"name\":\"id\",\"type\":\"STRING\",\"maxsize\":20}]}");
    // Message has the key parts box and msg, and the PartitionKey granularity, so it gets one
    // MySQL-held index per box.
    write("table/" + DB + "/Message", "{\"schemaType\":\"TableSchema\",\"name\":\"Message\",\"version\":1,"
        + "\"recordType\":\"/schemata/document/" + DB + "/Message\",\"resourceKeyParts\":[{\"name\":\"box\",\"type\":\"STRING\",\"maxsize\":20},"
        + "{\"name\":\"msg\",\"type\":\"INT\"}],\"index\":{\"granularity\":\"PartitionKey\"}}");
    for (String table : new String[] { "Profile", "Message" })
    {
      // In both document schemas, text is a full-text field and city is an attribute field.
      write("document/" + DB + "/" + table, "{\"schemaType\":\"DocumentSchema\",\"type\":\"record\",\"name\":\"" + table
          + "\",\"version\":1,\"fields\":[{\"name\":\"text\",\"type\":\"string\",\"indexType\":\"text\"},"
          + "{\"name\":\"city\",\"type\":\"string\",\"indexType\":\"attribute\"}]}");
    }

    FileBasedSchemaRegistry registry = new FileBasedSchemaRegistry(new FileBasedSchemaRegistry.StaticConfig(_root, 1000, null));
    MySqlStorageEngine engine = new MySqlStorageEngine(new MySqlStorageEngine.Config().build());
    DBSchema dbSchema = registry.getDBSchema(DB);
    // Dropping the database first makes a rerun start from empty tables.
    engine.dropDatabase(dbSchema);
    engine.createDatabase(dbSchema);
    engine.createTable(dbSchema, registry.getTableSchema(DB, "Profile"), true);
    engine.createTable(dbSchema, registry.getTableSchema(DB, "Message"), true);
    engine.shutDown();

    // The database for partition 0 is es_IdxToolDB_0. Rows are inserted directly over JDBC,
    // bypassing the storage engine.
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/es_" + DB + "_0", "espresso", "espresso"))
    {
      insert(registry, conn, "Profile", "1", null, "Alice Smith", "Paris");
      insert(registry, conn, "Profile", "2", null, "Bob Jones", "London");
      insert(registry, conn, "Message", "bob", "1", "hello world", "Paris");
      insert(registry, conn, "Message", "bob", "2", "lunch today", "Rome");
      insert(registry, conn, "Message", "amy", "1", "hello amy", "Paris");
    }

    // The arguments are file mode, the schema root, the index output directory, the database, and
    // partition 0.
    BulkIndexer.main(new String[] { "-m", "file", "-r", _root.getPath(), "-o", _fsIndex, DB, "0" });
  }

  @AfterClass(alwaysRun = true)
  public void tearDown() throws Exception
  {
    LocalStorageNode.dropDatabases(DB);
  }

  private static void insert(FileBasedSchemaRegistry registry, Connection conn, String table, String key1, String key2,
                             String text, String city) throws Exception
  {
    byte[] json = ("{\"text\":\"" + text + "\",\"city\":\"" + city + "\"}").getBytes("UTF-8");
    // The JSON is converted to Avro binary, using the latest document schema as both the writer
    // and the reader schema.
    byte[] avro = BlobInspector.convert(ContentType.APPLICATION_JSON, ContentType.AVRO_BINARY, json,
                                        registry.getLatestDocumentSchema(DB, table), registry.getLatestDocumentSchema(DB, table));
    PreparedStatement stmt = conn.prepareStatement("INSERT INTO " + table + " VALUES (?, " + (key2 == null ? "" : "?, ")
                                                   + "1, '1', NULL, NULL, NULL, ?, 1)");
    // The parameter index advances past each key part. The blob is parameter 2 for Profile and
    // parameter 3 for Message.
    int i = 1;
    stmt.setString(i++, key1);
    if (key2 != null)
    {
      stmt.setString(i++, key2);
    }
    stmt.setBytes(i, avro);
    stmt.executeUpdate();
  }

  /** the file-system index holds the partition's documents and the SCN that follows the partition's watermark */
  @Test
  public void testFileSystemIndex() throws Exception
  {
    int seq;
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "espresso", "espresso");
         ResultSet rs = conn.createStatement().executeQuery("SELECT GET_BINLOG_GEN_ID('es_" + DB + "_0'), GET_BINLOG_SEQ_ID('es_" + DB + "_0')"))
    {
      rs.next();
      // The index's generation must equal the binlog generation id of the partition's database.
      Assert.assertEquals(out(() -> FileSystemIndexSCNGetter.main(new String[] { _fsIndex, DB, "0", "Profile", "gen" })),
                          rs.getString(1));
      seq = rs.getInt(2);
    }
    // The index stores one past the watermark's sequence: if the binlog sequence is 17, the tool
    // prints 18.
    Assert.assertEquals(out(() -> FileSystemIndexSCNGetter.main(new String[] { _fsIndex, DB, "0", "Profile", "seq" })),
                        String.valueOf(seq + 1));
    Assert.assertEquals(out(() -> IndexDocCountGetter.main(new String[] { "fs", _fsIndex, DB, "0", "Profile" })), "DocCount 2");
    // Each entry is key:field:term, or a bare key to test existence. Doc 1 is in Paris. Doc 2 is
    // in London, not Paris. Doc 2's text holds "Bob Jones", and the lower-case term bob matches
    // it. Doc 3 does not exist.
    Assert.assertEquals(out(() -> IndexDocVerifier.main(new String[] { "fs", _fsIndex, DB, "0", "Profile",
        "1:city:Paris,2:city:Paris,2:text:bob,3" })), "1:true,2:false,2:true,3:false");
  }

  /** the partition-key index lives in MySQL, one Lucene index per partition key, and moves to and from files */
  @Test
  public void testMysqlIndexAndConverter() throws Exception
  {
    // The count is 3: two messages under bob and one under amy. The tools accept the port with or
    // without the host.
    Assert.assertEquals(out(() -> IndexDocCountGetter.main(new String[] { "mysql", "localhost:3306", DB, "0", "Message" })),
                        "DocCount 3");
    // bob/2 is in Rome, not Paris, and amy/2 was never inserted.
    Assert.assertEquals(out(() -> IndexDocVerifier.main(new String[] { "mysql", "3306", DB, "0", "Message",
        "bob/1:city:Paris,bob/2:city:Paris,amy/1:text:amy,amy/2" })), "bob/1:true,bob/2:false,amy/1:true,amy/2:false");

    // copy bob's index out to files and back in under the partition key carl
    String dir = new File(_fsIndex, "bob").getPath();
    // m2f copies the MySQL index for partition key bob into Lucene files in dir, including
    // segments.gen.
    MysqlFSIndexConverter.main(new String[] { "m2f", dir, "localhost:3306", DB, "0", "Message", "bob" });
    Assert.assertTrue(new File(dir, "segments.gen").exists());
    // f2m loads those files back under partition key carl, so carl/2 holds bob's lunch message.
    MysqlFSIndexConverter.main(new String[] { "f2m", dir, "localhost:3306", DB, "0", "Message", "carl" });
    Assert.assertEquals(out(() -> IndexDocVerifier.main(new String[] { "mysql", "3306", DB, "0", "Message", "carl/2:text:lunch" })),
                        "carl/2:true");
    // The count is now 5: the original 3 plus bob's 2 copied to carl.
    Assert.assertEquals(out(() -> IndexDocCountGetter.main(new String[] { "mysql", "3306", DB, "0", "Message" })), "DocCount 5");
  }
}
