package com.linkedin.espresso.schema.impl;

/**
 * Types of V3 Espresso resources (dbs, tables, document schemas) that have associated V3 schemas
 */
public enum EspressoSchemaType
{
  DBSchema(SchemaConstants.DB_SCHEMA_TABLE_NAME),
  TableSchema(SchemaConstants.TABLE_SCHEMA_TABLE_NAME),
  /**
   * MutableTableSchema accepts only TableSchema as the schemaType of a table body.
   */
  DocumentSchema(SchemaConstants.DOCUMENT_SCHEMA_TABLE_NAME),
  MetadataSchema(SchemaConstants.METADATA_SCHEMA_TABLE_NAME);

  private final String _path;

  private EspressoSchemaType(String path)
  {
    _path = path;
  }

  /** The table of the schemata database that holds schemas of this type */
  public String getPath()
  {
    return _path;
  }
}
