/*
 * Routes search-index work to one SearchIndex implementation per index granularity. Calls about
 * one table pick the implementation from that table's granularity. Calls about a whole database or
 * partition run on every implementation whose granularity the database uses, as reported by
 * DBIndexGranularityCache. Backup and restore run one at a time under an atomic flag. While they
 * run, per-index in-flight and completed sets let the progress methods report a weighted
 * percentage.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.QuerySpec;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.DBIndexGranularityCache;
import com.linkedin.espresso.store.RequestContext;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.backuprestore.BackupException;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.espresso.store.backuprestore.RestoreException;
import com.linkedin.espresso.store.mbeans.IndexStats;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.avro.generic.GenericRecord;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class SearchIndexManager implements SearchIndex
{

  private static final Logger LOG = Logger.getLogger(SearchIndexManager.class.getName());

  /**
   * Holds the single routing table from granularity to implementation. Every lookup goes through
   * it, and a granularity with no entry makes routing throw.
   */
  private final Map<IndexGranularity.Type, SearchIndex> _searchIndexMap;
  /**
   * The four sets are filled only while backupPartition or restorePartition runs. They are cleared
   * at the start and end of each run and read by the progress methods.
   */
  private final Set<SearchIndex> _completedBackupSet;
  private final Set<SearchIndex> _inflightBackupSet;
  private final Set<SearchIndex> _completedRestoreSet;
  private final Set<SearchIndex> _inflightRestoreSet;
  /**
   * Lock taken when an index moves from in-flight to completed, so the progress methods never see
   * it in both sets or in neither.
   */
  private final Object _backupRestoreSyncObj = new Object();
  private final SchemaRetriever _schemaRetriever;
  /**
   * Set from false to true with compareAndSet to admit one backup or restore at a time. It is
   * reset in finally blocks and by both cancel methods.
   */
  private final AtomicReference<Boolean> _backupRestoreInProgress = new AtomicReference<Boolean>(false);
  private final DBIndexGranularityCache _dbIndexGranularityCache;
  /**
   * When true, Partition-granularity tables are reported unsupported and this manager refuses
   * backup and restore.
   */
  private final boolean _transactionalIndex;

  /**
   * Chooses the implementation by class name. The mock and this manager are built directly. Either
   * single implementation's name gives a manager that wraps only that one, under its own
   * granularity. Any other name throws IllegalArgumentException. For example, the
   * SearchIndexMysqlImpl name yields a manager whose map holds only PartitionKey, so a
   * Partition-granularity table makes routing throw.
   */
  public static SearchIndex getSearchIndex(String searchIndexClassName, StaticConfig config,
      SchemaRetriever schemaRetriever, boolean transactionalIndex, StatsNotifier<IndexStats> indexStatsMonitor)
    throws IOException
  {
    if (searchIndexClassName.equals(MockSearchIndexImpl.class.getName()))
    {
      return new MockSearchIndexImpl(config, schemaRetriever, indexStatsMonitor);
    }
    else if (searchIndexClassName.equals(SearchIndexManager.class.getName()))
    {
      return new SearchIndexManager(config, schemaRetriever, transactionalIndex, indexStatsMonitor);
    }
    else
    {
      // Only one entry is ever put here, so the resulting manager serves a single granularity.
      Map<IndexGranularity.Type, SearchIndex> searchIndexMap = new HashMap<IndexGranularity.Type, SearchIndex>();
      if (searchIndexClassName.equals(FileSystemPartitionSearchIndexImpl.class.getName()))
      {
        searchIndexMap.put(IndexGranularity.Type.Partition,
            new FileSystemPartitionSearchIndexImpl(config.getSearchIndexFileSystemPartition(), schemaRetriever, indexStatsMonitor)
        );
      }
      else if (searchIndexClassName.equals(SearchIndexMysqlImpl.class.getName()))
      {
        searchIndexMap.put(IndexGranularity.Type.PartitionKey,
            new SearchIndexMysqlImpl(config.getSearchIndexMysql(), schemaRetriever, transactionalIndex, indexStatsMonitor)
        );
      }
      else
      {
        throw new IllegalArgumentException("Unsupported SearchIndex implementation:" + searchIndexClassName);
      }
      return new SearchIndexManager(config, searchIndexMap, schemaRetriever, transactionalIndex);
    }
  }

  /**
   * Delegates first so that all fields, including the map, exist. It then registers both
   * implementations in the HashMap created for this call.
   */
  public SearchIndexManager(StaticConfig config, SchemaRetriever schemaRetriever,
      boolean transactionalIndex, StatsNotifier<IndexStats> indexStatsMonitor)
    throws IOException
  {
    this(config, new HashMap<IndexGranularity.Type, SearchIndex>(), schemaRetriever, transactionalIndex);
    _searchIndexMap.put(IndexGranularity.Type.Partition,
        new FileSystemPartitionSearchIndexImpl(config.getSearchIndexFileSystemPartition(), schemaRetriever,
          indexStatsMonitor)
    );
    _searchIndexMap.put(IndexGranularity.Type.PartitionKey,
        new SearchIndexMysqlImpl(config.getSearchIndexMysql(), schemaRetriever, transactionalIndex, indexStatsMonitor)
    );
  }

  public SearchIndexManager(StaticConfig config, Map<IndexGranularity.Type, SearchIndex> searchIndexMap,
      SchemaRetriever schemaRetriever, boolean transactionalIndex)
  {
    // Starts with empty tracking sets, since no backup or restore has run yet.
    this(config, searchIndexMap, schemaRetriever,
        new HashSet<SearchIndex>(), new HashSet<SearchIndex>(),
        new HashSet<SearchIndex>(), new HashSet<SearchIndex>(), transactionalIndex
    );
  }

  public SearchIndexManager(StaticConfig config, Map<IndexGranularity.Type, SearchIndex> searchIndexMap,
      SchemaRetriever schemaRetriever,
      Set<SearchIndex> completedBackupSet, Set<SearchIndex> inflightBackupSet,
      Set<SearchIndex> completedRestoreSet, Set<SearchIndex> inflightRestoreSet, boolean transactionalIndex)
  {
    // The map and sets are stored as passed, not copied, so the caller shares them with this
    // manager.
    _searchIndexMap = searchIndexMap;
    _schemaRetriever = schemaRetriever;
    _completedBackupSet = completedBackupSet;
    _inflightBackupSet = inflightBackupSet;
    _completedRestoreSet = completedRestoreSet;
    _inflightRestoreSet = inflightRestoreSet;
    _dbIndexGranularityCache = new DBIndexGranularityCache(_schemaRetriever);
    _transactionalIndex = transactionalIndex;
  }

  @Override
  public void createTable(TableSchema tableSchema, boolean deleteIfExists) throws EspressoException
  {
    // Routing by the table schema's granularity throws IllegalArgumentException if no
    // implementation is registered for it.
    SearchIndex si = getSearchIndex(tableSchema);
    si.createTable(tableSchema, deleteIfExists);
  }

  @Override
  public void createTablet(TableSchema tableSchema, int partitionId, boolean deleteIfExists) throws EspressoException
  {
    SearchIndex si = getSearchIndex(tableSchema);
    si.createTablet(tableSchema, partitionId, deleteIfExists);
  }

  @Override
  public void dropDatabase(DBSchema dbSchema) throws EspressoException
  {
    // Runs on each index type the database uses. If the database uses none, this does nothing.
    List<SearchIndex> existingIndexesForDB = getDBIndexTypes(dbSchema.getName());
    for(SearchIndex si: existingIndexesForDB) {
      si.dropDatabase(dbSchema);
    }
  }

  @Override
  public void dropDatabasePartition(String dbName, int partition) throws EspressoException
  {
    List<SearchIndex> existingIndexesForDB = getDBIndexTypes(dbName);
    for(SearchIndex si: existingIndexesForDB) {
      si.dropDatabasePartition(dbName, partition);
    }
  }

  @Override
  public void openDatabasePartition(String dbName, int partition) throws EspressoException
  {
    List<SearchIndex> existingIndexesForDB = getDBIndexTypes(dbName);
    for(SearchIndex si: existingIndexesForDB) {
      si.openDatabasePartition(dbName, partition);
    }
  }

  @Override
  public void closeDatabasePartition(String dbName, int partition) throws EspressoException
  {
    List<SearchIndex> existingIndexesForDB = getDBIndexTypes(dbName);
    for(SearchIndex si: existingIndexesForDB) {
      si.closeDatabasePartition(dbName, partition);
    }
  }

  @Override
  public void dropTable(TableSchema tableSchema) throws EspressoException
  {
    SearchIndex si = getSearchIndex(tableSchema);
    si.dropTable(tableSchema);
  }

  @Override
  public void dropTablet(TableSchema tableSchema, int partitionId) throws EspressoException
  {
    SearchIndex si = getSearchIndex(tableSchema);
    si.dropTablet(tableSchema, partitionId);
    }

  @Override
  public void createTabletIndex(TableSchema tableSchema, int partitionId, long seq,
      Iterator<Resource> resources) throws EspressoException
  {
    SearchIndex si = getSearchIndex(tableSchema);
    si.createTabletIndex(tableSchema, partitionId, seq, resources);
  }

  @Override
  public void updateSCNAfterWrite(String dbName, int partitionId, long seq) throws EspressoException
  {
    // Each index type the database uses gets the same sequence number for the partition.
    List<SearchIndex> existingIndexesForDB = getDBIndexTypes(dbName);
    for(SearchIndex index: existingIndexesForDB) {
      index.updateSCNAfterWrite(dbName, partitionId, seq);
    }
  }

  @Override
  public void setSCN(String dbName, int partitionId, long seq) throws EspressoException
  {
    List<SearchIndex> existingIndexesForDB = getDBIndexTypes(dbName);
    for(SearchIndex index: existingIndexesForDB) {
      index.setSCN(dbName, partitionId, seq);
    }
  }

  @Override
  public boolean dbHasIndex(String dbName) throws EspressoException
  {
    // True when the cache reports at least one granularity for the database. It still throws if
    // any of those granularities has no implementation.
    return !getDBIndexTypes(dbName).isEmpty();
  }

  @Override
  public boolean supportRequest(String dbName, String tableName, EspressoRequest.Type requestType) throws EspressoException
  {
    // Gets the latest document schema for the table to decide whether the table has indexed fields
    // at all.
    TableSchema tableSchema = _schemaRetriever.getTableSchema(dbName, tableName);
    DocumentSchema docSchema = _schemaRetriever.getLatestDocumentSchema(
        tableSchema.getDocumentSchemaKey().getPartitionKey(),
        tableSchema.getDocumentSchemaName() );
    if (LuceneUtils.tableHasIndex(docSchema)) {
      // An indexed Partition-granularity table is unsupported in transactional mode. Otherwise
      // support depends on whether an implementation is registered for the table's granularity.
      if (_transactionalIndex && tableSchema.getIndexGranularity().getType() == IndexGranularity.Type.Partition) {
        return false;
      } else {
        return _searchIndexMap.containsKey(tableSchema.getIndexGranularity().getType());
      }
    } else if(requestType == EspressoRequest.Type.SEARCH)
    {
      return false;
    }
    return true;
  }

  @Override
  public void insert(PartitionAwareResourceKey key, GenericRecord value, int schemaVersion,
      RequestProcessingStats stats, RequestContext ctx)
      throws EspressoException {
    // Write paths resolve the table schema from the key's database and table name, then route by
    // granularity.
    TableSchema ts = _schemaRetriever.getTableSchema(key.getDbName(), key.getTableName());
    SearchIndex si = getSearchIndex(ts);
    si.insert(key, value, schemaVersion, stats, ctx);
  }

  @Override
  public void update(PartitionAwareResourceKey key, GenericRecord value,
      int schemaVersion, boolean isReplication, RequestProcessingStats stats, RequestContext ctx)
      throws EspressoException
  {
    TableSchema ts = _schemaRetriever.getTableSchema(key.getDbName(), key.getTableName());
    SearchIndex si = getSearchIndex(ts);
    si.update(key, value, schemaVersion, false, stats, ctx);
  }

  @Override
  public void delete(PartitionAwareResourceKey key, boolean isReplication, RequestProcessingStats stats, RequestContext ctx)
      throws EspressoException {
    TableSchema ts = _schemaRetriever.getTableSchema(key.getDbName(), key.getTableName());
    SearchIndex si = getSearchIndex(ts);
    si.delete(key, false, stats, ctx);
 }

  @Override
  public SearchResults<PartitionAwareResourceKey> search(
      PartitionAwareResourceKey partialKey, QuerySpec querySpec, long seq, long timeout,
      RequestProcessingStats stats
  ) throws InvalidEspressoRequestException, EspressoException, TimeoutException
  {
    // The query runs against the single implementation for the table's granularity, passing the
    // caller's seq and timeout through.
    TableSchema ts = _schemaRetriever.getTableSchema(partialKey.getDbName(), partialKey.getTableName());
    SearchIndex si = getSearchIndex(ts);
    return si.search(partialKey, querySpec, seq, timeout, stats);
  }

  @Override
  public SearchResults<PartitionAwareResourceKey> searchPartitions(Set<Integer> partitions,
      PartitionUnawareResourceKey partialKey, QuerySpec querySpec, long timeout,
      RequestProcessingStats stats
  )
      throws EspressoException, TimeoutException
  {
    // The partition set is handed to the implementation unchanged. Routing uses only the database
    // and table of the partial key.
    TableSchema ts = _schemaRetriever.getTableSchema(partialKey.getDbName(), partialKey.getTableName());
    SearchIndex si = getSearchIndex(ts);
    return si.searchPartitions(partitions, partialKey, querySpec, timeout, stats);

  }

  @Override
  public void shutdown()
  {
      // Shuts down every registered implementation, including ones no database currently uses.
      for(SearchIndex si: _searchIndexMap.values()) {
        si.shutdown();
      }
  }

  @Override
  public void backupPartition(Partition partition, NamedPipe pipe, String backupParentDirectory)
      throws BackupException
  {
    // If another backup or restore already holds the flag, this fails at once and changes no
    // state.
    if (!_backupRestoreInProgress.compareAndSet(false, true))
    {
      throw new BackupException("FAILED to back up partition " + partition + " in store " + getStoreType().toString() +
          ". A previously executed backup has not completed yet.");
    }
    try
    {
      LOG.info("Backing up all indexes for partition " + partition);
      // Clears leftovers from any earlier run so progress reflects only this backup.
      _completedBackupSet.clear();
      _inflightBackupSet.clear();

      List<SearchIndex> indexesForBackup;
      try
      {
        // A failure to list the database's indexes is wrapped as BackupException. The finally
        // block below still releases the flag.
        indexesForBackup = getDBIndexTypes(partition.getDbName());
      }
      catch (EspressoException e)
      {
        throw new BackupException("Could not determine indexes contained in db " + partition.getDbName(), e);
      }

      OutputStream outStream;
      try
      {
        // The stream is opened once before any index writes and closed in the finally block. Each
        // implementation receives the pipe itself, not this stream.
        outStream = pipe.getOutputStream();
      }
      catch (FileNotFoundException e)
      {
        throw new BackupException("Error opening output stream.", e);
      }

      try
      {
        int indexesBackedUp = 0;
        for (SearchIndex index : indexesForBackup)
        {
          LOG.info("Backing up partition " + partition + " index, type " + index.getStoreType());
          // Marked in-flight before the blocking call, so getBackupProgress counts this index
          // while it runs.
          _inflightBackupSet.add(index);
          index.backupPartition(partition, pipe, backupParentDirectory);

          // The move is atomic with respect to the progress methods, which take the same lock.
          synchronized(_backupRestoreSyncObj)
          {
            _inflightBackupSet.remove(index);
            _completedBackupSet.add(index);
          }
          indexesBackedUp++;
          LOG.info("Successfully backed up index " + index.getClass().getName() +
              " for partition " + partition);
        }
        // A database with no index types only logs a warning. The success message below is still
        // logged.
        if (indexesBackedUp == 0)
        {
          LOG.warn("No indexes exist for partition " + partition + ", no backup performed");
        }
        LOG.info("Successfully backed up all indexes for partition " + partition);
      }
      finally
      {
        try
        {
          // A close failure is only logged, so it cannot hide an exception thrown by an index
          // backup.
          outStream.close();
        }
        catch (IOException e)
        {
          LOG.error("Error while closing output stream from pipe " + pipe, e);
        }
        // Clearing the sets here makes getBackupProgress return 0 once the backup has finished or
        // failed.
        _completedBackupSet.clear();
        _inflightBackupSet.clear();
      }
    }
    finally
    {
      // Released in finally so that a failed backup does not block later backups or restores.
      _backupRestoreInProgress.set(false);
    }
  }

  @Override
  public void cancelBackup(Partition partition)
  {
    LOG.debug("Cancelling all index backups for partition " + partition);
    // Starts empty so a lookup failure leaves nothing to cancel. The tracking state below is still
    // reset.
    List<SearchIndex> indexesForBackup = new ArrayList<SearchIndex>();
    try
    {
      indexesForBackup = getDBIndexTypes(partition.getDbName());
    }
    catch (EspressoException e)
    {
      LOG.error("Could not determine indexes contained in db " + partition.getDbName(), e);
    }
    for (SearchIndex index : indexesForBackup)
    {
      LOG.debug("Cancelling " + index.getStoreType());
      // Cancel is sent to every index type of the database, whether or not its backup had started.
      index.cancelBackup(partition);
    }
    _completedBackupSet.clear();
    _inflightBackupSet.clear();
    // Releasing the flag here lets a new backup or restore start even while the cancelled
    // backupPartition call is still running.
    _backupRestoreInProgress.set(false);
  }

  @Override
  public void restorePartition(Partition partition, String restoreParentDirectory) throws RestoreException
  {
    if (!_backupRestoreInProgress.compareAndSet(false, true))
    {
      // Backup and restore share one flag, so a restore cannot start during a backup either.
      throw new RestoreException("FAILED to restore partition " + partition + " in store " + getStoreType().toString() +
          ". A previously executed backup or restore has not completed yet.");
    }
    try
    {
      // The working directory is a subdirectory of the given parent, named after getStoreType().
      String restoreDir = restoreParentDirectory + File.separator + getStoreType();
      try
      {
        // Move everything in the restore dir except the file-based index dir into the MySQL index dir.
        FileFilter filter = new FileFilter()
        {
          @Override
          public boolean accept(File pathname)
          {
            // Accepts every plain file and every directory except the one named
            // SecondaryFileBased. For example, a restore directory holding two data files and a
            // SecondaryFileBased folder has both files moved and the folder left in place.
            return !pathname.isDirectory() || !pathname.getName().equals(BackupRestorableType.SecondaryFileBased.name());
          }
        };
        for (File f : new File(restoreDir).listFiles(filter))
        {
          // The true argument makes FileUtils create the SecondaryMySQL directory if it does not
          // exist yet.
          FileUtils.moveToDirectory(f, new File(restoreDir + File.separator + BackupRestorableType.SecondaryMySQL),
              true);
        }
      }
      catch (IOException e)
      {
        throw new RestoreException("Error while preparing restore directory.", e);
      }
      // End file movement code.

      LOG.info("Restoring up all indexes for partition " + partition);
      // Resets tracking only after the files are moved, so restore progress stays 0 during that
      // step.
      _completedRestoreSet.clear();
      _inflightRestoreSet.clear();

      List<SearchIndex> indexesForRestore;
      try
      {
        indexesForRestore = getDBIndexTypes(partition.getDbName());
      }
      catch (EspressoException e)
      {
        // A lookup failure is wrapped as RestoreException. The flag is still released by the outer
        // finally.
        throw new RestoreException("Could not determine indexes contained in db " + partition.getDbName(), e);
      }

      try
      {
          for (SearchIndex index : indexesForRestore)
          {
            LOG.debug("Restoring " + index.getStoreType());
            // Registered in-flight before the blocking call, as in backup, so getRestoreProgress
            // includes it.
            _inflightRestoreSet.add(index);
            // Every index receives the same prepared restore directory, not the parent directory.
            index.restorePartition(partition, restoreDir);
            synchronized(_backupRestoreSyncObj)
            {
              _inflightRestoreSet.remove(index);
              _completedRestoreSet.add(index);
            }
            LOG.info("Done restoring index " + index.getClass().getName() +
                " for partition " + partition);
        }
        LOG.info("Done restoring all indexes for partition " + partition);
      }
      finally
      {
        // Clearing here makes getRestoreProgress return 0 after success or failure.
        _completedRestoreSet.clear();
        _inflightRestoreSet.clear();
      }
    }
    finally
    {
      _backupRestoreInProgress.set(false);
    }
  }

  @Override
  public void cancelRestore(Partition partition)
  {
    LOG.debug("Cancelling all index restores for partition " + partition);
    // Indexes already restored are only logged, since their restore is not reverted here.
    for (SearchIndex si : _completedRestoreSet)
    {
      LOG.info("Restore of " + si.getStoreType() + " had already completed. Can't undo.");
    }
    List<SearchIndex> indexesForRestore = new ArrayList<SearchIndex>();
    try
    {
      indexesForRestore = getDBIndexTypes(partition.getDbName());
    }
    catch (EspressoException e)
    {
      LOG.error("Could not determine indexes contained in db " + partition.getDbName(), e);
    }
    for (SearchIndex index : indexesForRestore)
    {
      LOG.debug("Cancelling " + index.getStoreType());
      // Cancel goes to every index type of the database, including ones that finished or never
      // started.
      index.cancelRestore(partition);
    }
    _completedRestoreSet.clear();
    _inflightRestoreSet.clear();
    // Resets tracking and releases the flag so a later backup or restore is admitted.
    _backupRestoreInProgress.set(false);
  }

  @Override
  public BackupRestorableType getStoreType()
  {
    // Names both this store in error messages and the restore subdirectory.
    return BackupRestorableType.Indexes;
  }

  @Override
  public boolean isBackupable(Partition partition)
  {
    // Transactional mode always reports false, whatever indexes exist.
    if (_transactionalIndex) {
      return false;
    }
    boolean hasIndex = false;
    try
    {
      // A lookup error is logged and treated as having no index, so the method returns false
      // instead of throwing.
      hasIndex = dbHasIndex(partition.getDbName());
    }
    catch (EspressoException e)
    {
      LOG.error("Error in determine if a Db has Index for:" + partition, e);
    }
    return hasIndex;
  }

  @Override
  public boolean isRestorable(Partition partition)
  {
    // The same rules as isBackupable apply to restore.
    if (_transactionalIndex) {
      return false;
    }
    boolean hasIndex = false;
    try
    {
      hasIndex = dbHasIndex(partition.getDbName());
    }
    catch (EspressoException e)
    {
      LOG.error("Error in determine if a Db has Index for:" + partition, e);
    }
    return hasIndex;
  }

  @Override
  public EspressoSCN getPersistedSCN(Partition partition) throws EspressoException
  {
    // Returns the lowest persisted SCN over the database's index types, or null if none reports
    // one.
    return getSCNFromIndexes(partition, false);
  }

  @Override
  public EspressoSCN getHighWatermark(Partition partition)
      throws EspressoException
  {
    // Any EspressoException is logged and turned into null, so callers must handle null. Null also
    // comes back when no index reports a watermark.
    try
    {
      return getSCNFromIndexes(partition, true);
    }
    catch(EspressoException e) {
      LOG.error("Exception in getting high water mark, null returned");
    }
    return null;
  }


  @Override
  public int getNumDocs(Partition partition, String tableName) throws EspressoException
  {
    // The count comes only from the implementation for this table's granularity.
    TableSchema ts = _schemaRetriever.getTableSchema(partition.getDbName(), tableName);
    SearchIndex si = getSearchIndex(ts);
    return si.getNumDocs(partition, tableName);
  }

  /**
   * Gets the minimum persisted SCN, or high watermark, of all the indexes in a partition.
   * @param partition the partition whose indexes are checked
   * @param getHighWatermark true to use each index's high watermark instead of its persisted SCN
   * @return The minimum SCN of all indexes, or null if none has one
   * @throws EspressoException
   */
  private EspressoSCN getSCNFromIndexes(Partition partition, boolean getHighWatermark) throws EspressoException
  {
    // Throws if the database uses a granularity that has no implementation, before any index is
    // queried.
    List<SearchIndex> existingIndexes = getDBIndexTypes(partition.getDbName());
    EspressoSCN minSCN = null;

    for (SearchIndex index : existingIndexes)
    {
      EspressoSCN indexSCN;
      if (getHighWatermark)
      {
        indexSCN = index.getHighWatermark(partition);
      }
      else
      {
        indexSCN = index.getPersistedSCN(partition);
      }
      // Skips null SCNs and keeps the smallest, which is a point every reporting index has
      // reached. For example, SCNs 50 and 30 give 30, null and 40 give 40, and all null gives
      // null.
      if (indexSCN != null && (minSCN == null || indexSCN.compareTo(minSCN) < 0))
      {
        minSCN = indexSCN;
      }
    }

    return minSCN;
  }
  
  @Override
  public double getBackupProgress(Partition partition)
  {
    double progress = 0;
    // The total is the number of indexes started so far. Indexes not yet reached in the loop are
    // not counted.
    int numIndexes = _completedBackupSet.size() + _inflightBackupSet.size();
    synchronized(_backupRestoreSyncObj)
    {
      // Returning 0 with nothing tracked also avoids dividing by a zero count.
      if (_completedBackupSet.size() == 0 && _inflightBackupSet.size() == 0)
      {
        return 0;
      }
      // Each completed index counts as a full share, and each in-flight one adds its share times
      // its own progress. For example, 2 indexes with one done and one at 40 give 50 + 0.5 × 40 =
      // 70.
      progress += _completedBackupSet.size() / (double)numIndexes * 100;
      for (SearchIndex inflightBackup : _inflightBackupSet)
      {
        progress += (1 / (double)numIndexes) * inflightBackup.getBackupProgress(partition);
      }
    }
    // Capped just below 100 so a running backup never reports itself finished. Finishing is
    // signalled by backupPartition returning.
    if(progress >= 100)
    {
      progress = 99.9999;
    }
    return progress;
  }

  @Override
  public double getRestoreProgress(Partition partition)
  {
    double progress = 0;
    int numIndexes = _completedRestoreSet.size() + _inflightRestoreSet.size();
    synchronized(_backupRestoreSyncObj)
    {
      if (_completedRestoreSet.size() == 0 && _inflightRestoreSet.size() == 0)
      {
        return 0;
      }
      // The weighting is the same as for backup. For example, 4 tracked indexes with 3 done and
      // one at 80 give 75 + 20 = 95.
      progress += _completedRestoreSet.size() / (double)numIndexes * 100;
      for (SearchIndex inflightRestore : _inflightRestoreSet)
      {
        progress += (1 / (double)numIndexes) * inflightRestore.getRestoreProgress(partition);
      }
    }
    if(progress >= 100)
      {
      progress = 99.9999;
    }
    return progress;
  }

  @Override
  public void setInflightBackupRestoreMap(ConcurrentHashMap<Partition, LongRunningJobProgress> hashMap)
  {
    // Hands the same shared map to every registered implementation, used or not.
    for (SearchIndex index : _searchIndexMap.values())
    {
      index.setInflightBackupRestoreMap(hashMap);
    }
    return;
  }

  @Override
  public void flush(Partition partition) throws EspressoException
  {
    // Flushes each index type the database uses for this partition.
    List<SearchIndex> indexesForDB =  getDBIndexTypes(partition.getDbName());
    for (SearchIndex index : indexesForDB)
      {
      index.flush(partition);
    }
  }

  /**
   * Resolves a table's implementation from its granularity. It logs and throws unchecked
   * IllegalArgumentException when the map has no entry.
   */
  private SearchIndex getSearchIndex(TableSchema tableSchema)
  {
    IndexGranularity.Type ig = tableSchema.getIndexGranularity().getType();
    if (!_searchIndexMap.containsKey(ig))
    {
      String errMsg = "SearchIndexManager does not contain index module for table " +
          tableSchema.getName() + " with granularity: " + ig;
      LOG.error(errMsg);
      throw new IllegalArgumentException(errMsg);
    }
    return _searchIndexMap.get(ig);
  }

  /**
   * Builds one entry per granularity the cache reports for the database, in the set's iteration
   * order. A single unregistered granularity throws before any index is returned, so database-wide
   * calls touch no index.
   */
  private List<SearchIndex> getDBIndexTypes(String dbName) throws EspressoException
  {
    List<SearchIndex> existingIndexTypes = new ArrayList<SearchIndex>();
    Set<IndexGranularity.Type> indexGranularities = _dbIndexGranularityCache.getIndexGranularities(dbName);
    for (IndexGranularity.Type granularity : indexGranularities)
    {
      if (!_searchIndexMap.containsKey(granularity))
      {
        String errMsg = "SearchIndexManager does not contain index module for granularity: " + granularity;
        LOG.error(errMsg);
        throw new IllegalArgumentException(errMsg);
      }
      existingIndexTypes.add(_searchIndexMap.get(granularity));
    }
    return existingIndexTypes;
  }

  @Override
  public void bulkImport(String filePath, Partition partition, String tableName, IndexGranularity.Type indexType)
    throws EspressoException
  {
    // Picks the implementation from the caller's indexType rather than from the table schema.
    SearchIndex indexToImport = _searchIndexMap.get(indexType);
    if (indexToImport == null)
    {
      // Unlike table routing, a missing implementation here raises a checked EspressoException.
      throw new EspressoException("Cannot bulk import " + filePath + ".  Non-in-use index type: " + indexType);
    }
    indexToImport.bulkImport(filePath, partition, tableName, indexType);
  }

  @Override
  public void onCreate(PartitionAwareResourceKey key, GenericRecord value,
      int schemaVersion, boolean isReplication, RequestProcessingStats stats,
      RequestContext ctx) throws EspressoException
  {
    // Creation is indexed through the same path as an update.
    update(key, value, schemaVersion, isReplication, stats, ctx);
  }

  @Override
  public void onDelete(PartitionAwareResourceKey key, boolean isReplication, RequestProcessingStats stats,
      RequestContext ctx) throws EspressoException {
    // Delegates to delete, which routes by the key's table schema.
    delete(key, isReplication, stats, ctx);
    }

  @Override
  public void onUpdate(PartitionAwareResourceKey key, GenericRecord value,
      int schemaVersion, boolean isReplication, RequestProcessingStats stats,
      RequestContext ctx) throws EspressoException
  {
    // Delegates to update with the same arguments.
    update(key, value, schemaVersion, isReplication, stats, ctx);
  }

  @Override
  public boolean tableIndexExists(String dbName, int partition, String tableName) throws EspressoException
  {
    // Checks existence only in the implementation for the table's granularity.
    return getSearchIndex(_schemaRetriever.getTableSchema(dbName, tableName)).tableIndexExists(dbName, partition, tableName);
  }

  /**
   * Immutable holder for both implementations' settings. The factory reads only the sub-config of
   * the implementation it builds, and the full manager reads both.
   */
  public static class StaticConfig
  {
    private final FileSystemPartitionSearchIndexImpl.StaticConfig _searchIndexFileSystemPartition;
    private final SearchIndexMysqlImpl.StaticConfig _searchIndexMysql;

    public StaticConfig(FileSystemPartitionSearchIndexImpl.StaticConfig searchIndexfileSystemPartition,
        SearchIndexMysqlImpl.StaticConfig searchIndexMysql)
    {
      _searchIndexFileSystemPartition = searchIndexfileSystemPartition;
      _searchIndexMysql = searchIndexMysql;
    }

    public FileSystemPartitionSearchIndexImpl.StaticConfig getSearchIndexFileSystemPartition() {
      return _searchIndexFileSystemPartition;
    }

    public SearchIndexMysqlImpl.StaticConfig getSearchIndexMysql() {
      return _searchIndexMysql;
    }
  }

  /**
   * Configuration builder holding the settings of both indexing implementations.
   * build() creates the StaticConfig from the built sub-configs.
   */
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    /**
     * Both sub-configs start as fresh defaults, so build() works even if no setter is called.
     */
    private FileSystemPartitionSearchIndexImpl.Config _searchIndexFileSystemPartition = new FileSystemPartitionSearchIndexImpl.Config();
    private SearchIndexMysqlImpl.Config _searchIndexMysql = new SearchIndexMysqlImpl.Config();

    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      // Builds each sub-config, and an InvalidConfigException from either one propagates.
      return new StaticConfig(_searchIndexFileSystemPartition.build(), _searchIndexMysql.build());
    }

    public FileSystemPartitionSearchIndexImpl.Config getSearchIndexFileSystemPartition() {
      return _searchIndexFileSystemPartition;
    }

    public void setSearchIndexFileSystemPartition(FileSystemPartitionSearchIndexImpl.Config fileSystemPartition) {
      _searchIndexFileSystemPartition = fileSystemPartition;
    }

    public SearchIndexMysqlImpl.Config getSearchIndexMysql() {
      return _searchIndexMysql;
    }

    public void setSearchIndexMysql(SearchIndexMysqlImpl.Config searchIndexMysql) {
      _searchIndexMysql = searchIndexMysql;
    }
  }
}
