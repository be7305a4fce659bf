/*
 * Test helpers for FileBasedSchemaRegistry. One builds an empty schema directory layout under a
 * temporary directory and returns its built static config. The other loads a registry from a
 * schemas_registry directory and returns null if that fails.
 */
package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.schema.FileBasedSchemaRegistry;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;

import java.io.File;
import java.io.IOException;

import org.testng.Assert;

public final class SchemaRegistryTestUtils
{
  private SchemaRegistryTestUtils()
  {
  }

  /**
   * The root is set before the three subdirectories are read from the config. Each mkdirs must
   * return true, so the assertions fail if a directory already exists or cannot be created.
   */
  public static FileBasedSchemaRegistry.StaticConfig createEmptySchemaShell(final File tempDir)
  throws IOException, InvalidConfigException
  {
    final FileBasedSchemaRegistry.Config config = new FileBasedSchemaRegistry.Config();
    config.setRootSchemaDirectory(tempDir.getAbsolutePath());

    final File dbSchemaDirectory = config.getDBSchemaDirectory();
    Assert.assertTrue(dbSchemaDirectory.mkdirs());

    final File tableSchemaDirectory = config.getTableSchemaDirectory();
    Assert.assertTrue(tableSchemaDirectory.mkdirs());

    final File documentSchemaDirectory = config.getDocumentSchemaDirectory();
    Assert.assertTrue(documentSchemaDirectory.mkdirs());

    final FileBasedSchemaRegistry.StaticConfig staticConfig = config.build();

    // Marks the temporary root for deletion when the JVM exits.
    tempDir.deleteOnExit();

    return staticConfig;
  }

  /**
   * @return schema registry based on the schema files in the schemas_registry directory,
   *         or null if it can't be built
   */
  public static FileBasedSchemaRegistry getTestSchemaRegistry()
  {

    // use schemas_registry in the working directory if present, otherwise look two levels up
    File schemaDirLocationPlanA = new File("schemas_registry").getAbsoluteFile();
    boolean localDir = schemaDirLocationPlanA.exists();
    String prefix = "";

    // When schemas_registry is not in the working directory, the path becomes
    // ../../schemas_registry, two levels up.
    if (!localDir)
    {
      prefix = "../../";
    }
    File schemaDirLocation = new File(prefix + "schemas_registry");

    FileBasedSchemaRegistry.Config fbsrConfig = new FileBasedSchemaRegistry.Config();

    fbsrConfig.setRootSchemaDirectory(schemaDirLocation.getAbsolutePath());
    FileBasedSchemaRegistry schemaRetriever = null;
    try
    {
      schemaRetriever = new FileBasedSchemaRegistry(fbsrConfig.build());
    }
    catch (InvalidConfigException e)
    {
      // Config and parse errors are printed and swallowed, leaving schemaRetriever null for the
      // caller to check.
      e.printStackTrace();
    }
    catch (EspressoSchemaParseException e)
    {
      e.printStackTrace();
    }

    return schemaRetriever;
  }
}
