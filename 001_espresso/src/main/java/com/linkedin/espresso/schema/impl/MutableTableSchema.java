/*
 * Parses and validates table schema JSON into a TableSchemaBean paired with a three-part table key
 * of database, table and version. Both constructors go through reset, which stores the key and
 * bean, then refreshLocalState, which derives and checks the version, document schema key, index
 * settings, auto-increment type and access type. Accessors read those derived fields or go
 * straight to the key and bean. deepCopy and switchDatabase build new instances by round-tripping
 * the bean through JSON with the shared mapper, so each copy is validated again and gets its own
 * bean.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.schema.api.AccessType;
import com.linkedin.espresso.schema.api.EspressoSchemaParseException;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.TableSchema;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Table schema whose table key can be replaced after construction.
 */
public class MutableTableSchema implements TableSchema
{
  /**
   * One shared mapper is used both to parse and to write; the static block turns on indented
   * output, so getValueString returns pretty-printed JSON.
   */
  private static final ObjectMapper _mapper = new ObjectMapper();
  static
  {
    SerializationConfig serializationConfig = _mapper.getSerializationConfig();
    serializationConfig.set(SerializationConfig.Feature.INDENT_OUTPUT, true);
  }

  public MutableTableSchema deepCopy()
  {
    try
    {
      // The key is copied by writing and re-reading its URI, and the bean by writing and
      // re-reading its JSON; the new instance runs every check again, and any failure becomes a
      // RuntimeException.
      PartitionUnawareResourceKey newTableKey = PartitionUnawareResourceKey.fromURI(_tableKey.toURI());
      TableSchemaBean newTableSchemaBean = _mapper.readValue(_mapper.writeValueAsString(_tableValue), TableSchemaBean.class);
      return new MutableTableSchema(newTableKey, newTableSchemaBean);
    }
    catch (Exception e)
    {
      throw new RuntimeException("Deep copy failed for " + this, e);
    }
  }

  private PartitionUnawareResourceKey _tableKey;
  private TableSchemaBean _tableValue;
  /**
   * Derived fields from here on are set by refreshLocalState from the key and bean; setTableKey
   * does not update them.
   */
  private PartitionAwareResourceKey _documentSchemaKey;
  private IndexGranularity _indexGranularity;
  private String _defaultSearchField;
  private KeyPartType.AutoIncrement _lastKeyPart;
  private int _version;
  private AccessType _accessType;

  public MutableTableSchema(PartitionUnawareResourceKey tableKey, byte[] tableValueBytes)
      throws EspressoSchemaParseException
  {
    TableSchemaBean tableSchemaBean;
    // parse the json into a TableSchemaBean
    try
    {
      // The bytes are decoded with the platform default charset before parsing.
      tableSchemaBean = _mapper.readValue(new String (tableValueBytes), TableSchemaBean.class);
    }
    catch(Exception e)
    {
      throw new EspressoSchemaParseException("Failed to parse the schema body", e);
    }
    reset(tableKey, tableSchemaBean);
  }

  public MutableTableSchema(PartitionUnawareResourceKey tableKey, TableSchemaBean tableSchemaBean)
      throws EspressoSchemaParseException
  {
    reset(tableKey, tableSchemaBean);
  }

  private void reset(PartitionUnawareResourceKey tableKey, TableSchemaBean tableSchemaBean)
    throws EspressoSchemaParseException
  {
    // A null or non-three-part key is rejected before anything is stored.
    if (tableKey.getKeyParts() == null || tableKey.getKeyParts().length != 3)
    {
      throw new EspressoSchemaParseException("Cannot construct table schema with an invalid table key :" + tableKey);
    }

    _tableKey = tableKey;
    _tableValue = tableSchemaBean;
    refreshLocalState();
  }

