/*
 * Mutable holder for a table schema definition's fields, with a plain getter and setter per field
 * and no validation. Equality and hashing cover every field except version and access type, so two
 * beans that differ only in those compare equal and share a hash code.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.schema.api.AccessType;
import com.linkedin.espresso.schema.api.KeyPartType;

import java.util.List;

public class TableSchemaBean
{
  private EspressoSchemaType _schemaType;
  private String             _name;
  /**
   * Boxed Integer, so it stays null until setVersion is called.
   */
  private Integer            _version;        // version info
  private String             _recordType;
  /**
   * The setter stores the caller's list object itself, so later changes the caller makes to that
   * list show up here and in equals.
   */
  private List<KeyPartType>  _resourceKeyParts;
  private String             _doc;
  private IndexBean          _index;
  private AccessType         _accessType;

  public EspressoSchemaType getSchemaType()
  {
    return _schemaType;
  }

  public void setSchemaType(EspressoSchemaType schemaType)
  {
    _schemaType = schemaType;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public String getRecordType()
  {
    return _recordType;
  }

  public void setRecordType(String recordType)
  {
    _recordType = recordType;
  }

  public List<KeyPartType> getResourceKeyParts()
  {
    return _resourceKeyParts;
  }

  public void setResourceKeyParts(List<KeyPartType> resourceKeyParts)
  {
    _resourceKeyParts = resourceKeyParts;
  }

  public String getDoc()
  {
    return _doc;
  }

  public void setDoc(String doc)
  {
    _doc = doc;
  }

  public IndexBean getIndex()
  {
    return _index;
  }

  public void setIndex(IndexBean index)
  {
    _index = index;
  }

  public AccessType getAccessType()
  {
    return _accessType;
  }

  public void setAccessType(AccessType accessType)
  {
    this._accessType = accessType;
  }

  /**
   * Combines the same six fields that equals compares using the multiplier 31, with a null field
   * contributing 0, which keeps it consistent with equals.
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((_doc == null) ? 0 : _doc.hashCode());
    result = prime * result + ((_index == null) ? 0 : _index.hashCode());
    result = prime * result + ((_name == null) ? 0 : _name.hashCode());
    result = prime * result + ((_recordType == null) ? 0 : _recordType.hashCode());
    result = prime * result
        + ((_resourceKeyParts == null) ? 0 : _resourceKeyParts.hashCode());
    result = prime * result
        + ((_schemaType == null) ? 0 : _schemaType.hashCode());
    return result;
  }

  /**
   * Null-tolerant, field-by-field comparison: two null fields match, while a null and a non-null
   * field do not. The instanceof check lets a subclass instance compare equal to a plain bean.
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof TableSchemaBean))
      return false;
    TableSchemaBean other = (TableSchemaBean) obj;
    if (_doc == null)
    {
      if (other._doc != null)
        return false;
    } else if (!_doc.equals(other._doc))
      return false;
    if (_index == null)
    {
      if (other._index != null)
        return false;
    } else if (!_index.equals(other._index))
      return false;
    if (_name == null)
    {
      if (other._name != null)
        return false;
    } else if (!_name.equals(other._name))
      return false;
    if (_recordType == null)
    {
      if (other._recordType != null)
        return false;
    } else if (!_recordType.equals(other._recordType))
      return false;
    if (_resourceKeyParts == null)
    {
      if (other._resourceKeyParts != null)
        return false;
    } else if (!_resourceKeyParts.equals(other._resourceKeyParts))
      return false;
    if (_schemaType == null)
    {
      if (other._schemaType != null)
        return false;
    } else if (!_schemaType.equals(other._schemaType))
      return false;
    return true;
  }

  public void setVersion(Integer version)
  {
    this._version = version;
  }

  public Integer getVersion()
  {
    return _version;
  }
}
