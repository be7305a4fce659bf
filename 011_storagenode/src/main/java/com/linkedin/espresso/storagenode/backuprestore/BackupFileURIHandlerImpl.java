/*
 * Stores backup file URIs in a ZooKeeper property store rooted under the cluster name, the
 * PROPERTYSTORE property type and the configured namespace. Partitions are grouped into buckets of
 * 250, so each store entry covers one database, backup type and bucket. Each public call maps a
 * partition to its entry name, finds or creates a BackupFileURIHandlerImplHelper for that entry,
 * and passes the partition id on to it. Helpers made by setBackupURI and getBackupURI are cached
 * in _handlerMap by entry name, and the set and trim calls reuse a cached helper when there is
 * one.
 */
package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.storagenode.cluster.ClusterManagerAdmin;
import com.linkedin.espresso.storagenode.cluster.PropertyCompressedJsonSerializer;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.helix.PropertyType;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.store.PropertyStore;
import com.linkedin.helix.store.PropertyStoreFactory;

import java.util.HashMap;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

/**
 * Keeps backup file URIs in a ZooKeeper property store, one store entry per database,
 * backup type and bucket of partitions.
 */
public class BackupFileURIHandlerImpl implements BackupFileURIHandler {
  public static final Logger LOG = Logger.getLogger(BackupFileURIHandlerImpl.class);
  public static class PropertyName{
   /**
    * The bucket is partitionId / 250 by integer division. For example, partition 613 of database X
    * with type T gives bucket 2 and the name "X/T_Partition500-749", so partitions 500 to 749
    * share one entry.
    */
   public static String getPartitionStoreName(Partition partition, BackupRestorableType backupType) {
     int bucket = partition.getPartitionId() / BUCKETING_UNIT;
     int startIndexOfBucket = (bucket * BUCKETING_UNIT);
     int endIndexOfBucket = (bucket + 1)*BUCKETING_UNIT - 1;
     return partition.getDbName() + "/" + backupType.name()
         + "_Partition" + startIndexOfBucket
         + "-" + endIndexOfBucket;
   }
  }

  public static class StaticConfig {
    private final String _rootBackupURINamespace;
    
    public StaticConfig(String rootBackupURINamespace) {
      _rootBackupURINamespace = rootBackupURINamespace;
    }

    public String getRootBackupURINamespace() {
      return _rootBackupURINamespace;
    }    
  }
  
  public static class Config implements ConfigBuilder<StaticConfig> {
    private static String DEFAULT_TOP_LEVEL_DIRECTORY = "/backup_file_uri";
    /**
     * This field is final and fixed at the default, so build always normalizes "/backup_file_uri".
     */
    private final String _rootBackupURINamespace = DEFAULT_TOP_LEVEL_DIRECTORY;
    
    @Override
    public StaticConfig build() throws InvalidConfigException {
      // Remove one or more leading forward slashes
      String normalizedNamespace = _rootBackupURINamespace;
      // Strips every leading slash one at a time; for example "//a/" becomes "a/" before a single
      // slash is added back.
      while (normalizedNamespace.startsWith("/")) {
        normalizedNamespace = normalizedNamespace.substring(1, normalizedNamespace.length());
      }
      // Add a single leading forward slash
      normalizedNamespace = "/" + normalizedNamespace;

      // Remove one or more trailing forward slashes
      normalizedNamespace = FilenameUtils.normalizeNoEndSeparator(normalizedNamespace);
      
      // normalizeNoEndSeparator can return null for a path it cannot normalize, which is why the
      // log text checks for null.
      LOG.info(
          "BackupFileURI Configuration is"
              + " normalizedNamespace=\"" + (normalizedNamespace != null ? normalizedNamespace : "null") + "\", "
              + "zkConnectString=\"" + "\"");

      return new StaticConfig(normalizedNamespace);
    }
  }

  /**
   * Holds the cached helpers, keyed by store entry name, so the create-if-absent step in a
   * helper's constructor runs once per entry for set and get.
   */
  private final HashMap<String, BackupFileURIHandlerImplHelper> _handlerMap;
  /**
   * The number of consecutive partition ids that share one store entry.
   */
  private static final int BUCKETING_UNIT=250;
  private final PropertyStore<ZNRecord> _propertyStore;