  private void refreshLocalState() throws EspressoSchemaParseException
  {
    PartitionUnawareResourceKey documentResourceKey = null;

    // recordType is checked first and schemaType second; schemaType must be exactly TableSchema,
    // so a bean declaring any other type is rejected.
    if (_tableValue.getRecordType() == null)
    {
      throw new EspressoSchemaParseException("Missing recordType field in table schema");
    }

    if (_tableValue.getSchemaType() != EspressoSchemaType.TableSchema)
    {
      throw new EspressoSchemaParseException("Improper SchemaType posted to table schemata location");
    }

    try
    {
      _version = Integer.parseInt(_tableKey.getKeyParts()[2]);
    }
    catch (Exception e)
    {
      throw new EspressoSchemaParseException("Error while parsing integer schema version " + _tableKey.getKeyParts()[2]);
    }

    try
    {
      // recordType holds a document schema URI; a URI that cannot be parsed surfaces as an
      // unchecked IllegalArgumentException, not a parse exception.
      documentResourceKey = PartitionUnawareResourceKey.fromURI(_tableValue.getRecordType());
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(e);
    }
    // The document URI must carry exactly two key parts; that version-less key is wrapped with a
    // limit of three parts and partition 0.
    if (documentResourceKey.getKeyParts() != null && documentResourceKey.getKeyParts().length == 2)
    {
      _documentSchemaKey = new PartitionAwareResourceKey(documentResourceKey, 3,
                                                         0);
      try
      {
        _version = Integer.parseInt(_tableKey.getKeyParts()[2]);
      }
      catch (Exception e)
      {
        throw new EspressoSchemaParseException("Error while parsing integer version " + _tableKey.getKeyParts()[2]);
      }
      // Only table schema version 1 is accepted: key parts Db, T, 1 pass, while Db, T, 2 fail.
      if (_version != 1)
      {
        throw new EspressoSchemaParseException("Only support version 1 currently, tried with " + _version);
      }

      IndexBean indexBean = _tableValue.getIndex();
      // Without an index section, the granularity falls back to
      // SchemaConstants.DEFAULT_INDEX_GRANULARITY and the search field to "__DEFAULT__"; with one,
      // its values are taken even when null.
      if (indexBean == null)
      {
        _indexGranularity = SchemaConstants.DEFAULT_INDEX_GRANULARITY;
        _defaultSearchField = "__DEFAULT__";
      }
      else
      {
        _indexGranularity = new IndexGranularity(indexBean.getGranularity());
        _defaultSearchField = indexBean.getDefaultSearchField();
      }

      if (_tableValue.getResourceKeyParts() == null)
      {
        throw new EspressoSchemaParseException("Missing resourceKeyParts field in table schema");
      }


      int numKeyParts = _tableValue.getResourceKeyParts().size();
      // The auto-increment type comes from the last key part only; an empty resourceKeyParts list
      // makes get(-1) throw IndexOutOfBoundsException.
      KeyPartType lastKeyPart = _tableValue.getResourceKeyParts().get(numKeyParts - 1);
      _lastKeyPart = lastKeyPart.getAutoincrement();
      AccessType accessType =  _tableValue.getAccessType();
      // A missing accessType defaults to KeyValue.
      if (accessType == null)
      {
        _accessType = AccessType.KeyValue;
      }
      else
      {
        _accessType = accessType;
      }

      // Runs last, after all derived fields are set: the table name in key part 1 must equal the
      // bean's name exactly.
      validateKeyAgainstValue();
    }
    else
    {
      throw new EspressoSchemaParseException("Cannot construct document collection schema with an invalid " +
          "document key :" + documentResourceKey);
    }
  }

  private void validateKeyAgainstValue() throws EspressoSchemaParseException
  {
    String tableName = getName();
    if (!tableName.equals(_tableValue.getName()))
    {
      throw new EspressoSchemaParseException("TableName on URI is different from TableName in content:"
          + tableName + " versus " + _tableValue.getName());
    }
  }

  public PartitionUnawareResourceKey getTableKey()
  {
    // Returns a copy, so callers cannot change the stored key through it; setTableKey, by
    // contrast, stores the object it is given.
    return _tableKey.deepCopy();
  }

  public void setTableKey(PartitionUnawareResourceKey tableKey)
  {
    // Replaces only the key. The version, document schema key and other derived fields keep the
    // values from the earlier key, and the three-part check in reset is not repeated.
    _tableKey = tableKey;
  }

  @Override
  public String getDBName()
  {
    return _tableKey.getKeyParts()[0];
  }

  @Override
  public String getDefaultSearchField()
  {
    return _defaultSearchField;
  }

  @Override
  public PartitionAwareResourceKey getDocumentSchemaKey()
  {
    return _documentSchemaKey;
  }

