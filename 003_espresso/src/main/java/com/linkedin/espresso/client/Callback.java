/*
 * Receives an asynchronous result through callback, or the failure through onError.
 */
package com.linkedin.espresso.client;

public interface Callback<T> {
  void callback(T value);
  void onError(Throwable t);
}
