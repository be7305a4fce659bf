/*
 * Writes two DB schemas into a file registry layout and sets up a file-based Helix cluster with
 * two instances. It then runs AddDBSchemaAsResourceGroup with file modes for both, using the same
 * directories. The admin used for setup is read again afterwards, so the resources the tool
 * created are visible through it.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.helix.HelixAdmin;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.file.FileHelixAdmin;
import com.linkedin.helix.model.IdealState;
import com.linkedin.helix.model.InstanceConfig;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.file.FilePropertyStore;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.testng.Assert;
import org.testng.annotations.Test;

public class AddDBSchemaAsResourceGroupTest
{
  /** every DB schema of a file registry becomes a MasterSlave resource of a file-based cluster, spread over its nodes */
  @Test
  public void testFileSchemasIntoFileCluster() throws Exception
  {
    File schemas = Files.createTempDirectory("schemas").toFile();
    File cluster = Files.createTempDirectory("cluster").toFile();
    // Database A gets 4 buckets and B gets 2, so the partition counts of the two resources differ.
    for (String db : new String[] { "A", "B" })
    {
      File f = new File(schemas, "schemata/db/" + db + "/1.json");
      f.getParentFile().mkdirs();
      Files.write(f.toPath(), ("{\"schemaType\":\"DBSchema\",\"name\":\"" + db
          + "\",\"version\":1,\"partitionType\":\"HASH\",\"numBuckets\":" + (db.equals("A") ? 4 : 2) + "}").getBytes("UTF-8"));
    }
    // The admin works directly on the cluster temp directory, the same path later passed to the
    // tool as --clusterRoot.
    HelixAdmin admin = new FileHelixAdmin(new FilePropertyStore<ZNRecord>(
        new PropertyJsonSerializer<ZNRecord>(ZNRecord.class), cluster.getPath(),
        new PropertyJsonComparator<ZNRecord>(ZNRecord.class)));
    admin.addCluster("C", true);
    admin.addInstance("C", new InstanceConfig("localhost_1"));
    admin.addInstance("C", new InstanceConfig("localhost_2"));

    // Two replicas over two instances means every partition is expected on both nodes.
    AddDBSchemaAsResourceGroup.main(new String[] { "--schemaMode", "file", "--schemaRoot", schemas.getPath(),
        "--clusterMode", "file", "--cluster", "C", "--clusterRoot", cluster.getPath(), "--replicas", "2" });

    // The resources come back named after the databases, in the order A then B.
    Assert.assertEquals(admin.getResourcesInCluster("C"), Arrays.asList("A", "B"));
    IdealState a = admin.getResourceIdealState("C", "A");
    Assert.assertEquals(a.getStateModelDefRef(), "MasterSlave");
    // Four buckets of A give four partitions.
    Assert.assertEquals(a.getPartitionSet().size(), 4);
    // A_3 is the last of A's four partitions. Both of its replicas are assigned, and one of them
    // is MASTER.
    Assert.assertEquals(a.getInstanceStateMap("A_3").size(), 2);
    Assert.assertTrue(a.getInstanceStateMap("A_3").containsValue("MASTER"));
  }
}
