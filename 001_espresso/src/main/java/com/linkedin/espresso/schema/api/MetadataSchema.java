package com.linkedin.espresso.schema.api;

/**
 * A versioned metadata schema, kept in the metadata table of the schemata database
 * under the key /schemata/metadata/{name}/{version}.
 */
public interface MetadataSchema
{
  String getName();
  int getVersion();
}
