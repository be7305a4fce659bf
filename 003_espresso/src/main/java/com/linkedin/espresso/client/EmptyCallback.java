/*
 * A Callback that ignores both the result and any error it receives.
 */
package com.linkedin.espresso.client;

public class EmptyCallback<T> implements Callback<T> {

  @Override
  public void callback(T value) {
  }

  @Override
  public void onError(Throwable t) {
  }

}
