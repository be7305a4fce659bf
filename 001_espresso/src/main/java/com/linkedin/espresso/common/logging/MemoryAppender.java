/*
 * Keeps log4j events in an in-memory list capped at a fixed count, dropping the oldest first, so
 * callers can read back or count what was logged. A read-write lock guards the list: append, close
 * and reset take the write lock, while the readers take the read lock and either copy the list or
 * scan it in place. Readers get copies, so later appends never change a list already handed out.
 */
package com.linkedin.espresso.common.logging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;

public class MemoryAppender extends AppenderSkeleton
{
  private final LinkedList<LoggingEvent> _events = new LinkedList<LoggingEvent>();
  private final ReadWriteLock _lock = new ReentrantReadWriteLock();
  /**
   * Maximum events kept; the no-argument constructor uses Integer.MAX_VALUE, which in effect means
   * no cap.
   */
  private final int _maxEvents;

  public MemoryAppender(int maxEvents)
  {
    _maxEvents = maxEvents;
  }

  public MemoryAppender()
  {
    _maxEvents = Integer.MAX_VALUE;
  }

  public void close()
  {
    _lock.writeLock().lock();

    try
    {
      _events.clear();
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  public boolean requiresLayout()
  {
    return false;
  }

  protected void append(LoggingEvent event)
  {
    _lock.writeLock().lock();

    try
    {
      // Drops from the head until there is room: with a cap of 3 and A, B, C held, appending D
      // leaves B, C, D.
      while(_events.size() >= _maxEvents)
      {
        _events.removeFirst();
      }

      _events.addLast(event);
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  public Iterator<LoggingEvent> eventIterator()
  {
    List<LoggingEvent> events;

    // Take a snapshot
    _lock.readLock().lock();

    try
    {
      events = new ArrayList<LoggingEvent>(_events);
    }
    finally
    {
      _lock.readLock().unlock();
    }

    return events.iterator();
  }

  public List<LoggingEvent> getEvents()
  {
    // Take a snapshot
    _lock.readLock().lock();

    try
    {
      return new ArrayList<LoggingEvent>(_events);
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  public void reset()
  {
    _lock.writeLock().lock();

    try
    {
      _events.clear();
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  public int getCount(Level level)
  {
    _lock.readLock().lock();

    try
    {
      int count = 0;
      for(LoggingEvent event : _events)
      {
        // Uses equals, so only events at exactly this level are counted, not those at higher
        // levels.
        if(event.getLevel().equals(level))
        {
          count++;
        }
      }

      return count;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  public int getCount()
  {
    _lock.readLock().lock();

    try
    {
      return _events.size();
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }
}
