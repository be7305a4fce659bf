/*
 * Signals a failure to access schema storage, with a message and an optional cause.
 */
package com.linkedin.espresso.schema.api;

import com.linkedin.espresso.common.api.EspressoException;

public class SchemaStoreAccessException extends EspressoException
{

  public SchemaStoreAccessException(String msg)
  {
    super(msg);
  }

  public SchemaStoreAccessException(String msg, Throwable throwable)
  {
    super(msg, throwable);
  }
}
