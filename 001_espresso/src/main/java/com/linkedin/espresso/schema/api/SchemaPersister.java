/*
 * Writes schemas at three levels: database, table and document. Each create method takes a schema
 * implementation object and returns one. Each delete method names the schema by database name,
 * schema name where needed, and version, and returns a boolean. All of them may throw
 * EspressoException.
 */
package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.TableSchemaImpl;

public interface SchemaPersister 
{
  DBSchemaImpl createDBSchema(DBSchemaImpl schema) throws EspressoException;
  TableSchemaImpl createTableSchema(TableSchemaImpl schema) throws EspressoException;
  DocumentSchemaImpl createDocumentSchema(DocumentSchemaImpl schema) throws EspressoException;
  boolean deleteDBSchema(String dbName, int version) throws EspressoException;
  boolean deleteTableSchema(String dbName, String tableSchemaName, int version) throws EspressoException;
  boolean deleteDocumentSchema(String dbName, String documentSchemaName, int version) throws EspressoException;
}