  @Override
  public String getDocumentSchemaName()
  {
    return _tableValue.getRecordType();
  }

  @Override
  public IndexGranularity getIndexGranularity()
  {
    return _indexGranularity;
  }

  @Override
  public List<KeyPartType> getKeyPartTypes()
  {
    return _tableValue.getResourceKeyParts();
  }

  @Override
  public String getName()
  {
    return _tableKey.getKeyParts()[1];
  }
  @Override
  public int getVersion() {    return _version;  }

  @Override
  public Boolean isLastKeyPartAutoIncrement()
  {
    // True for any auto-increment type other than NONE.
    return !_lastKeyPart.equals(KeyPartType.AutoIncrement.NONE);
  }

  @Override
  public KeyPartType.AutoIncrement getAutoIncrementType() {
    return _lastKeyPart;
  }
  /**
   *
   * @param newDatabaseName: new database name
   * @return a new MutableTableSchema with the database name replaced in both the table key
   * and the document schema key
   */
  public MutableTableSchema switchDatabase(String newDatabaseName)
  {
    // Part 0 of each key is set to the new database name after the old parts are copied; the
    // document key keeps its part limit and partition id.
    PartitionUnawareResourceKey newTableKey
      = PartitionUnawareResourceKey.builder().setDbName(_tableKey.getDbName())
                                           .setTableName(_tableKey.getTableName())
                                           .setKeyParts(_tableKey.getKeyParts())
                                           .setKey_0(newDatabaseName)
                                           .build();
    PartitionUnawareResourceKey newDocumentLocator
      = PartitionUnawareResourceKey.builder().setDbName(_documentSchemaKey.getDbName())
                                           .setTableName(_documentSchemaKey.getTableName())
                                           .setKeyParts(_documentSchemaKey.getKeyParts())
                                           .setKey_0(newDatabaseName)
                                           .build();
    PartitionAwareResourceKey newDocumentKey
        = new PartitionAwareResourceKey(newDocumentLocator,
                                        _documentSchemaKey.getMaxKeyParts(),
                                        _documentSchemaKey.getPartitionId());

    TableSchemaBean newTableValue;
    try
    {
      // The bean is copied through JSON so the original keeps its recordType, and only the copy
      // points at the renamed document key. For example, table key Db1, T, 1 with document key
      // Db1, Doc becomes Db2, T, 1 and Db2, Doc. The constructor then reruns validation, and any
      // failure becomes a RuntimeException.
      newTableValue = _mapper.readValue(_mapper.writeValueAsString(_tableValue), TableSchemaBean.class);
      newTableValue.setRecordType(newDocumentKey.toUri());
    }
    catch (Exception e)
    {
      throw new RuntimeException("Error while serializing and deserializing a table schema bean", e);
    }
    try
    {
      return new MutableTableSchema(newTableKey, newTableValue);
    }
    catch (EspressoSchemaParseException e)
    {
      throw new RuntimeException("Could not switch database", e);
    }
  }

  public String getValueString()
  {
    try
    {
      return _mapper.writeValueAsString(_tableValue);
    }
    catch (Exception e)
    {
      // A serialization failure is reported as null rather than thrown.
      return null;
    }
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Only the key and bean take part in hashing and equality, since the derived fields follow
    // from them.
    result = prime * result + ((_tableKey == null) ? 0 : _tableKey.hashCode());
    result = prime * result + ((_tableValue == null) ? 0 : _tableValue.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof MutableTableSchema))
      return false;
    MutableTableSchema other = (MutableTableSchema) obj;
    if (_tableKey == null)
    {
      if (other._tableKey != null)
        return false;
    }
    else if (!_tableKey.equals(other._tableKey))
      return false;
    if (_tableValue == null)
    {
      if (other._tableValue != null)
        return false;
    }
    else if (!_tableValue.equals(other._tableValue))
      return false;
    return true;
  }

  @Override
  public KeyPartType getKeyPartType(String keyPartName)
  {
    // Linear search by exact name; returns null when no key part has that name.
    List<KeyPartType> kpList = getKeyPartTypes();
    for (KeyPartType keyPart : kpList)
    {
      if (keyPart.getName().equals(keyPartName))
      {
        return keyPart;
      }
    }
    return null;
  }

  @Override
  public AccessType getAccessType()
  {
    return _accessType;
  }
}