  public BackupFileURIHandlerImpl(StaticConfig config, ClusterManagerAdmin.StaticConfig configCluster)
                          throws Exception {
    // Both configs are required, and the message names whichever one was missing.
    if (config == null || configCluster == null) {
      LOG.error("Bad config for BackupFileURIHandler and ClusterManagerAdmin:" +
                (config == null ? "BackupFileURIHandler config is null " : " ") +
                (configCluster == null ? "ClusterManagerAdmin config is null " : " " ));
      throw new Exception("Bad config for BackupFileURIHandler");
    }
    

    // Config.build gives the namespace its own leading slash, so none is added before it; cluster
    // C yields a path beginning "/C/".
    String rootNamespace =
        "/" + configCluster.getClusterName()
            + "/" + PropertyType.PROPERTYSTORE.toString()
            + config.getRootBackupURINamespace();
    String zkAddress = configCluster.getZkAddress();
    // ZNRecord values are written and read through PropertyCompressedJsonSerializer.
    PropertyStore<ZNRecord> backupFileURIStore = PropertyStoreFactory.getZKPropertyStore(
            zkAddress,
            new PropertyCompressedJsonSerializer<ZNRecord>(ZNRecord.class),rootNamespace);
    if (backupFileURIStore == null) {
      LOG.error("Bad property store for BackupFileURIHandler. It is null");
      throw new Exception("Bad property store for BackupFileURIHandler");
    }
    this._propertyStore = backupFileURIStore;
    this._handlerMap = new HashMap<String, BackupFileURIHandlerImplHelper>();

    LOG.debug("Get property store for BackupFileURIHandlerImpl");
  }

  @Override
  public void setBackupURI(Partition partition, BackupRestorableType backupType, BackupFileURI backupFileURI) throws Exception {
      String storeName = PropertyName.getPartitionStoreName(partition, backupType);
      // Building a helper checks and reads the store entry, so the first call for a bucket costs
      // extra store round trips.
      BackupFileURIHandlerImplHelper handle = _handlerMap.get(storeName);
      if (handle == null) {
        handle = new BackupFileURIHandlerImplHelper(_propertyStore, partition, backupType);
        _handlerMap.put(storeName, handle);
      }
      // Only the partition id is passed on, because the helper's entry already fixes the database,
      // the type and the bucket.
      handle.setBackupURI(partition.getPartitionId(), backupFileURI);
      LOG.debug("set backupFileURI for db " + partition.getDbName() + " backupType " + backupType.name() + " partitionId " + partition.getPartitionId() + " backupURI " + backupFileURI);
     
  }

  @Override
  public BackupFileURI getBackupURI(Partition partition, BackupRestorableType backupType) throws Exception {
      String storeName = PropertyName.getPartitionStoreName(partition, backupType);
      BackupFileURIHandlerImplHelper handle = _handlerMap.get(storeName);
      
      if (handle == null) {
        handle = new BackupFileURIHandlerImplHelper(_propertyStore, partition, backupType);
        _handlerMap.put(storeName, handle);
      }
      // This is null when the partition has no recorded backups.
      BackupFileURI backupFileURI = handle.getBackupURI(partition.getPartitionId());
      LOG.debug("get backupFileURI for db " + partition.getDbName() + " backupType " + backupType.name() + " partitionId " + partition.getPartitionId() + " backupURI " + backupFileURI);
      return backupFileURI;
     
  }

  @Override
  public SortedSet<BackupFileURI> getBackupURISet(Partition partition, BackupRestorableType backupType) throws Exception {
      LOG.debug("about to get backupFileURISet for db " + partition.getDbName() + " backupType " + backupType.name() + " partitionId " + partition.getPartitionId());
      String storeName = PropertyName.getPartitionStoreName(partition, backupType);
      BackupFileURIHandlerImplHelper handle = _handlerMap.get(storeName);
     
      // A helper made here serves this call only and is not added to _handlerMap.
      if (handle == null) {
        handle = new BackupFileURIHandlerImplHelper(_propertyStore, partition, backupType);
      }
      // The set is ordered by SCN and is null when the entry has no list for this partition.
      SortedSet<BackupFileURI> backupFileURISet = handle.getBackupURISet(partition.getPartitionId());
      LOG.debug("get backupFileURI for db " + partition.getDbName() + " backupType " + backupType.name() + " partitionId " + partition.getPartitionId() + " backupFileURISet " + backupFileURISet);
      return backupFileURISet;
      
  }

  @Override
  public void trimBackupURI(Partition partition, BackupRestorableType backupType, Set<BackupFileURI> removeThese) throws Exception {
    if (LOG.isDebugEnabled()) {
      LOG.debug("about to remove backupFileURISet for db " + partition.getDbName() + " backupType " + backupType.name() + " partitionId " + partition.getPartitionId());
    }
    String storeName = PropertyName.getPartitionStoreName(partition, backupType);
    BackupFileURIHandlerImplHelper handle = _handlerMap.get(storeName);
     
    if (handle == null) {
      handle = new BackupFileURIHandlerImplHelper(_propertyStore, partition, backupType);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("get backupFileURI for db " + partition.getDbName() + " backupType " + backupType.name() + " partitionId " + partition.getPartitionId());
    }
    // The helper skips the store write when removeThese is null or empty.
    handle.removeBackupURISet(partition.getPartitionId(), removeThese);
  }
}
