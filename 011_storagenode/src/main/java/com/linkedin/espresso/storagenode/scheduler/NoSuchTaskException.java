package com.linkedin.espresso.storagenode.scheduler;

/**
 * Thrown when a task could not be found
 */
public class NoSuchTaskException extends UtilityTaskException
{
  public NoSuchTaskException(String msg, Throwable t)
  {
    super(msg, t);
  }

  public NoSuchTaskException(String msg)
  {
    super(msg);
  }

  /**
   * Callers that catch this as a UtilityTaskException must handle a null status.
   */
  @Override
  public SchedulerTask.TaskStatus getStatus()
  {
    // A task that doesn't exist has no status
    return null;
  }
}
