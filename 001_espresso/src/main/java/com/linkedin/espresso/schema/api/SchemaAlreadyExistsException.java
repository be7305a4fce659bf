package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.EspressoException;

/**
 * Thrown when a schema that cannot be evolved is proposed again with other content.
 */
public class SchemaAlreadyExistsException extends EspressoException
{
  public SchemaAlreadyExistsException(String msg)
  {
    super(msg);
  }
}
