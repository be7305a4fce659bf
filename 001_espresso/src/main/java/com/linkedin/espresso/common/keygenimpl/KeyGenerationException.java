package com.linkedin.espresso.common.keygenimpl;

/**
 * Thrown when no new keys can be generated.
 */
public class KeyGenerationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public KeyGenerationException(String message)
  {
    super(message);
  }

  public KeyGenerationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
