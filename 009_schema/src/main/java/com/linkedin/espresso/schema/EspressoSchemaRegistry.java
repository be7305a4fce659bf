/*
 * Combines schema storage, schema change notification and local indexed read-write store access
 * into one interface, and adds no members of its own.
 */
package com.linkedin.espresso.schema;

import com.linkedin.espresso.schema.api.SchemaStore;
import com.linkedin.espresso.schema.impl.SchemaChangeNotifier;
import com.linkedin.espresso.store.LocalIndexedReadWriteStore;

public interface EspressoSchemaRegistry extends SchemaStore, SchemaChangeNotifier, LocalIndexedReadWriteStore
{

}
