/*
 * Rewrites a ZooKeeper record of backup locations for one partition, for use as a zkclient data
 * updater. The partition's list field holds backup ids in insertion order, and each id is the key
 * of a map field holding that backup's serialized URI. update either appends the given URIs under
 * fresh random ids and trims the oldest beyond the limit, or deletes matching entries. It changes
 * the record in place and returns that same record.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.helix.ZNRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.I0Itec.zkclient.DataUpdater;
import org.apache.log4j.Logger;

// The list field of each partition holds the backup ids; each id's map field holds the backup uri

public class BackupURIUpdater implements DataUpdater<ZNRecord>
{
  public static enum UriUpdateType {
    APPEND,       // Add a new uri to the set
    DELETE        // Delete the URI from the list
  }
  public static final Logger LOG = Logger.getLogger(BackupURIUpdater.class);
  private BackupUpdaterData _changeData;
  private final UriUpdateType _type;
  
  // Maximum number of backup uris kept per partition
  private static int setSizeLimit = 5;
  
  public BackupURIUpdater (BackupUpdaterData changeData,
                           UriUpdateType type)
  {
    this._changeData = changeData;
    this._type = type;
  }
  
  @Override
  public ZNRecord update(ZNRecord currentData)
  {
    // A null type or null change data, or an empty URI set below, returns the record untouched.
    if ((_type == null) || (_changeData == null))
      return currentData;
    int partitionId = _changeData.getPartitionID();
    Set<BackupFileURI> backupFileURI = _changeData.getBackupFileURI();
    if ((backupFileURI == null) || (backupFileURI.size() <= 0))
      return currentData;
    // Keys are the partition id as a string; a missing list is created and stored even for DELETE,
    // so the record gains an empty list for that partition.
    List<String> uriList = currentData.getListField("" + partitionId);
    if (uriList == null) {
      uriList = new ArrayList<String>();
      currentData.setListField("" + partitionId, uriList);
    }
    debugLogBackupUri("Pre-Set", currentData, partitionId);
    if (_type.equals(UriUpdateType.APPEND))
    {
      for (BackupFileURI uri : backupFileURI) {
        Map<String, String> singleUriMap = BackupFileURI.toMap(uri);
        // Ids are random per call, so appending a URI already present adds a second entry rather
        // than replacing it.
        String backupId = UUID.randomUUID().toString();
        LOG.debug("BackupFileURIHandler: Adding backup uri to hash map for "
                      + "partition " + partitionId + ": " + uri.toString()); 
        uriList.add(backupId);
        currentData.setMapField(backupId, singleUriMap);
      }
      // Ids are dropped from the front, the oldest first; e.g. 4 stored plus 3 appended give 7, so
      // the first 2 ids and their map fields go, leaving 5.
      while (uriList.size() > setSizeLimit) {
        String removedId = uriList.remove(0);
        Map<String, String> removedUri = currentData.getMapFields().remove(removedId);
        debug("BackupFileURIHandler: Beyond limit of " + setSizeLimit +
            " backup uris. Removing Uri " + BackupFileURI.fromMap(removedUri).toString() 
            + " with ID " + removedId);
      }
    }
    else
    {
      for (BackupFileURI uri : backupFileURI)
      {
        // Only the first entry equal to each URI is removed; the break also keeps the loop from
        // running on after the list shrinks.
        for (int i = 0; i < uriList.size(); ++i)
        {
          String uuid = uriList.get(i);
          Map<String, String> uriMap = currentData.getMapField(uuid);
          BackupFileURI readUri = BackupFileURI.fromMap(uriMap);

          if (readUri.equals(uri))
          {
            currentData.getMapFields().remove(uuid);
            uriList.remove(i);
            debug("Removing URI : " + uri.toString() + " with List ID : " + uuid + " and URI : " + readUri);
            break;
          }
        }
      }
    }
    debugLogBackupUri("Post Set", currentData, partitionId);

    return currentData;
  }
  
  private void debugLogBackupUri(String prefix, ZNRecord currentData, int partitionId) {
    List<String> uriList = currentData.getListField("" + partitionId);
    
    StringBuilder uriStr;
    if (LOG.isDebugEnabled()) {
      uriStr = new StringBuilder();
      for (String uri : uriList) {
        uriStr.append(BackupFileURI.fromMap(currentData.getMapFields().get(uri)).toString());
      }
      debug("BackupFileURIHandler " + prefix + ": Backup uri set for partition "
        + partitionId + ": " + (uriList.size()>0 ? uriStr.toString():" is empty"));
    }
    
  }
  
  private void debug(String debug) {
    if (LOG.isDebugEnabled()) {
      LOG.debug(debug);
    }
  }
}
