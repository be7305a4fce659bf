// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The generic record every cluster property is stored as: an id plus simple, list and map fields.
 * Setters keep the caller's collections; getters return the live ones (null when absent).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ZNRecord
{
  private final String _id;
  private Map<String, String> _simpleFields = new TreeMap<String, String>();
  private Map<String, List<String>> _listFields = new TreeMap<String, List<String>>();
  private Map<String, Map<String, String>> _mapFields = new TreeMap<String, Map<String, String>>();

  @JsonCreator
  public ZNRecord(@JsonProperty("id") String id)
  {
    _id = id;
  }

  /** Deep copy of another record. */
  public ZNRecord(ZNRecord record)
  {
    this(record, record.getId());
  }

  public ZNRecord(ZNRecord record, String id)
  {
    _id = id;
    _simpleFields.putAll(record.getSimpleFields());
    for (Map.Entry<String, List<String>> e : record.getListFields().entrySet())
    {
      _listFields.put(e.getKey(), new ArrayList<String>(e.getValue()));
    }
    for (Map.Entry<String, Map<String, String>> e : record.getMapFields().entrySet())
    {
      _mapFields.put(e.getKey(), new TreeMap<String, String>(e.getValue()));
    }
  }

  public String getId()
  {
    return _id;
  }

  public Map<String, String> getSimpleFields()
  {
    return _simpleFields;
  }

  public void setSimpleFields(Map<String, String> simpleFields)
  {
    _simpleFields = simpleFields;
  }

  public Map<String, List<String>> getListFields()
  {
    return _listFields;
  }

  public void setListFields(Map<String, List<String>> listFields)
  {
    _listFields = listFields;
  }

  public Map<String, Map<String, String>> getMapFields()
  {
    return _mapFields;
  }

  public void setMapFields(Map<String, Map<String, String>> mapFields)
  {
    _mapFields = mapFields;
  }

  public String getSimpleField(String k)
  {
    return _simpleFields.get(k);
  }

  public void setSimpleField(String k, String v)
  {
    _simpleFields.put(k, v);
  }

  public List<String> getListField(String k)
  {
    return _listFields.get(k);
  }

  public void setListField(String k, List<String> v)
  {
    _listFields.put(k, v);
  }

  public Map<String, String> getMapField(String k)
  {
    return _mapFields.get(k);
  }

  public void setMapField(String k, Map<String, String> v)
  {
    _mapFields.put(k, v);
  }

  /** Adds (overwrites) every field of the other record into this one. */
  public void merge(ZNRecord record)
  {
    if (record == null)
    {
      return;
    }
    _simpleFields.putAll(record.getSimpleFields());
    // A list field in both records is replaced whole by the other record's list here. Helix's
    // merge instead appends the other record's entries to the list already held.
    _listFields.putAll(record.getListFields());
    for (Map.Entry<String, Map<String, String>> e : record.getMapFields().entrySet())
    {
      Map<String, String> map = _mapFields.get(e.getKey());
      if (map == null)
      {
        _mapFields.put(e.getKey(), e.getValue());
      }
      else
      {
        map.putAll(e.getValue());
      }
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (!(obj instanceof ZNRecord))
    {
      return false;
    }
    ZNRecord that = (ZNRecord) obj;
    return (_id == null ? that._id == null : _id.equals(that._id))
        && _simpleFields.equals(that._simpleFields) && _listFields.equals(that._listFields)
        && _mapFields.equals(that._mapFields);
  }

  @Override
  public int hashCode()
  {
    return (_id == null ? 0 : _id.hashCode()) ^ _simpleFields.hashCode() ^ _mapFields.hashCode();
  }

  @Override
  public String toString()
  {
    return _id + ", " + _simpleFields + _listFields + _mapFields;
  }
}
