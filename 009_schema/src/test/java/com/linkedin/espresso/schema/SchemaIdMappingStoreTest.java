/*
 * Exercises SchemaIdMappingStore over two property-store backends. One is an embedded ZooKeeper
 * server on a free port, the other is a file store in a temp directory. In each case an id is
 * allocated for a schema key, and the raw record is then read straight from the backend to check
 * its mapping fields. Finally the key is resolved back from the id through a different store
 * object.
 */
package com.linkedin.espresso.schema;

import java.io.File;
import java.nio.file.Files;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.testng.Assert;
import org.testng.annotations.Test;

import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZNRecordSerializer;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.PropertyStoreFactory;
import com.linkedin.helix.store.file.FilePropertyStore;
import com.linkedin.helix.store.zk.ZkHelixPropertyStore;

public class SchemaIdMappingStoreTest
{
  /**
   * The same schema key is used in both tests and is filed under the "db" group.
   */
  private static final String KEY = "/schemata/db/MyDB/1";

  /** ids written through ZooKeeper are read back by path, and by the helix-property-store variant */
  @Test
  public void testZooKeeperBackend() throws Exception
  {
    File dir = Files.createTempDirectory("zk").toFile();
    // Port 0 lets the server pick a free port, which is then read back with getLocalPort. The
    // second argument caps client connections at 100.
    ServerCnxnFactory zk = ServerCnxnFactory.createFactory(0, 100);
    // The same temp directory serves as both the snapshot and the log directory, with a 2000 ms
    // tick.
    zk.startup(new ZooKeeperServer(dir, dir, 2000));
    String zkAddr = "127.0.0.1:" + zk.getLocalPort();
    ZkClient client = new ZkClient(zkAddr);
    try
    {
      SchemaIdMappingStore store = new SchemaIdMappingStore(PropertyStoreFactory.getZKPropertyStore(
          zkAddr, new PropertyJsonSerializer<ZNRecord>(ZNRecord.class), "ESPRESSO/schema_id_mapping"));
      // Asking again with create set returns the same id, so allocation for an existing key does
      // not hand out a new number.
      Integer id = store.getIdForSchemaKey(KEY, "db", true);
      Assert.assertEquals(store.getIdForSchemaKey(KEY, "db", true), id);

      // The group's record sits at the store root plus the group name, and its schema_to_id map
      // holds the id as a string.
      ZNRecord record = client.readData("/ESPRESSO/schema_id_mapping/db");
      Assert.assertEquals(record.getMapField("schema_to_id").get(KEY), id.toString());
      // A ZkSchemaIdMappingStore over a Helix property store with the same root must resolve the
      // id written through SchemaIdMappingStore.
      ZkSchemaIdMappingStore zkStore = new ZkSchemaIdMappingStore(new ZkHelixPropertyStore<ZNRecord>(
          new ZkBaseDataAccessor<ZNRecord>(client), "/ESPRESSO/schema_id_mapping", null));
      Assert.assertEquals(zkStore.getSchemaKeyById(id, "db"), KEY);
    }
    finally
    {
      // The client is closed before the server shuts down, so it does not outlive its server.
      client.close();
      zk.shutdown();
    }
  }

  /** the same through the file backend of the dev schema registry */
  @Test
  public void testFileBackend() throws Exception
  {
    String root = Files.createTempDirectory("schema_id_mapping").toString();
    SchemaIdMappingStore store = new SchemaIdMappingStore(newFileStore(root));
    Integer id = store.getIdForSchemaKey(KEY, "db", true);

    // The file backend keeps the "db" group as a file named db directly under the root.
    ZNRecord record = (ZNRecord) new ZNRecordSerializer().deserialize(Files.readAllBytes(new File(root, "db").toPath()));
    // The record also keeps the reverse id_to_schema map, keyed by the id string.
    Assert.assertEquals(record.getMapField("id_to_schema").get(id.toString()), KEY);
    // A second store built over the same root resolves the id, so the mapping is read back from
    // the files.
    Assert.assertEquals(new SchemaIdMappingStore(newFileStore(root)).getSchemaKeyById(id, "db"), KEY);
    // Looking up the same key in the "table" group with the two-argument form gives null, so
    // groups are separate and this form does not allocate.
    Assert.assertNull(store.getIdForSchemaKey(KEY, "table"));
  }

  /**
   * Builds a file property store of ZNRecords under root, with JSON serialization and comparison.
   */
  private static FilePropertyStore<ZNRecord> newFileStore(String root)
  {
    return new FilePropertyStore<ZNRecord>(new PropertyJsonSerializer<ZNRecord>(ZNRecord.class), root,
                                           new PropertyJsonComparator<ZNRecord>(ZNRecord.class));
  }
}
