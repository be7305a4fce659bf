/*
 * Tests how a PartitionIndexContainer counts references when an index is removed while a writer
 * taken from it is still held. One index wrapping an in-memory Lucene writer is added, its writer
 * is taken, the index is removed and the writer is then released. The count must then be zero.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.schema.api.IndexGranularity;

import org.apache.lucene.analysis.WhitespaceAnalyzer;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.store.RAMDirectory;
import org.testng.Assert;
import org.testng.annotations.Test;

public class PartitionIndexContainerTest
{
  /** an index removed while its writer is out counts the writer off once, so closing the partition waits for no one */
  @Test
  public void testRemovedIndexCountsItsHoldersOnce() throws Exception
  {
    IndexIdentifier info = new IndexIdentifier("MyDB", 0, "T", null, new IndexGranularity(IndexGranularity.Type.Partition));
    PartitionIndexContainer partition = new PartitionIndexContainer(info.getPartition());
    IndexWriter writer = new IndexWriter(new RAMDirectory(), new WhitespaceAnalyzer(), true,
                                         IndexWriter.MaxFieldLength.UNLIMITED);
    partition.addIndex(new PartitionIndexContainer.IndexContainer(info,
                                                                  new PartitionIndexContainer.CachedWriter(info, writer, null)));
    PartitionIndexContainer.CachedWriter held = partition.getWriter(info);
    // Removal falls between getWriter and releaseWriter, which is the order under test; the
    // release after it must leave the count at zero.
    partition.removeIndex(info);
    partition.releaseWriter(held);
    Assert.assertEquals(partition.getRefCount(), 0);
  }
}
