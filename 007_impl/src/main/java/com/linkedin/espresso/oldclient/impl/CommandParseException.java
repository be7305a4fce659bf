/*
 * Checked exception for command strings that cannot be parsed, with the usual message and cause
 * constructors.
 */
package com.linkedin.espresso.oldclient.impl;

public class CommandParseException extends Exception
{
  public CommandParseException()
  {

  }

  public CommandParseException(String message)
  {
    super(message);
  }

  public CommandParseException(Throwable cause)
  {
    super(cause);
  }

  public CommandParseException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
