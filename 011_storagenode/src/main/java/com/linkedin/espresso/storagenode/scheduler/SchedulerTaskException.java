/*
 * Carries a scheduler TaskStatus together with the exception. Constructors given a status use its
 * _message as the exception text, and constructors given only a message build an error status from
 * it.
 */
package com.linkedin.espresso.storagenode.scheduler;

public class SchedulerTaskException extends UtilityTaskException
{

  private final SchedulerTask.TaskStatus _status;

  public SchedulerTaskException(SchedulerTask.TaskStatus status)
  {
    super(status._message);
    _status = status;
  }

  public SchedulerTaskException(String message)
  {
    super(message);
    _status = SchedulerTask.TaskStatus.buildErrorStatus(message);
  }

  public SchedulerTaskException(SchedulerTask.TaskStatus status, Throwable t)
  {
    super(status._message, t);
    _status = status;
  }

  public SchedulerTaskException(String message, Throwable t)
  {
    super(message, t);
    _status = SchedulerTask.TaskStatus.buildErrorStatus(message);
  }

  @Override
  public SchedulerTask.TaskStatus getStatus()
  {
    return _status;
  }

}
