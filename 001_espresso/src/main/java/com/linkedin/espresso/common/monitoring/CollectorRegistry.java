package com.linkedin.espresso.common.monitoring;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Keeps a collector of class T per context: one global collector (no tags) that sees every sample, and one per tag
 * combination selected by each filter a sample matches. E.g. with the filter "DBName=*", a sample tagged DBName=db,
 * PartitionName=db_3 goes to the global collector and to the collector of DBName=db. Collectors are made
 * reflectively, with the constructor arguments given to the registry, when their first sample arrives, and are then
 * handed to the reporters (listeners) that accept their tags.
 */
public class CollectorRegistry<T extends DataCollector>
{
  private static final Logger _log = Logger.getLogger(CollectorRegistry.class);
  private static final CollectorContextTags GLOBAL =
      new CollectorContextTags(Collections.<String, String>emptyMap());

  private final Class<T> _collectorClass;
  private final Object[] _ctorArgs;
  private final List<CollectorTagFilter> _filters = new CopyOnWriteArrayList<CollectorTagFilter>();
  private final List<AbstractReporter<T>> _listeners = new CopyOnWriteArrayList<AbstractReporter<T>>();
  private final Map<CollectorContextTags, T> _collectors = new ConcurrentHashMap<CollectorContextTags, T>();

  public CollectorRegistry(Class<T> collectorClass, Object... ctorArgs)
  {
    _collectorClass = collectorClass;
    _ctorArgs = ctorArgs;
  }

  public void addFilter(CollectorTagFilter filter)
  {
    _filters.add(filter);
  }

  /**
   * Adds a reporter and hands it the existing collectors it accepts.
   */
  public synchronized void addListener(AbstractReporter<T> listener)
  {
    _listeners.add(listener);
    for (Map.Entry<CollectorContextTags, T> entry : _collectors.entrySet())
    {
      if (listener.accepts(entry.getKey()))
      {
        listener.reportCollector(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Passes the sample to the global collector and to the collector of each filter the sample's tags match.
   */
  public void notifyDataSample(CollectorContextTags tags, Object dataSample)
  {
    getOrCreate(GLOBAL).notifyDataSample(dataSample);
    for (CollectorTagFilter filter : _filters)
    {
      if (filter.matches(tags.getTags()))
      {
        getOrCreate(filter.select(tags.getTags())).notifyDataSample(dataSample);
      }
    }
  }

  /**
   * @return the collector of exactly the unit's tags, or null if it has none
   */
  public T getMatchedSensor(MonitoringUnit unit)
  {
    return _collectors.get(new CollectorContextTags(unit.getTags()));
  }

  public Collection<T> getCollectors()
  {
    return _collectors.values();
  }

  /**
   * Withdraws every collector from the reporters, shuts it down and forgets it.
   */
  public synchronized void shutDown()
  {
    for (Map.Entry<CollectorContextTags, T> entry : _collectors.entrySet())
    {
      for (AbstractReporter<T> listener : _listeners)
      {
        if (listener.accepts(entry.getKey()))
        {
          listener.unreportCollector(entry.getKey(), entry.getValue());
        }
      }
      entry.getValue().shutdown();
    }
    _collectors.clear();
  }

  private T getOrCreate(CollectorContextTags tags)
  {
    T collector = _collectors.get(tags);
    if (collector == null)
    {
      synchronized (this)
      {
        collector = _collectors.get(tags);
        if (collector == null)
        {
          collector = newCollector();
          _collectors.put(tags, collector);
          _log.info("Created collector " + collector.getCollectorName() + " for [" + tags + "]");
          for (AbstractReporter<T> listener : _listeners)
          {
            if (listener.accepts(tags))
            {
              listener.reportCollector(tags, collector);
            }
          }
        }
      }
    }
    return collector;
  }

  private T newCollector()
  {
    List<Constructor<?>> candidates = new ArrayList<Constructor<?>>();
    for (Constructor<?> ctor : _collectorClass.getConstructors())
    {
      if (accepts(ctor.getParameterTypes()))
      {
        candidates.add(ctor);
      }
    }
    if (candidates.isEmpty())
    {
      throw new IllegalStateException("No public constructor of " + _collectorClass.getName()
                                      + " takes the registry's " + _ctorArgs.length + " argument(s)");
    }
    try
    {
      return _collectorClass.cast(candidates.get(0).newInstance(_ctorArgs));
    }
    catch (Exception e)
    {
      throw new IllegalStateException("Cannot create collector " + _collectorClass.getName(), e);
    }
  }

  private boolean accepts(Class<?>[] paramTypes)
  {
    if (paramTypes.length != _ctorArgs.length)
    {
      return false;
    }
    for (int i = 0; i < paramTypes.length; i++)
    {
      Object arg = _ctorArgs[i];
      if (arg == null ? paramTypes[i].isPrimitive() : !box(paramTypes[i]).isInstance(arg))
      {
        return false;
      }
    }
    return true;
  }

  private static Class<?> box(Class<?> type)
  {
    if (!type.isPrimitive())
    {
      return type;
    }
    if (type == int.class)
    {
      return Integer.class;
    }
    if (type == long.class)
    {
      return Long.class;
    }
    if (type == boolean.class)
    {
      return Boolean.class;
    }
    if (type == double.class)
    {
      return Double.class;
    }
    return type;
  }
}
