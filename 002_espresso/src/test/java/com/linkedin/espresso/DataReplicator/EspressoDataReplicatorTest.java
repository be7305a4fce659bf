/*
 * Runs the data replicator against in-process dependencies. The first test starts a ZooKeeper
 * server on a free port and creates a Helix cluster through ClusterSetup commands: one node and a
 * two-partition LeaderStandby resource. It then starts EspressoDataReplicator as that node and
 * polls until a consumer is registered for each partition. The second test drives the Databus
 * callbacks of a PartitionDataEventConsumer by hand; the consumer is wired to an
 * EspressoPartitionDataForwarder. Through a LocalStorageNode's HTTP port it checks that upserts
 * and deletes arrive as rows and 404s. Both tests poll with short sleeps, since their results
 * appear asynchronously.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.databus.client.SingleSourceSCN;
import com.linkedin.databus.client.pub.DbusEventDecoder;
import com.linkedin.databus.core.DbusEvent;
import com.linkedin.databus.core.DbusOpcode;
import com.linkedin.espresso.DataReplicator.monitoring.DataReplicatorMonitor;
import com.linkedin.espresso.client.r2d2impl.R2D2EspressoClient;
import com.linkedin.espresso.schema.SchemaManagerFactory;
import com.linkedin.espresso.schema.SchemaRegistry;
import com.linkedin.espresso.storagenode.LocalStorageNode;
import com.linkedin.helix.tools.ClusterSetup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Timer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.util.Utf8;
import org.apache.commons.io.FileUtils;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * EspressoDataReplicator in DISTRIBUTED mode: a LeaderStandby participant of a DR cluster in an in-process ZooKeeper
 * leads both partitions of its database and registers one Databus subscription per partition (no relay delivers events).
 */
public class EspressoDataReplicatorTest
{
  @Test
  public void participantLeadsPartitionsAndRegistersSubscriptions() throws Exception
  {
    File zkDir = Files.createTempDirectory("zk").toFile();
    // Port 0 binds a free port, which getLocalPort reads below; the second argument caps client
    // connections at 100.
    ServerCnxnFactory zk = ServerCnxnFactory.createFactory(0, 100);
    // The temp directory serves as both snapshot and log directory; 2000 is the tick time in
    // milliseconds.
    zk.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
    String zkAddr = "127.0.0.1:" + zk.getLocalPort();
    EspressoDataReplicator replicator = null;
    try
    {
      // Adds cluster DR, node localhost:9301 and resource EspressoDB with 2 partitions under the
      // LeaderStandby model, then rebalances it with one replica.
      for (String[] args : new String[][] { { "-addCluster", "DR" }, { "-addNode", "DR", "localhost:9301" },
          { "-addResource", "DR", "EspressoDB", "2", "LeaderStandby" }, { "-rebalance", "DR", "EspressoDB", "1" } })
      {
        String[] cmd = new String[args.length + 2];
        cmd[0] = "-zkSvr";
        cmd[1] = zkAddr;
        System.arraycopy(args, 0, cmd, 2, args.length);
        ClusterSetup.processCommandLineArgs(cmd);
      }
      // localhost_9301 is the Helix instance name of the node added above as localhost:9301.
      replicator = new EspressoDataReplicator(new EspressoDataReplicator.StaticConfig(zkAddr, "DR", "localhost_9301",
          "RELAY", "EspressoDB", "DEST", "/schemas", EspressoDataReplicator.Mode.DISTRIBUTED, "localhost:1", "colo1"));
      EspressoDBReplicator db = null;
      // Polls at most 100 times, 100 ms apart (about 10 s), until the database's replicator exists
      // and partition 1 has a registration. The asserts below then check both partitions.
      for (int i = 0; i < 100 && (db == null || db.getPartitionConsumerRegistration("EspressoDB_1") == null); i++)
      {
        Thread.sleep(100);
        db = replicator._replicatorMap.get("EspressoDB");
      }
      for (String partition : new String[] { "EspressoDB_0", "EspressoDB_1" })
      {
        Assert.assertNotNull(db.getPartitionConsumerRegistration(partition), partition);
        // -1 means nothing has been replicated yet.
        Assert.assertEquals(db.getPartitionDataEventConsumer(partition).getLatestReplicatedSCNSequence(), -1);
      }
      // Shutdown removes the partitions' registrations, as the next line checks.
      replicator.shutdown();
      Assert.assertNull(db.getPartitionConsumerRegistration("EspressoDB_0"));
    }
    finally
    {
      // Also reached when an assertion fails; after a passing run this is the second shutdown
      // call.
      if (replicator != null)
      {
        replicator.shutdown();
      }
      zk.shutdown();
      // Removes the ZooKeeper data without failing the test on errors.
      FileUtils.deleteQuietly(zkDir);
    }
  }

