/*
 * Base class for schema resources that keeps the partition-aware key itself while handing the base
 * resource its partition-unaware form; subclasses supply the name and version.
 */
package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;

public abstract class EspressoSchema extends Resource
{
  private final PartitionAwareResourceKey _key;
  
  public EspressoSchema(PartitionAwareResourceKey key, byte[] value, long timestamp, String etag, int schemaVersion)
  {
    super(key.getPartitionUnawareKey(), value, timestamp, etag, schemaVersion);
    _key = key;
    
  }

  public PartitionAwareResourceKey getPartitionAwareResourceKey()
  {
    return _key;
  }
  
  public abstract int getVersion();

  public abstract String getName();

  /**
   * Builds the descriptor from the URI of the key held by the base resource, not from the
   * partition-aware key.
   */
  public SchemaDescriptor getDescriptor()
  {
    return SchemaDescriptor.fromURI(getKey().toURI());
  }

}
