/*
 * Signals schema text that cannot be parsed; FieldIndexSpec.fromString throws it for malformed or
 * unknown index properties.
 */
package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.EspressoException;

public class EspressoSchemaParseException extends EspressoException 
{
  public EspressoSchemaParseException(String msg)
  {
    super(msg);
  }

  public EspressoSchemaParseException(String msg, Throwable throwable)
  {
    super(msg, throwable);
  }
}
