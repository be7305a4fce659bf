package com.linkedin.espresso.container.request;

/**
 * Thrown by a request processor when it fails to process a task.
 */
public class RequestProcessingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public RequestProcessingException(String message)
  {
    super(message);
  }

  public RequestProcessingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
