package com.linkedin.espresso.schema.impl;

/**
 * This exception is thrown when Espresso Schemata are deemed to be invalid.
 */
public class InvalidEspressoSchemaException extends Exception
{
  /**
   * A fixed serialVersionUID keeps serialized instances readable across builds while the fields
   * stay unchanged.
   */
  private static final long serialVersionUID = 60021536175334306L;

  public InvalidEspressoSchemaException()
  {
  }

  public InvalidEspressoSchemaException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public InvalidEspressoSchemaException(String message)
  {
    super(message);
  }

  public InvalidEspressoSchemaException(Throwable cause)
  {
    super(cause);
  }
}
