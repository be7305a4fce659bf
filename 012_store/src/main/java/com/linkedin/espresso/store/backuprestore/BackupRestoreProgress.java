/*
 * Tracks one partition's backup or restore job on top of LongRunningJobProgress. Each instance
 * gets its own CopyState. The process, output line count and byte total are volatile, so a value
 * written by one thread is seen by threads reading it.
 */
package com.linkedin.espresso.store.backuprestore;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;
import com.linkedin.espresso.common.util.CopyState;

public class BackupRestoreProgress extends LongRunningJobProgress
{
  public static enum OperationType
  {
    BACKUP,
    RESTORE
  }

  public final OperationType _backupOrRestore;
  public volatile Process _process;
  public volatile int _outputLines;
  public volatile long _totalBytesToCopy;
  public final CopyState _copyState;

  public BackupRestoreProgress(Partition partition, OperationType backupOrRestore)
  {
    super(partition);
    _backupOrRestore = backupOrRestore;
    _copyState = new CopyState();
  }
}
