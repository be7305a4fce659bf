/*
 * Drives the offline schema tools over schema files laid out the way a file schema registry keeps
 * them. Helpers write JSON under schemata/ in a temp directory, and out captures what a tool's
 * main prints to standard output. The tests cover four things: validation and its error messages,
 * reading a db schema property, id bootstrap numbering, and the partition finder.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.schema.SchemaIdMappingStore;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.PropertyJsonComparator;
import com.linkedin.helix.store.PropertyJsonSerializer;
import com.linkedin.helix.store.file.FilePropertyStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.testng.Assert;
import org.testng.annotations.Test;

/** The offline tools over schema files in the layout of a file schema registry */
public class SchemaFileToolsTest
{
  /**
   * Lets a lambda that calls a tool's main throw checked exceptions.
   */
  private interface Main
  {
    void run() throws Exception;
  }

  /**
   * Swaps System.out for a buffer, runs main, and restores the old stream in finally even when
   * main throws. It returns the captured text, decoded with the platform default charset.
   */
  private static String out(Main main) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush makes each println reach the buffer before it is read.
    System.setOut(new PrintStream(bytes, true));
    try
    {
      main.run();
    }
    finally
    {
      System.setOut(old);
    }
    return bytes.toString();
  }

  /**
   * Writes json to schemata/<path>.json under root, creating the parent directories first.
   */
  private static File write(File root, String path, String json) throws Exception
  {
    File f = new File(root, "schemata/" + path + ".json");
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), json.getBytes("UTF-8"));
    return f;
  }

  /**
   * Writes db B before db A, so the bootstrap test shows that numbering follows key order and not
   * write order. It also adds table T of database A.
   */
  private static File dbSchemas() throws Exception
  {
    File root = Files.createTempDirectory("schemas").toFile();
    for (String db : new String[] { "B", "A" })
    {
      write(root, "db/" + db + "/1", "{\"schemaType\":\"DBSchema\",\"name\":\"" + db
          + "\",\"version\":1,\"partitionType\":\"HASH\",\"numBuckets\":16}");
    }
    write(root, "table/A/T/1", "{\"schemaType\":\"TableSchema\",\"name\":\"T\",\"version\":1,"
        + "\"recordType\":\"/schemata/document/A/T\",\"resourceKeyParts\":[{\"name\":\"id\",\"type\":\"INT\"}]}");
    return root;
  }

  /** SchemaValidator: a document schema with its indexed fields; the errors it reports */
  @Test
  public void testSchemaValidator() throws Exception
  {
    File root = Files.createTempDirectory("schemas").toFile();
    // The field object is left unclosed, so callers can append more attributes before the closing
    // brace.
    String field = "{\"name\":\"title\",\"type\":\"string\",\"indexType\":\"text\"";
    File doc = write(root, "document/A/T/1", "{\"type\":\"record\",\"name\":\"T\",\"version\":1,\"fields\":[" + field + "}]}");
    DocumentSchema schema = (DocumentSchema) SchemaValidator.validate(doc, SchemaValidator.buildURI("doc", "A", null, "T", 1));
    // The field declared with indexType text is the only secondary key field.
    Assert.assertEquals(schema.getSecondaryKeyFields().keySet().toString(), "[title]");

    // This version adds indexSpec on top of indexType on the same field, which must be refused
    // with a message starting "Specify only one".
    File bad = write(root, "document/A/T/2", "{\"type\":\"record\",\"name\":\"T\",\"version\":2,\"fields\":[" + field
        + ",\"indexSpec\":\"index=ANALYZED\"}]}");
    // A table schema without resourceKeyParts must be refused with a message starting "Missing
    // resourceKeyParts".
    File noKeys = write(root, "table/A/T/1", "{\"schemaType\":\"TableSchema\",\"name\":\"T\",\"version\":1,"
        + "\"recordType\":\"/schemata/document/A/T\"}");
    // Each case gives a file, the URI to validate it under, and the expected start of the error
    // message.
    for (Object[] c : new Object[][] { { bad, "/schemata/document/A/T/2", "Specify only one" },
                                       { noKeys, "/schemata/table/A/T/1", "Missing resourceKeyParts" } })
    {
      try
      {
        SchemaValidator.validate((File) c[0], (String) c[1]);
        Assert.fail(c[1] + " accepted");
      }
      catch (EspressoSchemaParseException e)
      {
        Assert.assertTrue(e.getMessage().startsWith((String) c[2]), e.getMessage());
      }
    }
    // With a table name and a null document name, the URI is built from kind, database, table and
    // version.
    Assert.assertEquals(SchemaValidator.buildURI("table", "A", "T", null, 2), "/schemata/table/A/T/2");
  }

  /** SchemaParser prints the number of buckets of a db schema */
  @Test
  public void testSchemaParser() throws Exception
  {
    String root = dbSchemas().getPath();
    // Database A has 16 buckets, so the tool prints 16 followed by a newline.
    Assert.assertEquals(out(() -> SchemaParser.main(new String[] { "-S", root, "-D", "A", "-P", "numBuckets" })), "16\n");
  }

  /** SchemaIdMappingBootstrap numbers the db and table schemas of a file registry in key order */
  @Test
  public void testSchemaIdMappingBootstrapFileMode() throws Exception
  {
    File root = dbSchemas();
    SchemaIdMappingBootstrap.main(new String[] { "--mode", "file", "--schemaRoot", root.getPath() });

    SchemaIdMappingStore store = new SchemaIdMappingStore(new FilePropertyStore<ZNRecord>(
        new PropertyJsonSerializer<ZNRecord>(ZNRecord.class), new File(root, "schema_id_mapping").getPath(),
        new PropertyJsonComparator<ZNRecord>(ZNRecord.class)));
    // A gets id 0 and B gets 1 even though B was written first. Table schemas are numbered
    // separately, starting again at 0.
    Assert.assertEquals(store.getIdForSchemaKey("/schemata/db/A/1", "db"), Integer.valueOf(0));
    Assert.assertEquals(store.getIdForSchemaKey("/schemata/db/B/1", "db"), Integer.valueOf(1));
    Assert.assertEquals(store.getIdForSchemaKey("/schemata/table/A/T/1", "table"), Integer.valueOf(0));
  }

  /** PartitionFindOuter: the keys among 0..299 that FNV-hash to partition 2 of 128 */
  @Test
  public void testPartitionFindOuter() throws Exception
  {
    Assert.assertEquals(out(() -> PartitionFindOuter.main(new String[0])), "Partition = 292\n");
    // A null key gives -1 instead of a partition number.
    Assert.assertEquals(PartitionFindOuter.partitionFinder(128, null), -1);
  }
}
