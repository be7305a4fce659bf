package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;

/**
 * Receives the outcome of a request; both callbacks get the request that produced it, so callers
 * can match results to what they sent.
 */
public interface EspressoResponseHandler
{
  //---------------------------------------------------------------------------------------------------------------------
  /*
   * Called when an Espresso response is received
   * @requestObject : the request Object that generated this response
   * @result : the espresso response object
   */
  public void handleResponse(EspressoRequest requestObject, EspressoResponse result);

  //---------------------------------------------------------------------------------------------------------------------
  /*
   * Called to handle an uncaught exception thrown during the execution of our internal tasks
   * @requestObject : the request Object that generated this error
   * @error : the uncaught exception
   */
  public void handleException(EspressoRequest requestObject, Throwable error);
}
