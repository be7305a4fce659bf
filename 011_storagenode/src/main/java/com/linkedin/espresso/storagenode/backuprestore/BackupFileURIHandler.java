package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;

import java.util.Set;
import java.util.SortedSet;

/**
 * Backup File URI Handler that stores and retrieves the latest available backup for each individual partition
 *
 */
public interface BackupFileURIHandler {

  /**
   * Appends the new BackupFileURI to the end of the sorted set
   * @param partition
   * @param backupType
   * @param backupFileURI
   * @throws Exception
   */
  public void setBackupURI(Partition partition, BackupRestorableType backupType, BackupFileURI backupFileURI) throws Exception;

  /**
   * Retrieves the newest entry in the sorted set
   * @param partition
   * @param backupType
   * @return
   * @throws Exception
   */
  public BackupFileURI getBackupURI(Partition partition, BackupRestorableType backupType) throws Exception;

  /**
   * Returns all stored URIs for the partition, ordered by the set's comparator. The implementation
   * here returns null, not an empty set, when the partition has no entry list.
   */
  public SortedSet<BackupFileURI> getBackupURISet(Partition partition, BackupRestorableType backupType) throws Exception;

  /**
   * Remove the backupFileURIs in the set removeThese
   * @param partition
   * @param backupType
   * @param removeThese  The set of URIs to be removed
   * @throws Exception
   */
  public void trimBackupURI(Partition partition, BackupRestorableType backupType, Set<BackupFileURI> removeThese) throws Exception;
}
