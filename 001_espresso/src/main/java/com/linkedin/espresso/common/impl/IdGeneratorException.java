/*
 * Checked exception thrown when an id cannot be released.
 */
package com.linkedin.espresso.common.impl;

public class IdGeneratorException extends Exception
{
  public IdGeneratorException(String message)
  {
    super(message);
  }
}
