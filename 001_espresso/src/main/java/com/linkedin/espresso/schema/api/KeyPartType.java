/*
 * Describes one part of a table key: its name, value type, auto-increment mode and maximum size,
 * as a mutable bean that Jackson can fill through the no-argument constructor and the setters.
 * Each Type constant also maps its key type to a Lucene SortField sort-type constant. equals and
 * hashCode both cover all four fields.
 */
package com.linkedin.espresso.schema.api;

import org.apache.lucene.search.SortField;
import org.codehaus.jackson.annotate.JsonIgnore;

public class KeyPartType
{
  public static enum Type
  {
    INT
    {

      @Override
      public int getLuceneSortType()
      {
        return SortField.INT;
      }
    },
    LONG
    {

      @Override
      public int getLuceneSortType()
      {
        return SortField.LONG;
      }
    },
    STRING
    {

      @Override
      public int getLuceneSortType()
      {
        return SortField.STRING;
      }
    };

    public abstract int getLuceneSortType();
  }

  /**
   * NONE means disabled; LOCAL and GLOBAL both count as enabled in isAutoIncrementEnabled.
   */
  public static enum AutoIncrement
  {
    LOCAL,
    GLOBAL,
    // No support for Auto Increment
    NONE
  }

  private Type _type;
  private String _name;
  /**
   * These defaults apply to beans built by the no-argument constructor: auto-increment off and a
   * maximum size of 50.
   */
  private AutoIncrement _autoIncrement = AutoIncrement.NONE;
  private int _maxsize = 50;

  /* Used by Jackson Mapper to Deserialize json string */
  public KeyPartType()
  {

  }

  public KeyPartType(Type type, String name, AutoIncrement autoIncrement,
      int maxSize)
  {
    _type = type;
    _name = name;
    _autoIncrement = autoIncrement;
    _maxsize = maxSize;
  }

  /**
   * Copies field by field; the source name must be non-null because it is passed to new String.
   */
  public KeyPartType(KeyPartType keyPartType)
  {
    _type = keyPartType._type;
    _name = new String(keyPartType._name);
    _autoIncrement = keyPartType._autoIncrement;
    _maxsize = keyPartType._maxsize;
  }

  public Type getType()
  {
    return _type;
  }
  
  public void setType(Type type)
  {
    _type = type;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  @JsonIgnore
  public boolean isAutoIncrementEnabled()
  {
    return (!_autoIncrement.equals(AutoIncrement.NONE));
  }

  /**
   * Jackson takes property names from the accessors, so it sees "autoincrement" and "maxsize" in
   * lowercase.
   */
  public AutoIncrement getAutoincrement()
  {
    return _autoIncrement;
  }

  public void setAutoincrement(AutoIncrement autoincrement)
  {
    _autoIncrement = autoincrement;
  }

  public int getMaxsize()
  {
    return _maxsize;
  }

  public void setMaxsize(int maxsize)
  {
    _maxsize = maxsize;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Each mode adds its own constant: 1231 for LOCAL, 1237 for GLOBAL, 1249 for NONE. Example:
    // LOCAL, maxsize 50, null name and type gives 31+1231=1262, 1262*31+50=39172, then 1214332 and
    // 37644292. A null mode throws NullPointerException here, as it does in equals.
    result = prime
        * result
        + (!_autoIncrement.equals(AutoIncrement.NONE) ? _autoIncrement
                                                                      .equals(AutoIncrement.LOCAL) ? 1231
            : 1237
                                                      : 1249);
    result = prime * result + _maxsize;
    result = prime * result + ((_name == null) ? 0 : _name.hashCode());
    result = prime * result + ((_type == null) ? 0 : _type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    if (!(obj instanceof KeyPartType))
    {
      return false;
    }
    KeyPartType other = (KeyPartType) obj;
    if (!_autoIncrement.equals(other._autoIncrement))
    {
      return false;
    }
    if (_maxsize != other._maxsize)
    {
      return false;
    }
    if (_name == null)
    {
      if (other._name != null)
      {
        return false;
      }
    }
    else if (!_name.equals(other._name))
    {
      return false;
    }
    if (_type == null)
    {
      if (other._type != null)
      {
        return false;
      }
    }
    else if (!_type.equals(other._type))
    {
      return false;
    }
    return true;
  }

}
