/*
 * Runs DDLGenerator.main on a schema registry written into a temporary directory, first against
 * the MariaDB on port 3306 and then against the one on 3307 chosen through options. After the
 * first run, a row and an extra table are added. A second run must then leave each partition
 * database holding only an empty Member table with the expected columns. The 3306 databases are
 * dropped in the finally block; the 3307 ones are dropped by the test itself after checking them.
 */
package com.linkedin.espresso.storagenode.util;

import com.linkedin.espresso.storagenode.LocalStorageNode;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.testng.Assert;
import org.testng.annotations.Test;

/** DDLGenerator against MariaDB on localhost:3306 (espresso/espresso) */
public class DDLGeneratorTest
{
  /**
   * Stores a schema as version 1 at schemata/<path>/1.json, creating any missing parent
   * directories.
   */
  private static void write(File root, String path, String json) throws Exception
  {
    File f = new File(root, "schemata/" + path + "/1.json");
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), json.getBytes("UTF-8"));
  }

  /** every partition database of the schema is dropped and made again with the table */
  @Test
  public void testRecreatesPartitionDatabases() throws Exception
  {
    File root = Files.createTempDirectory("schemas").toFile();
    // With two buckets, the generator is expected to make es_DdlDB_0 and es_DdlDB_1, which is
    // checked below.
    write(root, "db/DdlDB", "{\"schemaType\":\"DBSchema\",\"name\":\"DdlDB\",\"version\":1,\"partitionType\":\"HASH\",\"numBuckets\":2}");
    write(root, "table/DdlDB/Member", "{\"schemaType\":\"TableSchema\",\"name\":\"Member\",\"version\":1,"
        + "\"recordType\":\"/schemata/document/DdlDB/Member\",\"resourceKeyParts\":[{\"name\":\"memberId\",\"type\":\"LONG\"}]}");
    String[] args = { "-r", root.getPath(), "-n", "DdlDB", "-t", "Member" };
    DDLGenerator.main(args);

    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "espresso", "espresso"))
    {
      // The row in partition 1 and the extra table in partition 0 reveal whether the second run
      // recreates the databases rather than keeping their contents.
      conn.createStatement().executeUpdate("INSERT INTO es_DdlDB_1.Member VALUES (7, 1, '1', NULL, NULL, NULL, 'x', 1)");
      conn.createStatement().executeUpdate("CREATE TABLE es_DdlDB_0.Other (a INT)");
      DDLGenerator.main(args);

      ResultSet rs = conn.createStatement().executeQuery(
          "SELECT TABLE_SCHEMA, GROUP_CONCAT(COLUMN_NAME ORDER BY ORDINAL_POSITION) FROM information_schema.COLUMNS "
          + "WHERE TABLE_SCHEMA LIKE 'es\\_DdlDB\\_%' GROUP BY TABLE_SCHEMA, TABLE_NAME ORDER BY TABLE_SCHEMA");
      // There is one result row per database and table, ordered by database, so exactly one row
      // for each partition means the Other table is gone.
      for (int p = 0; p < 2; p++)
      {
        Assert.assertTrue(rs.next());
        Assert.assertEquals(rs.getString(1), "es_DdlDB_" + p);
        Assert.assertEquals(rs.getString(2), "memberId,timestamp,etag,flags,rstate,expires,val,schema_version");
      }
      Assert.assertFalse(rs.next());
      rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM es_DdlDB_1.Member");
      rs.next();
      // No rows means the inserted row went with the old database.
      Assert.assertEquals(rs.getInt(1), 0);
    }
    finally
    {
      LocalStorageNode.dropDatabases("DdlDB");
    }

    // the database URI, user and password options pick the server (the second MariaDB of setup.sh)
    DDLGenerator.main(new String[] { "-r", root.getPath(), "-n", "DdlDB", "-t", "Member", "-u", "localhost:3307", "-s",
        "espresso", "-w", "espresso" });
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3307/", "espresso", "espresso"))
    {
      for (int p = 0; p < 2; p++)
      {
        Assert.assertTrue(conn.createStatement().executeQuery("SHOW TABLES IN es_DdlDB_" + p).next());
        conn.createStatement().execute("DROP DATABASE es_DdlDB_" + p);
      }
    }
  }
}
