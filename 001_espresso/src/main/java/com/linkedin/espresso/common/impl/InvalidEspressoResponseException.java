/*
 * Checked exception with an optional message and cause. Each of its four constructors passes
 * straight to the matching Exception constructor, so callers must declare or catch it.
 */
package com.linkedin.espresso.common.impl;

/**
 * Thrown when an invalid response is encountered
 */
public class InvalidEspressoResponseException extends Exception
{
  private static final long serialVersionUID = 7735956985182774283L;
  
  public InvalidEspressoResponseException()
  {
    super();
  }
  
  public InvalidEspressoResponseException(String message, Throwable cause)
  {
    super(message, cause);
  }
  
  public InvalidEspressoResponseException(String message)
  {
    super(message);
  }
  
  public InvalidEspressoResponseException(Throwable cause)
  {
    super(cause);
  }

}
