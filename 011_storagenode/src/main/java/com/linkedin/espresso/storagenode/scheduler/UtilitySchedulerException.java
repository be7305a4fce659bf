/*
 * Checked exception for scheduler failures, carrying a message and optionally a cause.
 */
package com.linkedin.espresso.storagenode.scheduler;

public class UtilitySchedulerException extends Exception
{
  public UtilitySchedulerException(String message)
  {
    super(message);
  }

  public UtilitySchedulerException(String message, Throwable t)
  {
    super(message, t);
  }
}
