/*
 * Checked base exception for utility task failures; each concrete subclass must supply the
 * SchedulerTask.TaskStatus for its failure.
 */
package com.linkedin.espresso.storagenode.scheduler;

public abstract class UtilityTaskException extends Exception
{

  public UtilityTaskException(String message)
  {
    super(message);
  }

  public UtilityTaskException(String message, Throwable t)
  {
    super(message, t);
  }

  public abstract SchedulerTask.TaskStatus getStatus();
}
