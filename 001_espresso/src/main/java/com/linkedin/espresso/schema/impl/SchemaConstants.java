/*
 * Holds shared constants for the schema store: the schema database and its table names, key-part
 * limits, the default version, partition and index settings, and store paths built from those
 * names. The private constructor keeps it a holder of static fields only.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.schema.api.IndexGranularity;

public class SchemaConstants
{
  
  private SchemaConstants()
  {
    // so no one instantiates it.
  }

  public static final String SCHEMA_DB_NAME = "schemata";
  public static final String DB_SCHEMA_TABLE_NAME = "db";
  public static final String TABLE_SCHEMA_TABLE_NAME = "table";
  public static final String DOCUMENT_SCHEMA_TABLE_NAME = "document";
  public static final String METADATA_SCHEMA_TABLE_NAME = "metadata";
  public static final String BLOB_DOCUMENT_SCHEMA_NAME = "blob"; 
  /**
   * Upper bounds on key parts: document and table schema keys allow up to three parts, database
   * schema keys up to two.
   */
  public static final int MAX_KEY_PARTS_IN_DOCUMENT_SCHEMA = 3;
  public static final int MAX_KEY_PARTS_IN_TABLE_SCHEMA = 3;
  public static final int MAX_KEY_PARTS_IN_DB_SCHEMA = 2;
  
  /**
   * Lowest schema version; TableSchemaImpl uses it as the version for schemas built from a file or
   * from a MutableTableSchema.
   */
  public static final int MIN_VERSION = 1;
  public static final String DOCUMENT_SCHEMA_STORAGE_ENCODING_FIELD_NAME = "storageEncoding";
  public static final String DOCUMENT_SCHEMA_NAME_FIELD = "name";

  public static final int DEFAULT_SCHEMA_PARTITION = 0;

  /**
   * Granularity used when none is given, set to the partition level.
   */
  public static final IndexGranularity DEFAULT_INDEX_GRANULARITY = new IndexGranularity(IndexGranularity.Type.Partition);
  public static final String DEFAULT_SEARCH_FIELD = "__DEFAULT__";

  /**
   * Each path joins the schema database name with a table name, so this one evaluates to
   * "/schemata/db" and the next two to "/schemata/table" and "/schemata/document".
   */
  public static final String SCHEMA_DB_TABLE_PATH = "/" + SCHEMA_DB_NAME + "/" + DB_SCHEMA_TABLE_NAME;
  public static final String SCHEMA_TAB_TABLE_PATH = "/" + SCHEMA_DB_NAME + "/" + TABLE_SCHEMA_TABLE_NAME;
  public static final String SCHEMA_DOC_TABLE_PATH = "/" + SCHEMA_DB_NAME + "/" + DOCUMENT_SCHEMA_TABLE_NAME;
  
  public static final String ID_GENERATOR = "id_generator";
  public static final String SCHEMA_ID_MAPPING_STORE = "schema_id_mapping";
  public static final String SCHEMA_TO_ID_MAPPING = "schema_to_id";
  public static final String ID_TO_SCHEMA_MAPPING = "id_to_schema";
}
