// Stand-in for LinkedIn's com.linkedin.parseq.promise.Promise (ParSeq): a value or error that arrives later.
package com.linkedin.parseq.promise;

import java.util.concurrent.TimeUnit;

public interface Promise<T>
{
  /**
   * @return the value
   * @throws PromiseException if the promise failed
   * @throws IllegalStateException if it is not done yet
   */
  T get() throws PromiseException;

  /** @return the error of a failed promise, or null */
  Throwable getError();

  boolean isDone();

  boolean isFailed();

  void await() throws InterruptedException;

  /** @return whether the promise is done */
  boolean await(long time, TimeUnit unit) throws InterruptedException;
}
