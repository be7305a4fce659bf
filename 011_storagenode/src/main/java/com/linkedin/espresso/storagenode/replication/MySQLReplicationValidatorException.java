package com.linkedin.espresso.storagenode.replication;

import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;

/**
 * Exception thrown by the mysql replication validator when the task fails.
 * Arguments can be either the Task status or an already thrown exception
 * that will help the user figure out the root cause of the problem.
 */
public class MySQLReplicationValidatorException extends UtilityTaskException
{

  /**
   * Lets the scheduler read the failed task's status code, not just the message.
   */
  private final SchedulerTask.TaskStatus _status;

  public MySQLReplicationValidatorException(SchedulerTask.TaskStatus status)
  {
    // The message comes from the status, so a status without a message gives an exception with a
    // null message.
    super(status._message);
    _status = status;
  }

  public MySQLReplicationValidatorException(SchedulerTask.TaskStatus status, Throwable t)
  {
    super(status._message, t);
    _status = status;
  }

  @Override
  public SchedulerTask.TaskStatus getStatus()
  {
    return _status;
  }

}
