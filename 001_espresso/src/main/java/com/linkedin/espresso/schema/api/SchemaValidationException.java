package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.EspressoException;

/**
 * Thrown when a proposed schema breaks a naming, versioning or evolution rule.
 */
public class SchemaValidationException extends EspressoException
{
  /**
   * Carries only a message; no cause is chained.
   */
  public SchemaValidationException(String msg)
  {
    super(msg);
  }
}
