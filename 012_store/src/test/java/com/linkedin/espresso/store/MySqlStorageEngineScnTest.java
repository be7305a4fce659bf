/*
 * Writes a one-bucket schema tree (database, table and document) to a temporary directory, starts
 * a file-based registry over it, and has the MySQL storage engine create the database and table.
 * It then checks how SCNs are assigned: a new generation puts the watermark at sequence 1, each
 * write takes the watermark's SCN and moves it on by one, and setSCN fixes the SCN of the next
 * write. The database, engine and registry are torn down in finally.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.OperationResult;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.schema.FileBasedSchemaRegistry;
import com.linkedin.espresso.schema.api.DBSchema;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * SCNs of a partition through the MySQL storage engine, on the local MariaDB with the binlog id functions of
 * stubs/mariadb/setup.sh.
 */
public class MySqlStorageEngineScnTest
{
  private static final String DB = "ScnTestDB";

  private static void write(File root, String path, String json) throws Exception
  {
    FileUtils.writeStringToFile(new File(root, "schemata/" + path + "/1.json"), json, "UTF-8");
  }

  /**
   * Every request targets the same row, key 7 of Item, so the create and the updates below all hit
   * one record.
   */
  private static StoreRequest request(FileBasedSchemaRegistry registry, String json) throws Exception
  {
    PartitionAwareResourceKey key = new PartitionAwareResourceKey(DB, "Item", new String[] {"7"}, 1, 0);
    return new StoreRequest(key, null, json.getBytes("UTF-8"), ContentType.APPLICATION_JSON, registry);
  }

  @Test
  public void testWritesGetIncreasingScnsInTheGenerationSet() throws Exception
  {
    File root = Files.createTempDirectory("schemas").toFile();
    write(root, "db/" + DB, "{\"schemaType\":\"DBSchema\",\"name\":\"" + DB
        + "\",\"version\":1,\"partitionType\":\"HASH\",\"numBuckets\":1}");
    write(root, "table/" + DB + "/Item", "{\"schemaType\":\"TableSchema\",\"name\":\"Item\",\"version\":1,"
        + "\"recordType\":\"/schemata/document/" + DB + "/Item\",\"resourceKeyParts\":[{\"name\":\"id\",\"type\":\"INT\"}]}");
    write(root, "document/" + DB + "/Item", "{\"schemaType\":\"DocumentSchema\",\"type\":\"record\",\"name\":\"Item\","
        + "\"version\":1,\"fields\":[{\"name\":\"name\",\"type\":\"string\"}]}");
    FileBasedSchemaRegistry registry = new FileBasedSchemaRegistry(new FileBasedSchemaRegistry.StaticConfig(root, 1000, null));
    // The registry is started before any schema is read from it.
    registry.start();
    MySqlStorageEngine engine = new MySqlStorageEngine(new MySqlStorageEngine.Config().build());
    DBSchema dbSchema = registry.getDBSchema(DB);
    try
    {
      engine.createDatabase(dbSchema);
      engine.createTable(dbSchema, registry.getTableSchema(DB, "Item"), true);

      // the watermark is the SCN the partition's next write takes; a new generation starts at sequence 1
      engine.setGeneration(5, DB, 0, null);
      // setGeneration(5, ...) puts the watermark at generation 5, sequence 1.
      Assert.assertEquals(engine.getWatermark(DB, 0, null), new EspressoSCN(5, 1));

      StoreResponse created = engine.create(request(registry, "{\"name\":\"a\"}"), null);
      Assert.assertEquals(created.getOperationResult(), OperationResult.INSERTED);
      StoreResponse updated = engine.update(request(registry, "{\"name\":\"b\"}"), null);
      Assert.assertEquals(updated.getOperationResult(), OperationResult.UPDATED);
      // Worked trace: the watermark is (5,1), so the create takes (5,1) and the watermark moves to
      // (5,2); the update then takes (5,2), leaving (5,3). getSCN folds generation and sequence
      // into the long that getSequence returns.
      Assert.assertEquals(created.getSequence(), new EspressoSCN(5, 1).getSCN());
      Assert.assertEquals(updated.getSequence(), new EspressoSCN(5, 2).getSCN());
      Assert.assertEquals(engine.getWatermark(DB, 0, null), new EspressoSCN(5, 3));

      // an SCN set (a new master's generation start, a replicated event) is the one the next write takes
      engine.setSCN(DB, 0, new EspressoSCN(6, 1), null);
      // Although the watermark was at (5,3), this update takes the (6,1) that setSCN fixed.
      StoreResponse next = engine.update(request(registry, "{\"name\":\"c\"}"), null);
      Assert.assertEquals(next.getSequence(), new EspressoSCN(6, 1).getSCN());
    }
    finally
    {
      // The database is dropped through the engine, so this runs before the engine shuts down.
      engine.dropDatabase(dbSchema);
      engine.shutDown();
      registry.shutdownSynchronously();
      FileUtils.deleteDirectory(root);
    }
  }
}
