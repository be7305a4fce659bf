/*
 * Reads and updates the backup URIs of all partitions in one property store entry, held as a
 * ZNRecord. In that record each partition id keys a list field of ids, with the newest last as
 * getBackupURI reads it, and each id keys a map field holding one URI in BackupFileURI.toMap form.
 * The constructor sets up the entry, writes go through a BackupURIUpdater passed to
 * updatePropertyUntilSucceed, and reads fetch the record from the store on every call.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.PropertyStore;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * BackupFileURIHandlerImplHelper that helps setting and retrieving BackupFileURIs from the PropertyStore.
 */
public class BackupFileURIHandlerImplHelper {
  public static final Logger LOG = Logger.getLogger(BackupFileURIHandlerImplHelper.class);
 
  private final String _storeName;
  private final PropertyStore<ZNRecord> _backupFileURIStore;
  private final BackupFileURIComparator<ZNRecord> _backupFileURIComparator;

  public BackupFileURIHandlerImplHelper(PropertyStore<ZNRecord> propertyStore,
                                         Partition partition,
                                         BackupRestorableType backupType) throws Exception {
    // The record gets a random id and holds no URIs.
    ZNRecord initialHashMap = new ZNRecord(UUID.randomUUID().toString());
    this._storeName = BackupFileURIHandlerImpl.PropertyName.getPartitionStoreName(partition, backupType);
    this._backupFileURIStore = propertyStore;
    this._backupFileURIComparator = new BackupFileURIComparator<ZNRecord>();

    // The expected current value is null, so the empty record is meant only for an entry that does
    // not exist yet; the entry is then read back.
    _backupFileURIStore.compareAndSet(_storeName,null,initialHashMap,_backupFileURIComparator,true);
    assert _backupFileURIStore != null : "backup file URI store is null!";
    initialHashMap = _backupFileURIStore.getProperty(_storeName);
    assert initialHashMap != null : "initial hashmap for backup uri is empty for store " + _storeName;
    LOG.info("Created BackupFileURIHandler for " + _storeName);
  }

  public void setBackupURI(int partitionId, BackupFileURI backupFileURI) throws Exception {
    LOG.info("BackupFileURIHandler: About to set backup uri for partition "
            + partitionId + ": [" + backupFileURI.toString() + "]");
    // The APPEND update is applied by updatePropertyUntilSucceed to the bucket's shared entry
    // rather than by overwriting the record read here.
    BackupURIUpdater updater = new BackupURIUpdater(
                                                    new BackupUpdaterData(backupFileURI, partitionId),
                                                    BackupURIUpdater.UriUpdateType.APPEND);
    _backupFileURIStore.updatePropertyUntilSucceed(_storeName, updater);
  }

  public BackupFileURI getBackupURI(int partitionId) throws Exception {
    ZNRecord backupFileURIHashMap = _backupFileURIStore.getProperty(_storeName);
    // List field names are the partition id as a decimal string, for example "613".
    List<String> availableBackups = backupFileURIHashMap.getListField(partitionId + "");
    if (availableBackups == null || availableBackups.size() == 0) {
      return null;
    } else {

      // get the latest backup file uri
      String uuid = availableBackups.get(availableBackups.size()-1);
      // The last id in the list is the most recently appended URI, and its map field holds that
      // URI's toMap form.
      Map<String, String> backupUriMap = backupFileURIHashMap.getMapField(uuid);
      BackupFileURI uri = BackupFileURI.fromMap(backupUriMap);
      return uri;
    }
  }

  public SortedSet<BackupFileURI> getBackupURISet(int partitionId) throws Exception {
    // Null means this partition has no list in the entry, while an empty list gives an empty set.
    List<String> backupFileURIHashMap = _backupFileURIStore.getProperty(_storeName).getListField(partitionId + "");
    if (backupFileURIHashMap == null) return null;
    SortedSet<BackupFileURI> backupFileUriSet = new TreeSet<BackupFileURI>();
    for (int i = 0; i < backupFileURIHashMap.size(); i++) {
      String uuid = backupFileURIHashMap.get(i);
      // The record is fetched again for each id, so each lookup reads the current store value.
      Map<String, String> backupUriMap = _backupFileURIStore.getProperty(_storeName).getMapField(uuid);
      BackupFileURI uri = BackupFileURI.fromMap(backupUriMap);
      // The TreeSet orders URIs by SCN, oldest first, and keeps one URI per SCN value.
      backupFileUriSet.add(uri);
    }
    return backupFileUriSet;
  }

  public void removeBackupURISet(int partitionId, Set<BackupFileURI> removeTheseURI) throws Exception {
    // A null or empty set skips the store write entirely.
    if (removeTheseURI == null || removeTheseURI.size() == 0) return;

    BackupURIUpdater updater = new BackupURIUpdater(
                                                    new BackupUpdaterData(removeTheseURI, partitionId),
                                                    BackupURIUpdater.UriUpdateType.DELETE);
    //Send an update to delete only these uris
    _backupFileURIStore.updatePropertyUntilSucceed(_storeName, updater);
    LOG.info("BackupFileURIHandler: About to remove the oldest " + removeTheseURI.size()
            + " backups for the partition " + partitionId);
  }
}
