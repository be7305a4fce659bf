/*
 * Combines schema reading and writing with an isValid check.
 */
package com.linkedin.espresso.schema.api;

public interface SchemaStore extends SchemaRetriever, SchemaPersister
{
  boolean isValid();
}
