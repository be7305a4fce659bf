// Stand-in for LinkedIn's com.linkedin.common.callback.Callback (r2 "common" library; no registry serves it).
package com.linkedin.common.callback;

/**
 * Receives the outcome of an asynchronous call: either a result or an error.
 */
public interface Callback<T>
{
  void onSuccess(T result);

  void onError(Throwable e);
}
