/*
 * Carries the partition id and the set of backup URIs that one backup URI record update applies
 * to.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import java.util.Set;
import java.util.TreeSet;

/**
 * Consolidates information passed to ZK data update (for backup URIs)
 * */
public class BackupUpdaterData
{
  private final Set<BackupFileURI> _backupFileURI;
  private final int _partitionID;
  
  public BackupUpdaterData(BackupFileURI backupFileURI, int partitionID)
  {
    // TreeSet keeps natural ordering, so BackupFileURI must be Comparable.
    this._backupFileURI = new TreeSet<>();
    _backupFileURI.add(backupFileURI); 
    this._partitionID = partitionID;
  }

  public BackupUpdaterData(Set<BackupFileURI> backupFileURI, int partitionID)
  {
    // The caller's set is kept by reference, not copied.
    this._backupFileURI = backupFileURI;
    this._partitionID = partitionID;
  }

  public Set<BackupFileURI> getBackupFileURI()
  {
    return _backupFileURI;
  }

  public int getPartitionID()
  {
    return _partitionID;
  }

}
