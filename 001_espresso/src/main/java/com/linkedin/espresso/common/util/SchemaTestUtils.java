package com.linkedin.espresso.common.util;

import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.schema.FileBasedSchemaRetriever;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.testng.Assert;

public class SchemaTestUtils
{

  /**
   * Makes a new directory under java.io.tmpdir named by a random UUID. It tries at most 9 names
   * that do not already exist, then throws IOException.
   */
  public static File createTempDir() throws IOException
  {
    // Get location of temp directory as defined in OS
    File sysTempDir = new File(System.getProperty("java.io.tmpdir"));
    final int maxAttempts = 9;
    int attemptCount = 0;
    // Loop until we find a unique directory name, up to maxAttempts
    File newTempDir;
    do
    {
      // Increment for each attempt
      attemptCount++;

      // After maxAttempts, give up, it can't reasonably find a unique name
      if (attemptCount > maxAttempts)
      {
        // Reached only when nine UUID names in a row were already taken.
        throw new IOException("The highly improbable has occurred! " +
                              "Failed to create a unique temporary directory after " +
                              maxAttempts + " attempts.");
      }

      // Generate a new string to try that is very likely to be unique
      String dirName = UUID.randomUUID().toString();

      // Put new string in temp directory
      newTempDir = new File(sysTempDir, dirName);
    } while (newTempDir.exists());

    // Actually make the directory
    if (newTempDir.mkdirs())
    {
      return newTempDir;
    }
    else
    {
      // A false result from mkdirs is not retried with another name.
      throw new IOException("Failed to create temp dir named " +
                            newTempDir.getAbsolutePath());
    }
  }

  /**
   * Roots a config at tempDir and creates its DB, table and document schema directories before
   * build(). Each mkdirs is asserted true, so the test fails if any of them already exists.
   */
  public static FileBasedSchemaRetriever.StaticConfig createEmptySchemaShell(File tempDir) throws IOException, InvalidConfigException
  {
    FileBasedSchemaRetriever.Config config = new FileBasedSchemaRetriever.Config();
    config.setRootSchemaDirectory(tempDir.getAbsolutePath());
    File dbSchemaDirectory = config.getDBSchemaDirectory();
    Assert.assertTrue(dbSchemaDirectory.mkdirs());
    File tableSchemaDirectory = config.getTableSchemaDirectory();
    Assert.assertTrue(tableSchemaDirectory.mkdirs());
    File documentSchemaDirectory = config.getDocumentSchemaDirectory();
    Assert.assertTrue(documentSchemaDirectory.mkdirs());
    FileBasedSchemaRetriever.StaticConfig staticConfig = config.build();
    tempDir.deleteOnExit();
    
    return staticConfig;
  }
  
  /**
   * Uses schemas_registry under the working directory, or ../../schemas_registry if that is
   * absent. Returns null if build or start throws, since those errors are only printed.
   */
  public static FileBasedSchemaRetriever getTestSchemaRetriever()
  {
    // Locate the test schemas_registry folder: use the local one if present,
    // otherwise look two directories up.
    File schemaDirLocationPlanA = new File("schemas_registry").getAbsoluteFile();
    boolean localDir = schemaDirLocationPlanA.exists();
    String prefix = "";
    if (!localDir)
    {
      prefix = "../../";
    }
    File schemaDirLocation = new File(prefix + "schemas_registry");
    FileBasedSchemaRetriever.Config fbsrConfig = new FileBasedSchemaRetriever.Config();
    fbsrConfig.setRootSchemaDirectory(schemaDirLocation.getAbsolutePath());
    FileBasedSchemaRetriever schemaRetriever = null;
    try {
      schemaRetriever = new FileBasedSchemaRetriever(fbsrConfig.build());
      schemaRetriever.start();
    } catch (InvalidConfigException e) {
      e.printStackTrace();
    } catch (EspressoSchemaParseException e) {
      e.printStackTrace();
    }
    return schemaRetriever;
  }
  /**
   * Same lookup and null-on-error behaviour as getTestSchemaRetriever, rooted at
   * schemas_registry/espresso_test.
   */
  public static FileBasedSchemaRetriever getTestSchemaRetrieverForTestSchemas()
  {
    // Locate the test schemas folder: use the local one if present,
    // otherwise look two directories up.
    File schemaDirLocationPlanA = new File("schemas_registry/espresso_test").getAbsoluteFile();
    boolean localDir = schemaDirLocationPlanA.exists();
    String prefix = "";
    if (!localDir)
    {
      prefix = "../../";
    }
    File schemaDirLocation = new File(prefix + "schemas_registry/espresso_test");
    FileBasedSchemaRetriever.Config fbsrConfig = new FileBasedSchemaRetriever.Config();
    fbsrConfig.setRootSchemaDirectory(schemaDirLocation.getAbsolutePath());
    FileBasedSchemaRetriever schemaRetriever = null;
    try {
      schemaRetriever = new FileBasedSchemaRetriever(fbsrConfig.build());
      schemaRetriever.start();
    } catch (InvalidConfigException e) {
      e.printStackTrace();
    } catch (EspressoSchemaParseException e) {
      e.printStackTrace();
    }
    return schemaRetriever;
  }
}
