package com.linkedin.espresso.storagenode.replication;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.schema.FileBasedSchemaRegistry;
import com.linkedin.espresso.storagenode.EspressoLocalRequestProcessor;
import com.linkedin.espresso.storagenode.StorageNode;
import com.linkedin.espresso.storagenode.cluster.ClusterStateCoordinator;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatMonitor;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The storage node's Databus replication client of a slave partition, with the node's default client config (no
 * relay is configured, so the client delivers no events).
 */
public class AsynchronousReplicationEngineDbusTest
{
  /**
   * This is read by the coordinator proxy. Set it before each startClient to choose the SCN the
   * coordinator returns.
   */
  private static EspressoSCN _localScn;

  /** the node's cluster side: the partition's local SCNs; records what the engine asks */
  private static ClusterStateCoordinator coordinator(final List<String> calls)
  {
    // Every call is recorded by method name. Methods returning EspressoSCN get _localScn, boolean
    // methods get false, and all others get null.
    return (ClusterStateCoordinator) Proxy.newProxyInstance(ClusterStateCoordinator.class.getClassLoader(),
        new Class<?>[] { ClusterStateCoordinator.class }, new InvocationHandler()
        {
          @Override
          public Object invoke(Object proxy, Method method, Object[] args)
          {
            calls.add(method.getName());
            if (method.getReturnType() == EspressoSCN.class)
            {
              return _localScn;
            }
            // A proxy that returns null for a primitive return type throws NullPointerException,
            // so boolean methods get false.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        });
  }

  private static void assertNotRegistered(AsynchronousReplicationEngineDbus engine) throws Exception
  {
    try
    {
      // Any exception passes, so this check cannot tell a missing registration from another
      // failure.
      engine.shallowFlush("MyDB", 1);
      Assert.fail("flushed a partition without a registration");
    }
    catch (Exception e)
    {
      // no registration to flush
    }
  }

  @Test
  public void testSlavePartitionRegistersFlushesAndDeregisters() throws Exception
  {
    File root = Files.createTempDirectory("schemas").toFile();
    List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    ClusterStateCoordinator coordinator = coordinator(calls);
    StorageNode.Config nodeConfig = new StorageNode.Config();
    AsynchronousReplicationEngineDbus engine = new AsynchronousReplicationEngineDbus(nodeConfig.getDatabusClient(),
        new EspressoDatabusStreamConsumer.Config().build(),
        new FileBasedSchemaRegistry(new FileBasedSchemaRegistry.StaticConfig(root, 1000, null)),
        new ReplicationStatMonitor("Replication", 100), true, coordinator, null);
    engine.setRequestProcessor(new EspressoLocalRequestProcessor(null, null, true, null, null, null, false, false, 0,
        coordinator, null));
    try
    {
      assertNotRegistered(engine);

      // the client starts at the partition's watermark (the SCN its next write takes): checkpoint one before it
      _localScn = new EspressoSCN(3, 5);
      // With watermark (3, 5), the checkpoint is (3, 4).
      Assert.assertTrue(engine.startClient("MyDB", 1, _localScn, null));
      // Starting checks consistency and reads the minimum SCN through the coordinator, but never
      // bootstraps the partition.
      Assert.assertTrue(calls.contains("checkConsistency") && calls.contains("getMinSCN"), calls.toString());
      Assert.assertFalse(calls.contains("bootstrapPartition"), calls.toString());

      // without a relay the highest SCN there is the checkpoint itself: flushes reach it at once
      engine.shallowFlush("MyDB", 1);
      engine.deepFlush("MyDB", 1);

      engine.shutdownClient("MyDB", 1);
      assertNotRegistered(engine);

      // a watermark at sequence 0 leaves no sequence to checkpoint before it
      _localScn = new EspressoSCN(3, 0);
      try
      {
        engine.startClient("MyDB", 1, _localScn, null);
        Assert.fail("started at sequence 0");
      }
      catch (AsynchronousReplicationEngineException e)
      {
        // The checkpoint error is the cause: (3, 0) would need a checkpoint at (3, -1).
        Assert.assertTrue(e.getCause().getMessage().contains("Error checkpointing SCN"), e.getCause().getMessage());
      }
    }
    finally
    {
      // This runs even when an assertion fails, so no client outlives the test.
      engine.shutdownClient();
      FileUtils.deleteDirectory(root);
    }
  }
}
