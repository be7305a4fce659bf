package com.linkedin.espresso.container.request;

/**
 * Set on a task whose command has no registered processor.
 */
public class UnknownCommandException extends Exception
{
  private static final long serialVersionUID = 1L;

  public UnknownCommandException(String command)
  {
    super(command);
  }
}
