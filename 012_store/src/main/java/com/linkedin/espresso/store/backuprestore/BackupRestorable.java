/*
 * Contract for a store that backs up and restores single partitions: backup writes a partition
 * through a named pipe, and restore reads one from a source pipe path. Per partition, it reports
 * backup and restore progress as doubles, supports cancelling either job, and answers whether
 * backup or restore is possible. It also gives its store type and the SCN it has persisted. The
 * map of in-flight jobs keyed by partition is handed in from outside through
 * setInflightBackupRestoreMap.
 */
package com.linkedin.espresso.store.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;

import java.util.concurrent.ConcurrentHashMap;

public interface BackupRestorable
{
  public void backupPartition(Partition partition, NamedPipe namedPipe, String backupPipePath) throws BackupException;

  public void restorePartition(Partition partition, String sourcePipePath) throws RestoreException;

  public double getBackupProgress(Partition partition);

  public double getRestoreProgress(Partition partition);

  public void cancelBackup(Partition partition);

  public void cancelRestore(Partition partition);

  public BackupRestorableType getStoreType();

  public EspressoSCN getPersistedSCN(Partition partition) throws EspressoException;

  public boolean isBackupable(Partition partition);

  public boolean isRestorable(Partition partition);

  public void setInflightBackupRestoreMap(ConcurrentHashMap<Partition, LongRunningJobProgress> inflightRestoreMap);
}
