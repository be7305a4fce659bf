package com.linkedin.espresso.container.request;

/**
 * Thrown when a processor is registered for a command that already has one.
 */
public class ProcessorRegistrationConflictException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ProcessorRegistrationConflictException(String message)
  {
    super(message);
  }
}
