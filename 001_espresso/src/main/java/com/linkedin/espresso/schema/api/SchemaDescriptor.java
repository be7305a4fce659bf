package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.schema.impl.EspressoSchemaType;
import com.linkedin.espresso.schema.impl.SchemaConstants;

/**
 * Names one schema in the schemata database: its type (the schemata table) and its key parts,
 * e.g. /schemata/document/MyDB/MyDoc/2 is the document schema MyDoc version 2 of database MyDB.
 * The last key part is always the version.
 */
public class SchemaDescriptor
{
  private final EspressoSchemaType _type;
  private final String[] _keyParts;

  public SchemaDescriptor(EspressoSchemaType type, String[] keyParts)
  {
    _type = type;
    _keyParts = keyParts;
  }

  /**
   * Parses a schema URI of the form /schemata/{db|table|document|metadata}/{key parts}/{version}
   * @throws IllegalArgumentException if the URI does not name a schema of the schemata database
   */
  public static SchemaDescriptor fromURI(String uri)
  {
    PartitionUnawareResourceKey key;
    try
    {
      key = PartitionUnawareResourceKey.fromURI(uri);
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException("Bad schema URI: " + uri, e);
    }
    if (!SchemaConstants.SCHEMA_DB_NAME.equals(key.getDbName()))
    {
      throw new IllegalArgumentException("Not a schema URI: " + uri);
    }
    for (EspressoSchemaType type : EspressoSchemaType.values())
    {
      if (type.getPath().equals(key.getTableName()))
      {
        if (key.getKeyParts().length == 0)
        {
          throw new IllegalArgumentException("No key parts in schema URI: " + uri);
        }
        return new SchemaDescriptor(type, key.getKeyParts());
      }
    }
    throw new IllegalArgumentException("Unknown schema type " + key.getTableName() + " in URI: " + uri);
  }

  public EspressoSchemaType getType()
  {
    return _type;
  }

  public String[] getKeyParts()
  {
    return _keyParts;
  }

  /** URI of the collection holding all versions of this schema (the URI without the version) */
  public String getCollectionURI()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("/").append(SchemaConstants.SCHEMA_DB_NAME).append("/").append(_type.getPath());
    for (int i = 0; i < _keyParts.length - 1; i++)
    {
      sb.append("/").append(_keyParts[i]);
    }
    return sb.toString();
  }

  @Override
  public String toString()
  {
    return getCollectionURI() + "/" + _keyParts[_keyParts.length - 1];
  }
}
