package com.linkedin.espresso.common.impl;

/**
 * Thrown when a document blob cannot be parsed against its schema. (Not an EspressoException:
 * callers catch it after EspressoException, e.g. RowDecoder.)
 */
public class BlobParsingException extends Exception
{
  private static final long serialVersionUID = 1L;

  public BlobParsingException(String message)
  {
    super(message);
  }

  public BlobParsingException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
