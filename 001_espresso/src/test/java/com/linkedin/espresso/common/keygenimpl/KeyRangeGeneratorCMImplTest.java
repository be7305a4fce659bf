/*
 * Checks that key-range generators working in separate threads never hand out overlapping or
 * gapped ranges when they share one ZooKeeper high-water mark. The test starts a ZooKeeper server
 * in the same process and gives it a temporary data directory. Four threads each open their own
 * generator against it and take ten ranges of five keys for the same database and table. All forty
 * start keys are then gathered, sorted and checked to form one unbroken sequence.
 */
package com.linkedin.espresso.common.keygenimpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.testng.Assert;
import org.testng.annotations.Test;

public class KeyRangeGeneratorCMImplTest
{
  /** generators racing on one high-water mark get disjoint ranges: a stale compareAndSet is refused */
  @Test
  public void testConcurrentRangesAreDisjoint() throws Exception
  {
    File dir = Files.createTempDirectory("zk").toFile();
    // Port 0 makes the server bind to a free ephemeral port, and getLocalPort then reports that
    // port. The second argument caps client connections at 100.
    ServerCnxnFactory zk = ServerCnxnFactory.createFactory(0, 100);
    zk.startup(new ZooKeeperServer(dir, dir, 2000));
    final String zkAddr = "127.0.0.1:" + zk.getLocalPort();
    ExecutorService pool = Executors.newFixedThreadPool(4);
    try
    {
      List<Future<List<Integer>>> futures = new ArrayList<Future<List<Integer>>>();
      for (int t = 0; t < 4; t++)
      {
        futures.add(pool.submit(new Callable<List<Integer>>()
        {
          @Override
          public List<Integer> call() throws Exception
          {
            // Each thread builds its own generator, so the threads share only the znode under
            // /espresso_keygen and not any in-memory state.
            KeyRangeGeneratorCMImpl generator = new KeyRangeGeneratorCMImpl(zkAddr, "/espresso_keygen");
            List<Integer> starts = new ArrayList<Integer>();
            for (int i = 0; i < 10; i++)
            {
              KeyRangeGenerator.Range range = generator.generateKeyRange("db", "table", 5);
              // Both ends are inclusive, so a range of 5 keys has end minus start equal to 4, for
              // example 1 to 5.
              Assert.assertEquals(range.getEndInclusive() - range.getStartInclusive(), 4);
              starts.add(range.getStartInclusive());
            }
            generator.shutdown();
            return starts;
          }
        }));
      }
      List<Integer> starts = new ArrayList<Integer>();
      for (Future<List<Integer>> f : futures)
      {
        starts.addAll(f.get());
      }
      Collections.sort(starts);
      // There are 4 threads taking 10 ranges each, which gives 40 starts. After sorting, start i
      // must be 1 + 5i: 1, 6, 11 and so on up to 196. Any duplicate or skipped range moves some
      // start off this sequence.
      for (int i = 0; i < 40; i++)
      {
        Assert.assertEquals(starts.get(i).intValue(), 1 + 5 * i);
      }
    }
    finally
    {
      pool.shutdown();
      zk.shutdown();
    }
  }
}