  /**
   * an event of IdNamePair, as a relay would hand it to the partition's consumer; its value starts at the offset of
   * the array, as in a relay's buffer of many events
   */
  private static DbusEvent event(final DbusOpcode opcode, final long sequence, final long key, final byte[] value,
                                 final int offset)
  {
    // The proxy dispatches on the method name alone: every method not named below returns a buffer
    // over the value.
    return (DbusEvent) Proxy.newProxyInstance(DbusEvent.class.getClassLoader(), new Class<?>[] { DbusEvent.class },
        new InvocationHandler()
        {
          @Override
          public Object invoke(Object proxy, Method m, Object[] args)
          {
            String n = m.getName();
            // wrap(value, offset, length - offset) sets the position to offset and the limit to
            // the array's end without copying. A reader must therefore start at the position: with
            // offset 3 and a 10-byte array, the remaining bytes are indices 3 to 9.
            return n.equals("sequence") ? (Object) sequence : n.equals("timestampInNanos") ? (Object) System.nanoTime()
                : n.equals("getOpcode") ? opcode : n.equals("isKeyNumber") ? (Object) true
                : n.equals("key") ? (Object) key : ByteBuffer.wrap(value, offset, value.length - offset);
          }
        });
  }

  /** the leader's consumer forwards a replicated transaction to the remote router (a node) as a TxMultiPut */
  @Test
  public void forwarderPutsTheTransactionToTheRouter() throws Exception
  {
    LocalStorageNode node = new LocalStorageNode(0);
    // The static batch size is saved here and restored in finally, so other tests see the original
    // value.
    int max = EspressoPartitionDataForwarder._maxBatchSize;
    try
    {
      node.master("EspressoDB", "[0,1]");
      R2D2EspressoClient.Config client = new R2D2EspressoClient.Config();
      client.setUriPrefix("http://localhost:" + node.getPort());
      SchemaRegistry.Config schemas = new SchemaRegistry.Config();
      schemas.setRootSchemaNamespace(node.getRegistry().getPath());
      schemas.setMode("file");
      // The Timer runs as a daemon thread, so it does not keep the JVM alive.
      EspressoPartitionDataForwarder forwarder = new EspressoPartitionDataForwarder(new DREspressoClient(client),
          SchemaManagerFactory.getSchemaManager(schemas.build()), "EspressoDB_1", "colo1",
          new DataReplicatorMonitor(10000, "test"), new Timer(true));
      forwarder.setMaxBatchSize(0); // a transaction is a full batch: forward it at once
      PartitionDataEventConsumer consumer = new PartitionDataEventConsumer("EspressoDB_1", forwarder);

      // A two-field record, id and name, encoded below in Avro binary form as the event value.
      final Schema schema = Schema.parse("{\"type\":\"record\",\"name\":\"IdNamePair\",\"fields\":["
          + "{\"name\":\"id\",\"type\":\"int\"},{\"name\":\"name\",\"type\":\"string\"}]}");
      GenericData.Record record = new GenericData.Record(schema);
      record.put("id", 7);
      record.put("name", new Utf8("Far Doe"));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      BinaryEncoder encoder = new BinaryEncoder(bytes);
      new GenericDatumWriter<GenericRecord>(schema).write(record, encoder);
      // Flush pushes buffered bytes into the stream before toByteArray reads it.
      encoder.flush();
      // Every method of this decoder answers with the same versioned schema, version 1.
      DbusEventDecoder decoder = (DbusEventDecoder) Proxy.newProxyInstance(DbusEventDecoder.class.getClassLoader(),
          new Class<?>[] { DbusEventDecoder.class }, new InvocationHandler()
          {
            @Override
            public Object invoke(Object proxy, Method m, Object[] args)
            {
              return new DbusEventDecoder.VersionedSchema(schema, 1);
            }
          });

      // The source is named database dot table; the rows show up at /EspressoDB/IdNamePair/<key>
      // on the node.
      consumer.onStartSource("EspressoDB.IdNamePair", schema);
      consumer.onStartDataEventSequence(new SingleSourceSCN(1, 42));
      consumer.onDataEvent(event(DbusOpcode.UPSERT, 42, 7, bytes.toByteArray(), 0), decoder);
      consumer.onEndDataEventSequence(new SingleSourceSCN(1, 42));
      // Waits up to about 10 s for the consumer to report sequence 42 as replicated.
      for (int i = 0; i < 100 && consumer.getLatestReplicatedSCNSequence() != 42; i++)
      {
        Thread.sleep(100);
      }
      Assert.assertEquals(consumer.getLatestReplicatedSCNSequence(), 42);
      // The node serves the forwarded row back as JSON.
      Assert.assertEquals(node.get(node.getPort(), "/EspressoDB/IdNamePair/7"), "{\"id\":7,\"name\":\"Far Doe\"}");

      // a delete goes on its own, and the transaction after it follows it
      consumer.onStartDataEventSequence(new SingleSourceSCN(1, 43));
      // A delete carries no value, only the key.
      consumer.onDataEvent(event(DbusOpcode.DELETE, 43, 7, new byte[0], 0), decoder);
      consumer.onEndDataEventSequence(new SingleSourceSCN(1, 43));
      record.put("id", 8);
      // The encoder still writes to the same stream, so after reset and three zero bytes the
      // record's encoding starts at index 3. The event passes offset 3 to match.
      bytes.reset();
      bytes.write(new byte[3]);
      new GenericDatumWriter<GenericRecord>(schema).write(record, encoder);
      encoder.flush();
      consumer.onStartDataEventSequence(new SingleSourceSCN(1, 44));
      consumer.onDataEvent(event(DbusOpcode.UPSERT, 44, 8, bytes.toByteArray(), 3), decoder);
      consumer.onEndDataEventSequence(new SingleSourceSCN(1, 44));
      // Waits for the later transaction; the next two asserts check the effect of both 43 and 44.
      for (int i = 0; i < 100 && consumer.getLatestReplicatedSCNSequence() != 44; i++)
      {
        Thread.sleep(100);
      }
      Assert.assertEquals(node.call("GET", node.getPort(), "/EspressoDB/IdNamePair/7", null), 404);
      Assert.assertEquals(node.get(node.getPort(), "/EspressoDB/IdNamePair/8"), "{\"id\":8,\"name\":\"Far Doe\"}");

      // a transaction that upserts one row and deletes another is forwarded event by event
      record.put("id", 9);
      bytes.reset();
      // Encoded from index 0 again.
      new GenericDatumWriter<GenericRecord>(schema).write(record, encoder);
      encoder.flush();
      consumer.onStartDataEventSequence(new SingleSourceSCN(1, 45));
      consumer.onDataEvent(event(DbusOpcode.UPSERT, 45, 9, bytes.toByteArray(), 0), decoder);
      // Both events share one transaction, which ends at sequence 46, the delete's sequence.
      consumer.onDataEvent(event(DbusOpcode.DELETE, 46, 8, new byte[0], 0), decoder);
      consumer.onEndDataEventSequence(new SingleSourceSCN(1, 46));
      // Polls on row 8 disappearing, the last effect of the transaction.
      for (int i = 0; i < 100 && node.call("GET", node.getPort(), "/EspressoDB/IdNamePair/8", null) != 404; i++)
      {
        Thread.sleep(100);
      }
      Assert.assertEquals(node.call("GET", node.getPort(), "/EspressoDB/IdNamePair/8", null), 404);
      Assert.assertEquals(node.get(node.getPort(), "/EspressoDB/IdNamePair/9"), "{\"id\":9,\"name\":\"Far Doe\"}");
      consumer.shutdown();
    }
    finally
    {
      // Restores the batch size even when the test fails, then stops the node's database.
      EspressoPartitionDataForwarder._maxBatchSize = max;
      node.stop("EspressoDB");
    }
  }
}
