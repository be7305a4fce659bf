/*
 * Describes a versioned table within a database: its list of key parts, its auto-increment
 * settings, the key and name of the schema for its documents, its index granularity, its default
 * search field and its access type.
 */
package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;

import java.util.List;

public interface TableSchema 
{
  String getName();
  String getDBName();
  int    getVersion();
  List<KeyPartType> getKeyPartTypes();
  KeyPartType getKeyPartType(String name);
  Boolean isLastKeyPartAutoIncrement();
  KeyPartType.AutoIncrement getAutoIncrementType();

  // Key of the schema for the documents stored in the table
  PartitionAwareResourceKey getDocumentSchemaKey();
  String getDocumentSchemaName();
  IndexGranularity getIndexGranularity();
  String getDefaultSearchField();
  AccessType getAccessType();
}
