// Stand-in for LinkedIn's com.linkedin.parseq.promise.Promises (ParSeq): makes promises.
package com.linkedin.parseq.promise;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * ParSeq's Promises also makes promises that are already completed, through value(...) and
 * error(...); this stub offers only settable().
 */
public class Promises
{
  public static <T> SettablePromise<T> settable()
  {
    return new SettablePromiseImpl<T>();
  }

  private static class SettablePromiseImpl<T> implements SettablePromise<T>
  {
    private final CountDownLatch _done = new CountDownLatch(1);
    private volatile T _value;
    private volatile Throwable _error;

    @Override
    public void done(T value)
    {
      set(value, null);
    }

    @Override
    public void fail(Throwable error)
    {
      set(null, error);
    }

    private synchronized void set(T value, Throwable error)
    {
      if (isDone())
      {
        throw new IllegalStateException("Promise is already done");
      }
      _value = value;
      _error = error;
      _done.countDown();
    }

    @Override
    public T get() throws PromiseException
    {
      if (!isDone())
      {
        throw new IllegalStateException("Promise is not done yet");
      }
      if (_error != null)
      {
        throw new PromiseException(_error);
      }
      return _value;
    }

    @Override
    public Throwable getError()
    {
      return _error;
    }

    @Override
    public boolean isDone()
    {
      return _done.getCount() == 0;
    }

    @Override
    public boolean isFailed()
    {
      return isDone() && _error != null;
    }

    @Override
    public void await() throws InterruptedException
    {
      _done.await();
    }

    @Override
    public boolean await(long time, TimeUnit unit) throws InterruptedException
    {
      return _done.await(time, unit);
    }
  }
}
