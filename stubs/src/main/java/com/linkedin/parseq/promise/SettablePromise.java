// Stand-in for LinkedIn's com.linkedin.parseq.promise.SettablePromise (ParSeq): a promise its maker completes.
package com.linkedin.parseq.promise;

public interface SettablePromise<T> extends Promise<T>
{
  /** @throws IllegalStateException if the promise is already done */
  void done(T value);

  /** @throws IllegalStateException if the promise is already done */
  void fail(Throwable error);
}
