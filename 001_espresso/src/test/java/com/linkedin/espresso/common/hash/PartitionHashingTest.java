/*
 * Pins the key-to-partition mapping: exact partitions for string keys under FNV-1a and under the
 * Jenkins default, range checks for numeric keys, and the round trip of a partition name.
 */
package com.linkedin.espresso.common.hash;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.SimplePartitionKeyImpl;
import com.linkedin.espresso.schema.impl.HashBasedPartitionManagerImpl;
import com.linkedin.espresso.schema.util.PartitionFindOuter;

import org.testng.Assert;
import org.testng.annotations.Test;

public class PartitionHashingTest
{
  @Test
  public void testPartitionOfKey()
  {
    // hash-partitioned databases use FNV-1a: FNV-1a("a") = 0xe40c292c, FNV-1a("foobar") = 0xbf9cf968
    Assert.assertEquals(PartitionFindOuter.partitionFinder(128, "a"), 0x2c);
    // Both expectations are the hash's low seven bits, which is the hash modulo 128.
    Assert.assertEquals(PartitionFindOuter.partitionFinder(128, "foobar"), 0x68);
    // numeric keys land in range, also the negative ones
    for (long key : new long[] { 0L, -1L, Long.MIN_VALUE, 123456789L })
    {
      // Long.MIN_VALUE and -1 check that a negative key or hash never yields a negative partition.
      int p = PartitionFindOuter.partitionFinder(128, key);
      Assert.assertTrue(p >= 0 && p < 128, "partition " + p);
    }
    // the configured default is Jenkins' one-at-a-time hash: ("a") = 0xca2e9442
    HashBasedPartitionManagerImpl jenkins =
        new HashBasedPartitionManagerImpl(new HashBasedPartitionManagerImpl.StaticConfig(1024));
    // 0x042 is the low ten bits of the Jenkins hash, which is the hash modulo 1024.
    Assert.assertEquals(jenkins.getPartitionId(new SimplePartitionKeyImpl("a")), 0x042);
  }

  @Test
  public void testPartitionNameRoundTrip()
  {
    Partition p = Partition.parsePartition("member_profile_12");
    Assert.assertEquals(p.getDbName(), "member_profile");
    Assert.assertEquals(p.getPartitionId(), 12);
    Assert.assertEquals(p.toString(), "member_profile_12");
  }
}
