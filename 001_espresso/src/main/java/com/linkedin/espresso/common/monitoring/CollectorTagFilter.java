package com.linkedin.espresso.common.monitoring;

import java.util.HashMap;
import java.util.Map;

/**
 * A set of tag names, each with a value or the wildcard "*", written as "DBName=*,PartitionName=*" (';' also
 * separates). The empty filter "" stands for the global context, with no tags.
 * <p>
 * A registry filter {@link #matches} a sample's tags when they have every tag of the filter, and then {@link #select}s
 * the tags that name the collector. A reporter filter {@link #matchesExactly} the tags of the collectors it reports.
 */
public class CollectorTagFilter
{
  public static final String WILDCARD = "*";

  private final Map<String, String> _tags;

  public CollectorTagFilter(Map<String, String> tags)
  {
    _tags = tags;
  }

  /**
   * @throws IllegalArgumentException if a part is not "name=value"
   */
  public static CollectorTagFilter fromString(String filter)
  {
    Map<String, String> tags = new HashMap<String, String>();
    for (String part : filter.split("[,;]"))
    {
      if (part.trim().isEmpty())
      {
        continue;
      }
      int eq = part.indexOf('=');
      if (eq < 0)
      {
        throw new IllegalArgumentException("Bad collector tag filter: " + filter);
      }
      tags.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
    }
    return new CollectorTagFilter(tags);
  }

  /**
   * @return true if the tags hold every tag of this filter with a matching value
   */
  public boolean matches(Map<String, String> tags)
  {
    for (Map.Entry<String, String> tag : _tags.entrySet())
    {
      String value = tags.get(tag.getKey());
      if (value == null || !(WILDCARD.equals(tag.getValue()) || tag.getValue().equals(value)))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * @return true if the tags match and have no tag this filter lacks
   */
  public boolean matchesExactly(Map<String, String> tags)
  {
    return tags.size() == _tags.size() && matches(tags);
  }

  /**
   * @return the context made of the filter's tags taken from matching tags
   */
  public CollectorContextTags select(Map<String, String> tags)
  {
    Map<String, String> selected = new HashMap<String, String>();
    for (String name : _tags.keySet())
    {
      selected.put(name, tags.get(name));
    }
    return new CollectorContextTags(selected);
  }

  @Override
  public String toString()
  {
    return new CollectorContextTags(_tags).toString();
  }
}
