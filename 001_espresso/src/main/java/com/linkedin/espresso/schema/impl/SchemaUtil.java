/*
 * Turns a schema descriptor and its stored bytes into a typed schema object. The descriptor's type
 * path and key parts form a resource key in the schema database. The bytes are wrapped in a
 * Resource together with their CRC and the minimum version. The descriptor's type then picks the
 * implementation class.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.SchemaDescriptor;

public class SchemaUtil
{
  private SchemaUtil()
  {
  }

  /**
   * Builds the schema object (DB, table, document or metadata schema) that the descriptor names
   * from its stored content.
   */
  public static EspressoSchema createEspressoSchema(SchemaDescriptor descriptor, byte[] content, long lastModified)
      throws EspressoSchemaParseException
  {
    PartitionUnawareResourceKey key = new PartitionUnawareResourceKey(SchemaConstants.SCHEMA_DB_NAME,
                                                                      descriptor.getType().getPath(),
                                                                      descriptor.getKeyParts());
    // The checksum is computed from the same bytes the schema is built from, so the two always
    // match.
    Resource resource = new Resource(key, content, lastModified, BlobUtils.getCRC(content), SchemaConstants.MIN_VERSION);
    // Only three types have their own case; every other type, including any added to the enum
    // later, becomes a metadata schema.
    switch (descriptor.getType())
    {
      case DBSchema:
        return new DBSchemaImpl(resource);
      case TableSchema:
        return new TableSchemaImpl(resource);
      case DocumentSchema:
        return new DocumentSchemaImpl(resource);
      default:
        return new MetadataSchemaImpl(resource);
    }
  }
}
