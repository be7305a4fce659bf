package com.linkedin.espresso.pub.operations;

import com.linkedin.espresso.pub.ContentLocation;
import com.linkedin.espresso.pub.ResponseStatus;

/**
 * One part of a multi-part response. Each part carries its own status and error fields, separate
 * from those of the whole response.
 */
public  interface EspressoClientResponsePart {
  ResponseStatus getResponseStatus();

  /**
   * Returns the error class, or null if the response was not an error.
   */
  public String getEspressoErrorClass();
  /**
   * Returns the espresso message header value, or null if the response was not an error.
   */
  public String getEspressoErrorMessage();
  public ContentLocation getContentLocation();
}
