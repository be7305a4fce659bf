/*
 * Hands out non-negative integer ids, reusing released ids before issuing new ones. Fresh ids come
 * from an atomic high-water mark starting at 0. Released ids wait in a priority queue, so the
 * smallest released id is reissued first. generateId and releaseId both lock the queue object, so
 * each check and the change that follows happen together.
 */
package com.linkedin.espresso.common.impl;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Class generates and releases integer ids
 */
public class IdGenerator
{
  private static Logger logger = Logger.getLogger(IdGenerator.class);
  private static long TIMEOUT = 1; // Timeout in seconds for retrieval of unused numbers.
  private static int SMALLEST_ID = 0;
  public static int INVALID_ID = -1;

  private AtomicInteger _highWaterMark = new AtomicInteger(SMALLEST_ID);
  private PriorityBlockingQueue<Integer> _unusedNumbers = new PriorityBlockingQueue<Integer>();

  public IdGenerator()
  {
  }

  public IdGenerator(IdGenerator idGenerator)
  {
    // The copy shares the source's AtomicInteger, so advancing one high-water mark advances both;
    // only the unused queue is a separate copy.
    this._highWaterMark = idGenerator._highWaterMark;
    this._unusedNumbers.addAll(idGenerator._unusedNumbers);
  }

  public int getHighWaterMark()
  {
    return _highWaterMark.get();
  }

  public void setHighWaterMark(int id)
  {
    _highWaterMark.set(id);
  }

  public void setUnusedNumbers(PriorityBlockingQueue<Integer> prioQueue)
  {
    // Replaces the very object that generateId and releaseId lock on.
    _unusedNumbers = prioQueue;
  }

  public PriorityBlockingQueue<Integer> getUnusedNumbers()
  {
    return _unusedNumbers;
  }

  // Sychronized both methods.
  public int generateId()
  {
    synchronized (_unusedNumbers)
    {
      if (_unusedNumbers.isEmpty())
      {
        return _highWaterMark.getAndIncrement();
      }
      else
      {
        try
        {
          // Returns INVALID_ID (-1) below when poll yields null or the wait is interrupted.
          Integer id = _unusedNumbers.poll(TIMEOUT, TimeUnit.SECONDS);
          if (id != null)
          {
            return id;
          }
        }
        catch (InterruptedException e)
        {
          logger.error("fail to generate id \n" + "exception:" + e);
        }
      }
    }
    return INVALID_ID;
  }

  public void releaseId(int id) throws IdGeneratorException
  {
    Integer i = new Integer(id);
    synchronized (_unusedNumbers)
    {
      // Accepts ids from 0 up to and including the current high-water mark; an id already in the
      // queue is rejected, so a double release throws instead of queueing a duplicate.
      if (id > _highWaterMark.get() || id < SMALLEST_ID || _unusedNumbers.contains(i))
      {
        throw new IdGeneratorException("release an invalid id");
      }
      _unusedNumbers.put(i);
    }
  }

  @Override
  public String toString()
  {
    String str = "{\n";
    str = str + "  highWaterMark : " + _highWaterMark + "\n";
    str = str + "  unused : " + _unusedNumbers;
    str = str + "\n}\n";
    return str;
  }
}
