/*
 * Registers successive versions of one document schema in a file-based registry rooted in a fresh
 * temp directory. A compatible version 2 is written to its own version file and becomes the
 * latest. An incompatible version 3 is refused, with a cause that names the offending field, and
 * the latest version stays at 2. The finally block deletes the temp directory whatever the
 * outcome.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

public class FileBasedSchemaRegistryTest
{
  /**
   * Builds a record schema named Profile in database MyDB with the given version. fields is a
   * comma-separated list of field objects spliced into the array.
   */
  private static DocumentSchemaImpl doc(int version, String fields) throws EspressoSchemaParseException
  {
    return new DocumentSchemaImpl("MyDB",
        "{\"type\":\"record\",\"name\":\"Profile\",\"version\":" + version + ",\"fields\":[" + fields + "]}");
  }

  @Test
  public void testDocumentSchemaEvolution() throws Exception
  {
    File root = Files.createTempDirectory("schemas").toFile();
    try
    {
      FileBasedSchemaRegistry registry =
          new FileBasedSchemaRegistry(new FileBasedSchemaRegistry.StaticConfig(root, 1000, null));

      registry.createDocumentSchema(doc(1, "{\"name\":\"id\",\"type\":\"int\"}"));
      // int widened to long, new field with a default: old documents stay readable
      registry.createDocumentSchema(doc(2, "{\"name\":\"id\",\"type\":\"long\"},"
                                           + "{\"name\":\"email\",\"type\":\"string\",\"default\":\"\"}"));
      // Each accepted version is stored as schemata/document/<db>/<record>/<version>.json under
      // the registry root.
      Assert.assertTrue(new File(root, "schemata/document/MyDB/Profile/2.json").exists());
      Assert.assertEquals(registry.getLatestDocumentSchema("MyDB", "Profile").getVersion(), 2);

      // new field without a default cannot be filled from old documents
      try
      {
        registry.createDocumentSchema(doc(3, "{\"name\":\"id\",\"type\":\"long\"},"
                                             + "{\"name\":\"email\",\"type\":\"string\",\"default\":\"\"},"
                                             + "{\"name\":\"age\",\"type\":\"int\"}"));
        Assert.fail("incompatible schema accepted");
      }
      catch (EspressoSchemaParseException e)
      {
        // The cause names the field as record.field. Its message is also passed as the assertion
        // text, so a failure shows what was actually reported.
        Assert.assertTrue(e.getCause().getMessage().contains("Profile.age"), e.getCause().getMessage());
      }
      // The refused version 3 leaves no trace, and the latest version is still 2.
      Assert.assertEquals(registry.getLatestDocumentSchema("MyDB", "Profile").getVersion(), 2);
    }
    finally
    {
      FileUtils.deleteDirectory(root);
    }
  }
}
