package com.linkedin.espresso.common.monitoring;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The context of a data sample or of a collector, as tag name/value pairs (e.g. DBName=db, PartitionName=db_3).
 * Two instances are equal when their tags are.
 */
public class CollectorContextTags
{
  private final Map<String, String> _tags;

  public CollectorContextTags(Map<String, String> tags)
  {
    _tags = Collections.unmodifiableMap(new TreeMap<String, String>(tags));
  }

  /**
   * @return the tags, sorted by name
   */
  public Map<String, String> getTags()
  {
    return _tags;
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof CollectorContextTags && _tags.equals(((CollectorContextTags) o)._tags);
  }

  @Override
  public int hashCode()
  {
    return _tags.hashCode();
  }

  /**
   * @return "name=value" pairs sorted by name and separated by commas; empty for no tags
   */
  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> tag : _tags.entrySet())
    {
      if (sb.length() > 0)
      {
        sb.append(',');
      }
      sb.append(tag.getKey()).append('=').append(tag.getValue());
    }
    return sb.toString();
  }
}
