/*
 * Carries a scheduler TaskStatus inside an exception and uses the status message as the exception
 * message, so a caller catching UtilityTaskException can read the full status back through
 * getStatus.
 */
package com.linkedin.espresso.storagenode.archiver;

import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;

public class ArchiveTaskException extends UtilityTaskException
{
  private final SchedulerTask.TaskStatus _status;

  public ArchiveTaskException(SchedulerTask.TaskStatus status)
  {
    // Reads status._message, so status must not be null.
    super(status._message);
    _status = status;
  }

  public ArchiveTaskException(SchedulerTask.TaskStatus status, Throwable t)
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
