package com.linkedin.espresso.common.impl;

/**
 * Thrown when the checksum of a replicated document does not match the one it came with.
 */
public class ChecksumMismatchException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ChecksumMismatchException(String message)
  {
    super(message);
  }
}
