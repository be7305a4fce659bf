/*
 * Callbacks that report success by a numeric response id, or failure as an error string.
 */
package com.linkedin.espresso.oldclient.impl;

public interface BinaryEspressoResponseHandler
{
  void onSuccess(long responseId);
  void onError(String errorString);
}
