/*
 * Exception for a failed backup task that carries the scheduler TaskStatus it failed with, using
 * that status's message as its own message so callers can read both.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;

@SuppressWarnings("serial")
public class BackupTaskException extends UtilityTaskException
{

  private final SchedulerTask.TaskStatus _status;

  public BackupTaskException(SchedulerTask.TaskStatus status)
  {
    super(status._message);
    _status = status;

  }

  public BackupTaskException(SchedulerTask.TaskStatus status, Throwable t)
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
