package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.espresso.client.Callback;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * CallbackFuture provides a Future interface based on a Callback interface.
 */
public class CallbackFuture<T> implements Future<T>, Callback<T> 
{
  T _result;
  Throwable _error;
  
  @Override
  public boolean cancel(boolean mayInterruptIfRunning) 
  {
    // This implementation cannot be canceled
    return false;
  }

  @Override
  public boolean isCancelled() 
  {
    // This implementation cannot be canceled
    return false;
  }

  @Override
  public boolean isDone() 
  {
    synchronized (this)
    {
     // Completion is judged only by which field is non-null. All reads and writes of these fields
     // happen while holding this object's monitor.
     return _result != null || _error != null;
    }
  }

  @Override
  public T get() throws InterruptedException, ExecutionException 
  {
    synchronized(this)
    {
      // Loop and wait until either the callback() or onError() is called.
      while (_result == null && _error == null)
      {
        wait();
      }
      
      if (_error != null)
      {
        throw new ExecutionException(_error);
      }
      
      return _result;
    }
  }

  @Override
  public T get(long timeout, TimeUnit unit) throws InterruptedException,
      ExecutionException, TimeoutException 
  {
    // Convert the timeout and unit to milliseconds. If the result is 0 but the user specified
    // a non-zero timeout, wait at least 1 millisecond instead of not waiting at all.
    long timeoutMillis = TimeUnit.MILLISECONDS.convert(timeout, unit);
    // Example: 500 microseconds converts to 0 ms, which is raised to 1 ms so a non-zero request
    // still waits. A timeout of exactly 0 only checks the current state.
    if (timeoutMillis == 0 && timeout != 0)
    {
      timeoutMillis = 1;
    }
    
    synchronized(this)
    {
      // We don't wait at all if timeoutMillis == 0
      if (timeoutMillis != 0)
      {
        // We loop until either the result or error are set and limit the delay to the timeout
        // specified by the user.
        
        // Create a timestamp value that indicates when this call would time out.
        long timeoutTS = System.currentTimeMillis() + timeoutMillis;

        while (_result == null && _error == null)
        {
          // If the timeout value has expired then break out of the loop.
          if (timeoutTS < System.currentTimeMillis())
          {
            break;
          }
          wait(timeoutMillis);
        }
      }
      
      // If there was an error throw an ExecutionException
      if (_error != null)
      {
        throw new ExecutionException(_error);
      }
      
      // If the result is still null then the timeout occured.
      if(_result == null)
      {
        throw new TimeoutException();
      }
      
      return _result;
    }
  }
  
  @Override
  public void callback(T value) 
  {
    synchronized(this)
    {
      // Only the first of callback and onError takes effect. Later calls are ignored but still
      // wake any waiters.
      if (_result == null && _error == null)
      {
        _result = value;
      }
      // Notify the get() or get(timeout, unit) methods that we are done.
      notifyAll();
    }
  }

  @Override
  public void onError(Throwable t) 
  {
    synchronized(this)
    {
      if (_result == null && _error == null)
      {
        _error = t;
      }
      notifyAll();
    }
  }
}
