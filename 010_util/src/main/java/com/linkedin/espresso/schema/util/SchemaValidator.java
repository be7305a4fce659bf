package com.linkedin.espresso.schema.util;

import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;

import java.io.File;

/**
 * Helper class for verifying JSON schema files for DB, table, and document schemas.
 */
public class SchemaValidator
{
  public static void main(String[] args) throws Exception
  {
    if(args.length != 6)
    {
      printUsage();
      System.exit(0);
    }

    int i = 0;
    String dbName = args[i++];
    String tableName = args[i++];
    String docName = args[i++];
    int version = Integer.parseInt(args[i++]);
    String schemaType = args[i++];
    String jsonFile = args[i++];

    System.out.println(String.format("Inputs: db=%s, table=%s, doc=%s, version=%d, schemaType=%s, file=%s",
                           dbName, tableName, docName, version, schemaType, jsonFile));

    String uri = buildURI(schemaType, dbName, tableName, docName, version);
    System.out.println(String.format("URI=%s", uri));
    System.out.println();

    validate(new File(jsonFile), uri);
  }

  /**
   * Build a URI given the schemaType and the pieces needed to create the URI.
   * @param type can be one of 'db', 'table', or 'doc'
   * @param dbName database name
   * @param tableName table name
   * @param docName document name
   * @param version version number
   * @return A URI string of the form /schemata/db/...
   */
  public static String buildURI(String type, String dbName, String tableName, String docName, int version)
  {
    if("db".equals(type))
    {
      return String.format("/schemata/db/%s/%d", dbName, version);
    }
    else if("table".equals(type))
    {
      return String.format("/schemata/table/%s/%s/%d", dbName, tableName, version);
    }
    else if("doc".equals(type))
    {
      return String.format("/schemata/document/%s/%s/%d", dbName, docName, version);
    }

    throw new IllegalArgumentException(String.format("type '%s' is not known. Can only handle db, doc, table", type));
  }

  /**
   * Deduce the schema's type and try to load up the file
   * @param f file that describe the schema
   * @param uri the URI that the given json file describes.
   * @return The newly created schema object.
   * @throws Exception if the file cannot be loaded as a schema of the deduced type
   */
  public static EspressoSchema validate(File f, String uri) throws Exception
  {
    PartitionUnawareResourceKey key = PartitionUnawareResourceKey.fromURI(uri);

    if(uri.startsWith("/schemata/db/"))
    {
      DBSchemaImpl dbSchema = DBSchemaImpl.fromFile(key, f);
      System.out.println("Valid DB schema");
      return dbSchema;
    }

    if(uri.startsWith("/schemata/table/"))
    {
      TableSchemaImpl tableSchema = TableSchemaImpl.fromFile(key, f);
      System.out.println("Valid table schema:");
      return tableSchema;
    }

    if(uri.startsWith("/schemata/document/"))
    {
      DocumentSchemaImpl documentSchema = DocumentSchemaImpl.fromFile(key, f);
      System.out.println("Valid document schema:");
      System.out.println(documentSchema.getAvroSchema());
      return documentSchema;
    }

    throw new IllegalArgumentException(String.format("URI '%s' is not known. Can only handle db, doc, table URIs", uri));
  }

  private static void printUsage()
  {
    System.out.println("USAGE: SchemaValidator <dbName> <tableName> <docName> <version> <schemaType> <jsonFile>");
    System.out.println("  dbName is the database name");
    System.out.println("  tableName is the table name");
    System.out.println("  docName is the document name");
    System.out.println("  schemaType is one of db, doc, or table");
    System.out.println("  version is the expected version number (1, 2, 3,...) of the object in jsonFile");
    System.out.println("  jsonFile is the full path to the JSON file describing the given schema");
  }
}
