/*
 * Runs ZkSchemaIdMappingStore.main against an embedded ZooKeeper started on the fixed port 2191,
 * which is the address main uses. It then reads the record main left at /TestSchemaRegistry/table.
 * Once key1 and key2 get ids 0 and 1 and key1 is released, only key2 stays mapped, and the id
 * generator lists 0 as unused with a high-water mark of 2.
 */
package com.linkedin.espresso.schema;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.codehaus.jackson.map.ObjectMapper;
import org.testng.Assert;
import org.testng.annotations.Test;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZkClient;

public class ZkSchemaIdMappingStoreTest
{
  /** main (ZooKeeper on localhost:2191) numbers key1 and key2, then releases key1's id for reuse */
  @Test
  public void testMainAllocatesAndReleases() throws Exception
  {
    File dir = Files.createTempDirectory("zk").toFile();
    ServerCnxnFactory zk = ServerCnxnFactory.createFactory(2191, 100);
    zk.startup(new ZooKeeperServer(dir, dir, 2000));
    try
    {
      ZkSchemaIdMappingStore.main(new String[0]);

      ZkClient client = new ZkClient("127.0.0.1:2191");
      ZNRecord record = client.readData("/TestSchemaRegistry/table");
      client.close();
      Assert.assertEquals(record.getMapField("schema_to_id").toString(), "{key2=1}");
      Assert.assertEquals(record.getMapField("id_to_schema").toString(), "{1=key2}");
      // Both sides are parsed as maps, so key order and whitespace in the stored JSON do not
      // affect the comparison.
      Assert.assertEquals(new ObjectMapper().readValue(record.getSimpleField("id_generator"), Map.class),
          new ObjectMapper().readValue("{\"unusedNumbers\":[0],\"highWaterMark\":2}", Map.class));
    }
    finally
    {
      zk.shutdown();
    }
  }
}
