/*
 * Builds a metadata schema from a stored resource. The resource's key must have exactly two parts,
 * the name and the version. The version must parse as an int. The superclass receives the
 * resource's value, timestamp, etag and schema version. A key of the wrong length or a version
 * that is not a number raises EspressoSchemaParseException.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.MetadataSchema;

/**
 * A metadata schema stored under /schemata/metadata/{name}/{version}; the value is its JSON content.
 */
public class MetadataSchemaImpl extends EspressoSchema implements MetadataSchema
{
  private final String _name;
  private final int _version;

  public MetadataSchemaImpl(Resource resource) throws EspressoSchemaParseException
  {
    // Java requires super to run first, so the key's shape is checked only after the superclass
    // has been built from it.
    super(new PartitionAwareResourceKey(resource.getKey(), 2, SchemaConstants.DEFAULT_SCHEMA_PARTITION),
          resource.getValue(), resource.getTimestamp(), resource.getEtag(), resource.getSchemaVersion());
    String[] keyParts = resource.getKey().getKeyParts();
    if (keyParts.length != 2)
    {
      throw new EspressoSchemaParseException("Expected key to be two parts, got " + keyParts.length
          + " full key = " + resource.getKey());
    }
    _name = keyParts[0];
    try
    {
      // Example: key parts ["Foo", "3"] give name Foo and version 3, while "v3" fails to parse.
      _version = Integer.parseInt(keyParts[1]);
    }
    catch (NumberFormatException e)
    {
      throw new EspressoSchemaParseException("Error while parsing version " + keyParts[1]);
    }
  }

  public String getName()
  {
    return _name;
  }

  public int getVersion()
  {
    return _version;
  }
}
