/*
 * Mutable bean holding a table index's granularity and default search field, with value-based
 * equality over both. The copy constructor makes an independent copy and treats a null source as
 * empty, leaving both fields null.
 */
package com.linkedin.espresso.schema.impl;

import com.linkedin.espresso.schema.api.IndexGranularity;

public class IndexBean
{
  private IndexGranularity.Type _granularity;
  private String               _defaultSearchField;

  public IndexBean()
  {
  }

  public IndexBean(IndexBean index)
  {
    if (index != null)
    {
      _granularity = index._granularity;
      // A null search field stays null instead of being copied.
      _defaultSearchField = index._defaultSearchField == null ? null : new String(index._defaultSearchField);
    }
  }

  public IndexGranularity.Type getGranularity()
  {
    return _granularity;
  }

  public void setGranularity(IndexGranularity.Type granularity)
  {
    this._granularity = granularity;
  }

  /**
   * The bucket count is accepted and discarded; nothing stores or returns it.
   */
  public void setBuckets(int buckets)
  {
    /* Ignored */
  }

  public String getDefaultSearchField()
  {
    return _defaultSearchField;
  }

  public void setDefaultSearchField(String defaultSearchField)
  {
    this._defaultSearchField = defaultSearchField;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Hashes the same two fields that equals compares, each null counting as 0, so equal beans get
    // equal hash codes.
    result = prime * result + ((_defaultSearchField == null) ? 0 : _defaultSearchField.hashCode());
    result = prime * result + ((_granularity == null) ? 0 : _granularity.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof IndexBean))
      return false;
    IndexBean other = (IndexBean) obj;
    if (_defaultSearchField == null)
    {
      if (other._defaultSearchField != null)
        return false;
    }
    else if (!_defaultSearchField.equals(other._defaultSearchField))
      return false;
    if (_granularity == null)
    {
      if (other._granularity != null)
        return false;
    }
    else if (!_granularity.equals(other._granularity))
      return false;
    return true;
  }
}
