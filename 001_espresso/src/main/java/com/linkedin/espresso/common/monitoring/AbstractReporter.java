package com.linkedin.espresso.common.monitoring;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Exposes collectors somewhere (JMX, health reports...). A {@link CollectorRegistry} hands each of its collectors to
 * its reporters; a reporter takes those whose tags one of its tag filters matches exactly, or all if it has no
 * filter.
 */
public abstract class AbstractReporter<T extends DataCollector>
{
  private final List<CollectorTagFilter> _tagFilters = new CopyOnWriteArrayList<CollectorTagFilter>();

  public abstract void reportCollector(CollectorContextTags tags, T collector);

  public abstract void unreportCollector(CollectorContextTags tags, T collector);

  public void addTagFilter(CollectorTagFilter filter)
  {
    _tagFilters.add(filter);
  }

  /**
   * @return true if this reporter reports collectors with the given tags
   */
  public boolean accepts(CollectorContextTags tags)
  {
    if (_tagFilters.isEmpty())
    {
      return true;
    }
    for (CollectorTagFilter filter : _tagFilters)
    {
      if (filter.matchesExactly(tags.getTags()))
      {
        return true;
      }
    }
    return false;
  }
}
