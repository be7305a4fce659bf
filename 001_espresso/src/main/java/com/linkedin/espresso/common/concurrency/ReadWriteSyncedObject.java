package com.linkedin.espresso.common.concurrency;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Base class for objects whose state is read and written under a read/write lock. If the object
 * is not meant to be thread-safe, no locking is done: the acquire methods return null and
 * {@link #releaseLock(Lock)} ignores it.
 */
public abstract class ReadWriteSyncedObject
{
  private final ReentrantReadWriteLock _rwLock;

  protected ReadWriteSyncedObject(boolean threadSafe)
  {
    _rwLock = threadSafe ? new ReentrantReadWriteLock() : null;
  }

  protected Lock acquireReadLock()
  {
    if (_rwLock == null)
    {
      return null;
    }
    Lock lock = _rwLock.readLock();
    lock.lock();
    return lock;
  }

  protected Lock acquireWriteLock()
  {
    if (_rwLock == null)
    {
      return null;
    }
    Lock lock = _rwLock.writeLock();
    lock.lock();
    return lock;
  }

  protected void releaseLock(Lock lock)
  {
    if (lock != null)
    {
      lock.unlock();
    }
  }
}
