package com.linkedin.espresso.schema.impl;

/**
 * Types of V3 Espresso resources (dbs, tables, document schemas) that have associated V3 schemas
 */
public enum EspressoSchemaType
{
  DBSchema,
  TableSchema,
  DocumentSchema
}
