package com.linkedin.espresso.oldclient.impl;

/**
 * Thrown when a command of the command line client is unknown or has invalid arguments.
 */
public class InvalidCommandException extends Exception
{
  public InvalidCommandException(String message)
  {
    super(message);
  }
}
