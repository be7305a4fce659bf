/*
 * Exercises the master and slave highwater-mark stores over a file-based Helix property store in a
 * new temporary directory. The master store keeps one entry per mastership generation with the
 * previous generation's end and the previous and new master; a second store instance reads them
 * newest first, and a write carries the record it was prepared from so that a stale one is
 * refused. ConsistencyChecker then judges replica SCNs against that history. The slave store keeps
 * a bounded history for each node and partition.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.file.FileHelixPropertyStore;

import java.nio.file.Files;
import java.util.Iterator;

import org.testng.Assert;
import org.testng.annotations.Test;

public class MasterHighwaterMarkStoreTest
{
  /** the cluster property store of a static-mode storage node (ClusterManagerAdmin), in a new directory */
  private static HighwaterMarkBackingStore<ZNRecord> newBackingStore() throws Exception
  {
    // Each call makes a new temporary directory, so the tests share no entries.
    return new PropertyStoreBasedHighwaterMarkStore(
        new FileHelixPropertyStore<ZNRecord>(new PropertyJsonSerializer<ZNRecord>(ZNRecord.class),
                                             Files.createTempDirectory("hwm").toString(),
                                             new PropertyJsonComparator<ZNRecord>(ZNRecord.class)));
  }

  /**
   * Generations recorded in the property store are read back newest first by another store
   * instance, a write prepared from a stale record is refused, and the consistency checker judges
   * replica SCNs against them.
   */
  @Test
  public void testGenerationHistoryInPropertyStore() throws Exception
  {
    HighwaterMarkBackingStore<ZNRecord> backing = newBackingStore();
    DefaultMasterHighwaterMarkStore writer =
        new DefaultMasterHighwaterMarkStore(backing, ClusterManagerAdmin.MASTER_GEN_INFO);
    Partition p = new Partition("MyDB", 3);
    // write takes the record read just before; prepareNewEntry takes the previous generation's
    // end, the new start SCN, the previous master, the new master and a last string.
    writer.write(writer.getProperty(p),
                 writer.prepareNewEntry(p, new EspressoSCN(0, 0), new EspressoSCN(1, 1), null, "nodeA", "s1"));
    ZNRecord afterGen1 = writer.getProperty(p);
    // afterGen1 is kept so a stale write can be replayed below.
    writer.write(afterGen1,
                 writer.prepareNewEntry(p, new EspressoSCN(1, 20), new EspressoSCN(2, 1), "nodeA", "nodeB", "s2"));

    DefaultMasterHighwaterMarkStore reader =
        new DefaultMasterHighwaterMarkStore(backing, ClusterManagerAdmin.MASTER_GEN_INFO);
    // The path is the MASTER_GEN_INFO root, the database name, then the partition name MyDB_3.
    Assert.assertEquals(reader.getPath(p), "/PARTITION_GEN_INFO_V2/MyDB/MyDB_3");
    Iterator<MasterHighwaterMarkEntry> entries = reader.getEntriesIterator(p);
    MasterHighwaterMarkEntry latest = entries.next();
    Assert.assertEquals(latest.getSCN(), new EspressoSCN(2, 1));
    Assert.assertEquals(latest.getPrevGenerationEnd(), new EspressoSCN(1, 20));
    Assert.assertEquals(latest.getPrevMaster(), "nodeA");
    Assert.assertEquals(latest.getPartition(), p);
    // Newest first: generation 2 (nodeB), then generation 1 (nodeA), then nothing.
    Assert.assertEquals(entries.next().getMaster(), "nodeA");
    Assert.assertFalse(entries.hasNext());
    Assert.assertEquals(reader.getLatestMaster(p), "nodeB");
    Assert.assertNull(reader.getLatestEntry(new Partition("MyDB", 4)));

    try
    {
      // After the second write, afterGen1 no longer matches the stored record, so this write
      // throws IllegalStateException and nodeB stays the latest master.
      writer.write(afterGen1,
                   writer.prepareNewEntry(p, new EspressoSCN(1, 20), new EspressoSCN(2, 1), "nodeA", "nodeC", "s3"));
      Assert.fail("a write prepared from a stale record must be refused");
    }
    catch (IllegalStateException e)
    {
      Assert.assertEquals(reader.getLatestMaster(p), "nodeB");
    }

    ConsistencyChecker checker = new ConsistencyChecker(p, reader);
    // (1,20) is the recorded end of generation 1 and (2,7) lies inside generation 2, so both pass.
    checker.checkConsistency(new EspressoSCN(1, 20));
    checker.checkConsistency(new EspressoSCN(2, 7));
    try
    {
      // (1,21) lies past generation 1's end of (1,20), so it is rejected with EspressoException.
      checker.checkConsistency(new EspressoSCN(1, 21));
      Assert.fail("writes beyond the end of generation 1 are lost writes");
    }
    catch (EspressoException e)
    {
      // expected
    }
    checker.checkConsistency(new EspressoSCN(1, 21), 1, 1);
    // The end of generation 1, (1,20), is moved to the start of generation 2, (2,1); (1,19) is not
    // a generation end and comes back unchanged.
    Assert.assertEquals(checker.skipEmptySCNRange(new EspressoSCN(1, 20)), new EspressoSCN(2, 1));
    Assert.assertEquals(checker.skipEmptySCNRange(new EspressoSCN(1, 19)), new EspressoSCN(1, 19));
  }

  /** Only the newest MAX_SLAVE_HWM_ENTRIES entries of a partition are kept. */
  @Test
  public void testOldestEntriesDropped() throws Exception
  {
    HighwaterMarkBackingStore<ZNRecord> backing = newBackingStore();
    DefaultSlaveHighwaterMarkStore store = new DefaultSlaveHighwaterMarkStore(backing, "/SLAVE");
    Partition p = new Partition("MyDB", 0);
    // Writes max+2 entries with sequences 1 to max+2; the iterator must return max+2 down to 3, so
    // the two oldest are gone.
    int max = DefaultSlaveHighwaterMarkStore.MAX_SLAVE_HWM_ENTRIES;
    for (int i = 1; i <= max + 2; i++)
    {
      store.write("node1", store.prepareNewEntry(p, new EspressoSCN(1, i), "node1", "nodeA", null, null));
    }
    Iterator<SlaveHighwaterMarkEntry> entries = store.getEntriesIterator("node1", p);
    for (int i = max + 2; i > 2; i--)
    {
      Assert.assertEquals(entries.next().getSCN(), new EspressoSCN(1, i));
    }
    Assert.assertFalse(entries.hasNext());
    // Slave entries are map fields of the record under /SLAVE/node1/MyDB_0, one per kept entry, so
    // their count equals max.
    Assert.assertEquals(backing.get("/SLAVE/node1/MyDB_0").getMapFields().size(), max);
  }
}
