/*
 * Represents a stored table schema record. The constructor hands key, raw bytes, timestamp, etag
 * and version to EspressoSchema and parses the bytes into a MutableTableSchema, to which the
 * TableSchema accessors delegate. Static factories build instances from a generic Resource, a file
 * on disk or an edited MutableTableSchema; the last two compute the etag as a CRC of the bytes.
 * Equality and hashing depend only on the parsed schema, not on timestamp or etag, and
 * SchemaValidator relies on this in its equal-or-conflict checks.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.schema.api.AccessType;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.TableSchema;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class TableSchemaImpl extends EspressoSchema implements TableSchema
{
  /**
   * Passed as the second argument of every PartitionAwareResourceKey built in this class, together
   * with the default schema partition 0.
   */
  private static final int    partition = 3;
  private final MutableTableSchema _mutableSchema;

  /**
   * Hands out the result of deepCopy() rather than the field itself; fromMutableTableSchema turns
   * an edited schema back into a TableSchemaImpl.
   */
  public MutableTableSchema getMutableTableSchema()
  {
    return _mutableSchema.deepCopy();
  }
  
  public TableSchemaImpl(PartitionAwareResourceKey key,
                         byte[] value,
                         long timestamp,
                         String etag,
                         int schemaVersion) throws EspressoSchemaParseException
  {
    super(key, value, timestamp, etag, schemaVersion);
    // Parses the value bytes against the partition-unaware form of the key.
    _mutableSchema = new MutableTableSchema(key.getPartitionUnawareKey(), value);
  }
  
  public TableSchemaImpl(Resource tableSchemaResource) throws EspressoSchemaParseException
  {
    // Wraps the resource's key with the fixed partition values; the value, timestamp, etag and
    // schema version are taken straight from the resource.
    this(new PartitionAwareResourceKey(tableSchemaResource.getKey(), partition, SchemaConstants.DEFAULT_SCHEMA_PARTITION),
         tableSchemaResource.getValue(),
         tableSchemaResource.getTimestamp(),
         tableSchemaResource.getEtag(),
         tableSchemaResource.getSchemaVersion());
  }
  
  @Override
  public String getName()
  {
    return _mutableSchema.getName();
  }

  @Override
  public String getDBName()
  {
    return _mutableSchema.getDBName();
  }

  @Override
  public int getVersion()
  {
    return _mutableSchema.getVersion();
  }
  
  @Override
  public List<KeyPartType> getKeyPartTypes()
  {
    return _mutableSchema.getKeyPartTypes();
  }
  
  @Override
  public KeyPartType.AutoIncrement getAutoIncrementType()
  {
    return _mutableSchema.getAutoIncrementType();
  }

  @Override
  public Boolean isLastKeyPartAutoIncrement()
  {
    return _mutableSchema.isLastKeyPartAutoIncrement();
  }

  @Override
  public PartitionAwareResourceKey getDocumentSchemaKey()
  {
    return _mutableSchema.getDocumentSchemaKey();
  }
  
  @Override
  public String getDocumentSchemaName()
  {
    // Returns the last part of the document schema key, whatever the key's length.
    return _mutableSchema.getDocumentSchemaKey().getKeyParts()[_mutableSchema.getDocumentSchemaKey().getKeyParts().length - 1];
  }
  
  @Override
  public IndexGranularity getIndexGranularity()
  {
    return _mutableSchema.getIndexGranularity();
  }
  
  @Override
  public String getDefaultSearchField()
  {
    return _mutableSchema.getDefaultSearchField();
  }
  
  /**
   * Returns the argument itself when it is already a TableSchemaImpl and parses it when it carries
   * a value. A resource whose value is null yields null.
   */
  public static TableSchemaImpl fromResource(Resource tableSchemaResource) throws EspressoSchemaParseException
  {
    if (tableSchemaResource instanceof TableSchemaImpl)
    {
      TableSchemaImpl tableSchema = (TableSchemaImpl)tableSchemaResource;
      return tableSchema;
    }
    
    if (tableSchemaResource.getValue() != null)
    {
      TableSchemaImpl tableSchema = new TableSchemaImpl(tableSchemaResource);
      return tableSchema;
    }

    return null;
  }

  public static TableSchemaImpl fromFile(PartitionUnawareResourceKey key,
                         File fileName) throws EspressoSchemaParseException
  {
    byte[] schemaBytes = null;
    try
    {
      // An I/O failure is rethrown as EspressoSchemaParseException naming the file's absolute
      // path.
      schemaBytes = FileUtils.readFileToByteArray(fileName);
    } catch (IOException e)
    {
      throw new EspressoSchemaParseException("Failed to Read file " + fileName.getAbsolutePath() + " to byte array ", e);
    }
    // The etag is the CRC of the file bytes, the timestamp is the file's last-modified time, and
    // the version is MIN_VERSION, 1.
    String etag = BlobUtils.getCRC(schemaBytes);
    return new TableSchemaImpl(new PartitionAwareResourceKey(key, partition, SchemaConstants.DEFAULT_SCHEMA_PARTITION),
                               schemaBytes,
                               fileName.lastModified(),
                               etag,
                               SchemaConstants.MIN_VERSION);

  }
  
  public static TableSchemaImpl fromMutableTableSchema(MutableTableSchema mutableSchema)
  {
    PartitionUnawareResourceKey key = mutableSchema.getTableKey();
    // getBytes() with no argument encodes the text in the platform default charset.
    byte[] valueBytes = mutableSchema.getValueString().getBytes();
    String etag = BlobUtils.getCRC(valueBytes);
    
    try
    {
      // Stamped with the current time and version 1. A parse failure here is rethrown as an
      // unchecked RuntimeException, so this factory declares no checked exception.
      return new TableSchemaImpl(new PartitionAwareResourceKey(key, partition, SchemaConstants.DEFAULT_SCHEMA_PARTITION),
                               valueBytes,
                               System.currentTimeMillis(),
                               etag,
                               SchemaConstants.MIN_VERSION);
    } catch (EspressoSchemaParseException e)
    {
      throw new RuntimeException("Unexpected schema parse exception", e);
    }
  }

  /**
   * Hash derived only from the parsed schema, matching equals.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((_mutableSchema == null) ? 0 : _mutableSchema.hashCode());
    return result;
  }

  /**
   * Two instances are equal exactly when their parsed schemas are equal, so records with different
   * timestamps or etags but the same definition compare equal.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof TableSchemaImpl))
      return false;
    TableSchemaImpl other = (TableSchemaImpl) obj;
    if (_mutableSchema == null)
    {
      if (other._mutableSchema != null)
        return false;
    } else if (!_mutableSchema.equals(other._mutableSchema))
      return false;
    return true;
  }

  @Override
  public KeyPartType getKeyPartType(String keyPartName)
  {
    return _mutableSchema.getKeyPartType(keyPartName);
  }

  @Override
  public AccessType getAccessType()
  {
    return _mutableSchema.getAccessType();
  }

}
