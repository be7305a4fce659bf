package com.linkedin.espresso.tools.dbusevent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

public class DbusEventDeserializerTest
{
  /**
   * An event dump (JSON lines) of the storage node's demo table EspressoDB/IdNamePair is decoded with the node's schema
   * registry: key bytes in the replicated-key format, value in Avro binary.
   */
  @Test
  public void testDecodesEventFile() throws Exception
  {
    // Everything the test writes lives under this directory, and the finally block deletes it.
    File dir = Files.createTempDirectory("dbusevents").toFile();
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try
    {
      // a copy: the file schema registry keeps its schema id mappings below its root
      File registry = new File(dir, "schemas_registry");
      FileUtils.copyDirectory(new File(getClass().getResource("/schemas_registry").toURI()), registry);
      File events = new File(dir, "events.json");
      // SCN 3:7; key id=42 (int, little-endian); value {"id":42,"name":"Alice"} (zig-zag 42, then length 5 and the text)
      FileUtils.writeStringToFile(events, "{\"physicalPartitionId\":1,\"sequence\":" + ((3L << 32) | 7)
          + ",\"keyBytes\":\"KgAAAA==\",\"value\":\"VApBbGljZQ==\"}\n"
          // key id=-1: an int key is signed
          + "{\"physicalPartitionId\":1,\"sequence\":" + ((3L << 32) | 8)
          + ",\"keyBytes\":\"/////w==\",\"value\":\"AQpBbGljZQ==\"}\n", "UTF-8");

      // (not through main, which adds a console appender to the root logger of the whole test run)
      System.setOut(new PrintStream(out, true, "UTF-8"));
      // The output is captured before this call, and standard output is restored in the finally
      // block even if decoding throws.
      DbusEventDeserializer.deserializeEvent(DbusEventDeserializer.configBuilder().setEventFileName(events.getPath())
          .setSchemaRootDirectory(registry.getPath()).setDbName("EspressoDB").setTableName("IdNamePair")
          .setDisplayData("true").build());
    }
    finally
    {
      System.setOut(stdout);
      FileUtils.deleteDirectory(dir);
    }
    // The scn is (3 << 32) | 7 = 12884901888 + 7 = 12884901895.
    Assert.assertTrue(out.toString("UTF-8").contains("partId=1, scn=12884901895, key=42, data={\"id\":42,\"name\":\"Alice\"}"),
        out.toString("UTF-8"));
    // The second event checks the sign: a key of all 1 bits prints as -1.
    Assert.assertTrue(out.toString("UTF-8").contains("key=-1, data={\"id\":-1,\"name\":\"Alice\"}"), out.toString("UTF-8"));
  }
}
