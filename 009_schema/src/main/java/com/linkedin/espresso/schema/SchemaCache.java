/*
 * Combines schema retrieval, schema change notification and local indexed reads into one cache
 * type.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.impl.SchemaChangeListener;
import com.linkedin.espresso.store.LocalIndexedReadStore;

public interface SchemaCache extends SchemaRetriever, SchemaChangeListener, LocalIndexedReadStore
{
}
