package com.linkedin.espresso.common.config;

/**
 * Thrown when a configuration is missing a value or holds a wrong one.
 */
public class InvalidConfigException extends Exception
{
  private static final long serialVersionUID = 1L;

  public InvalidConfigException(String message)
  {
    super(message);
  }

  public InvalidConfigException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
