/*
 * Implements the scheduler task contract with timed canned outcomes instead of real backup work,
 * with success or failure fixed by a constructor flag. The asynchronous path records an
 * in-progress status, then a background thread overwrites it after the timeout; getTaskStatus
 * reads that shared status. runTask and stopTask just sleep one second and return a fresh status.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MockBackupHandler implements SchedulerTask
{
  private static final String MOCK_BACKUP_BKP = "/mock_backup.bkp";
  private static final String TMP = "/tmp";
  /**
   * Delay in milliseconds before the background thread sets the final status; 2000 unless the
   * two-argument constructor overrides it.
   */
  private int _timeout = 2000;
  private TaskStatus _s = new TaskStatus();
  private final ReadWriteLock _lock = new ReentrantReadWriteLock();
  private final boolean _returnSuccess;

  public MockBackupHandler(boolean returnSuccess, int timeout)
  {
    this(returnSuccess);
    _timeout = timeout;
  }

  public MockBackupHandler(boolean returnSuccess)
  {
    _returnSuccess = returnSuccess;
    // Writes 20000 bytes to /tmp/mock_backup.bkp; write(int) keeps only the low 8 bits, so the
    // values cycle 0 to 255. An IOException is printed and the object is still built.
    File f = new File(TMP+MOCK_BACKUP_BKP);
    try
    {
      f.createNewFile();

      FileOutputStream os = null;
      try
      {
        os = new FileOutputStream(f);
        for (int i = 0; i < 20000; ++i)
        {
          os.write(i);
        }
      }
      finally
      {
        if (os != null)
        {
          os.flush();
          os.close();
        }
      }
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  private TaskStatus getStatus()
  {
    _lock.readLock().lock();
    try
    {
      // Returns the shared object itself, so callers see later updates without further locking.
      return _s;
    }
    finally
    {
      _lock.readLock().unlock();
    }
  }

  private void setStatus(TaskStatus s)
  {
    _lock.writeLock().lock();
    try
    {
      // Fields are copied into the existing object rather than replacing it, which keeps
      // references handed out by getStatus current.
      _s._percentageDone = s._percentageDone;
      _s._statusCode = s._statusCode;
      _s._timeIntervalInSeconds = s._timeIntervalInSeconds;
    }
    finally
    {
      _lock.writeLock().unlock();
    }
  }

  class SimpleSleeper extends Thread
  {
    @Override
    public void run()
    {
      try
      {
        // If the thread is interrupted during the sleep, no final status is set and the task stays
        // at 10% in progress.
        Thread.sleep(_timeout);
        TaskStatus s = new TaskStatus();
        if (!_returnSuccess)
        {
          s._percentageDone = 50.0;
          s._statusCode = StatusCode.ERROR;
        }
        else
        {
          s._percentageDone = 100.0;
          s._statusCode = StatusCode.COMPLETE;
        }
        s._timeIntervalInSeconds = 5;
        MockBackupHandler.this.setStatus(s);
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  @Override
  public String getTaskType()
  {
    return getClass().getName();
  }

  @Override
  public Future<TaskStatus> startTaskAsynchronously(Partition partition)
  {
    TaskStatus s = new TaskStatus();
    s._percentageDone = 10.0;
    s._statusCode = StatusCode.INPROGRESS;
    s._timeIntervalInSeconds = 1;
    setStatus(s);
    SimpleSleeper t = new SimpleSleeper();
    t.start();
    // No Future is returned; progress can only be followed through getTaskStatus.
    return null;
  }

  @Override
  public TaskStatus getTaskStatus(Partition partition,
                                  StatusFetchOption fetchOption)
  {
    return getStatus();
  }

  @Override
  public TaskStatus runTask(Partition partition)
  {
    try
    {
      Thread.sleep(1000);
    }
    catch (InterruptedException e)
    {
    }
    // The result is only returned; the shared status is not changed.
    TaskStatus s = new TaskStatus();
    if (!_returnSuccess)
    {
      s._percentageDone = 50.0;
      s._statusCode = StatusCode.ERROR;
    }
    else
    {
      s._percentageDone = 100.0;
      s._statusCode = StatusCode.COMPLETE;
    }
    s._timeIntervalInSeconds = 1;
    return s;
  }

  @Override
  public boolean stopTaskAsynchronously(Partition partition)
  {
    // Reports success without stopping the background thread.
    return true;
  }

  @Override
  public TaskStatus stopTask(Partition partition)
  {
    try
    {
      Thread.sleep(1000);
    }
    catch (InterruptedException e)
    {
    }
    TaskStatus status = new TaskStatus();
    status._percentageDone = 50.0;
    if(!_returnSuccess)
    {
      status._statusCode = StatusCode.STOP_ERROR;
    }
    else
    {
      status._statusCode = StatusCode.STOP_COMPLETE;
    }
    status._timeIntervalInSeconds = 10;
    return status;
  }

  @Override
  public String getPath(Partition partition)
  {
    return String.valueOf(partition.getPartitionId());
  }

}
