/*
 * Reads database, table and document schemas by database name plus schema name. Document schemas
 * can be fetched as the latest or a given version, checked for existence, or listed for a
 * database. The last four methods translate between numeric ids and table or database schemas at a
 * given version. Only documentSchemaExists declares no EspressoException.
 */
package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.EspressoException;

import java.util.List;

public interface SchemaRetriever 
{
  DBSchema getDBSchema(String dbName) throws EspressoException;
  TableSchema getTableSchema(String dbName, String tableName) throws EspressoException;
  DocumentSchema getLatestDocumentSchema(String dbName, String documentName) throws EspressoException;
  DocumentSchema getDocumentSchemaByVersion(String dbName, String documentName, int version) throws EspressoException;
  boolean documentSchemaExists(String dbName, String documentName, int version);
  List<TableSchema> getAllTableSchemas(String dbName) throws EspressoException;
  List<DocumentSchema> getAllDocumentSchemas(String dbName) throws EspressoException;
  
  // Functions to map table and dbSchema from Id to struct
  TableSchema getTableSchemaById(Integer tableSchemaId) throws EspressoException;
  Integer getIdForTableSchema(String dbName, String tableName, int version) throws EspressoException;
  DBSchema getDBSchemaById(Integer dbSchemaId) throws EspressoException;
  Integer getIdForDBSchema(String dbName, int version) throws EspressoException;

}
