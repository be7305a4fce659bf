/*
 * Keeps one Lucene secondary index per table per database partition on the local file system and
 * manages its whole life cycle. Opening, caching, flushing and closing of writers and searchers
 * all go through an FSIndexCache built in the constructor. The other methods add to that cache:
 * creating and dropping tablets, bulk indexing, querying several partitions in turn, and tracking
 * the sequence number. Backup sends a partition's snapshot-pinned commit files as a tar stream
 * into a named pipe. Restore moves or copies an extracted backup into place, throttled and
 * optionally checked with CRC32. Backup and restore both need the shared progress map from
 * setInflightBackupRestoreMap before they run.
 */
package com.linkedin.espresso.store.index;

import com.google.common.base.Joiner;
import com.ice.tar.TarOutputStream;
import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.QuerySpec;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.ResourceKeyBuilder;
import com.linkedin.espresso.common.api.UnsupportedIndexOperationException;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.common.util.ArchiveUtil;
import com.linkedin.espresso.common.util.CopyState;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.pub.TimeValue;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.store.RequestContext;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.backuprestore.BackupException;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.espresso.store.backuprestore.BackupRestoreProgress;
import com.linkedin.espresso.store.backuprestore.RestoreException;
import com.linkedin.espresso.store.mbeans.IndexStats;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.MMapDirectory;
import org.apache.lucene.util.Version;

public class FileSystemPartitionSearchIndexImpl extends AbstractSearchIndex
{
  /**
   * Partition granularity is used to build the identifiers in getNumDocs and tableIndexExists, and
   * bulkImport compares the requested type against it.
   */
  public final static IndexGranularity.Type INDEX_GRANULARITY_TYPE = IndexGranularity.Type.Partition;

  private final static Logger LOG = Logger.getLogger(FileSystemPartitionSearchIndexImpl.class.getName());

  /**
   * Each label goes into a checksum file name, so a table's backup and restore checksum files can
   * sit in the same partition directory under different names.
   */
  private final static String BACKUP_CHECKSUM_LABEL = "backup";
  private final static String RESTORE_CHECKSUM_LABEL = "restore";

  /**
   * Size of the buffer copyFile reads with; cancellation and throttling are checked once per chunk
   * of up to this many bytes.
   */
  private final static int FILE_COPY_BUF_SIZE = 1024*1024;

  /**
   * Base directory that IndexIdentifier.getIndexPath resolves against; restore assumes the
   * partition layout root/dbName/partitionId under it.
   */
  private final String _indexRootPath;
  private final FSIndexCache _indexCache;
  private final boolean _useCompoundFile;
  private final double _writerRAMBufferSizeMB;
  /**
   * When true, backup adds a checksum entry per table to the tar and restore checks the extracted
   * files against it.
   */
  private final boolean _checksumOn;

  /**
   * Bytes per second, set in the constructor as the configured limit times 1024; a value of zero
   * or less turns throttling off in throttle.
   */
  private final int _backupRateBps;
  private final int _restoreRateBps;
  /**
   * Not final and null until setInflightBackupRestoreMap is called; backup, restore, cancel and
   * progress calls all look up the partition's entry here.
   */
  private ConcurrentHashMap<Partition, LongRunningJobProgress> _inFlightBackupsAndRestores;

  public FileSystemPartitionSearchIndexImpl(final StaticConfig config, SchemaRetriever schemaRetriever, StatsNotifier<IndexStats> indexStatsMonitor)
  {
    super(schemaRetriever, indexStatsMonitor);

    _indexRootPath = config.getIndexRootPath();
    _useCompoundFile = config.getUseCompoundFileFormat();
    _writerRAMBufferSizeMB = config.getWriterRAMBufferSizeMB();
    _checksumOn = config.getChecksumOn();
    int backupIopsThrottleLimit = config.getBackupIopsThrottleLimit();
    int restoreIopsThrottleLimit = config.getRestoreIopsThrottleLimit();
    // With the default limit of 1000 this gives 1000 * 1024 = 1,024,000 bytes per second; the
    // product is int, so limits above 2,097,151 go past the int range.
    _backupRateBps = backupIopsThrottleLimit * 1024;
    _restoreRateBps = restoreIopsThrottleLimit * 1024;

    // The cache gets this instance and the sync interval, and is initialised before any other
    // method can ask it for writers or searchers.
    _indexCache = new FSIndexCache(_indexRootPath, this, config.getSyncInterval());
    _indexCache.init();

    LOG.info("Initialized file system search index module");
  }

  @Override
  public void createTablet(TableSchema tableSchema, int partitionId, boolean deleteIfExists) throws EspressoException
  {
    // Dropping first means the tablet is recreated from an empty directory rather than reusing
    // existing index files.
    if (deleteIfExists)
    {
      dropTablet(tableSchema, partitionId);
    }

    DocumentSchema docSchema = _schemaRetriever.getLatestDocumentSchema(tableSchema.getDBName(), tableSchema.getDocumentSchemaName());
    // A tablet is only cached when the latest document schema defines an index; otherwise nothing
    // is created and nothing is logged.
    if (LuceneUtils.tableHasIndex(docSchema))
    {
      // Cache the (still empty) index of the new tablet
      _indexCache.cacheIndex(new IndexIdentifier(tableSchema.getDBName(), partitionId,
                                                 tableSchema.getName(), null, tableSchema.getIndexGranularity()));
      LOG.info ("FS index for tablet " + tableSchema.getDBName() + "_" + partitionId + ":" + tableSchema.getName() + " created");
    }
  }

  @Override
  public void dropDatabasePartition(String dbName, int partition) throws EspressoException
  {
    // Closing the partition first stops any cached writer or reader from holding files in the
    // directories that dropTablet is about to delete.
    closeDatabasePartition(dbName, partition);

    // Only tables whose index granularity is per partition are dropped here.
    List<String> indexedTables = LuceneUtils.getIndexedTables(dbName, _schemaRetriever, INDEX_GRANULARITY_TYPE);
    for (String tableName : indexedTables)
    {
      TableSchema tableSchema = _schemaRetriever.getTableSchema(dbName, tableName);
      dropTablet(tableSchema, partition);
    }
    LOG.info("FS indices for partition " + dbName + "_" + partition + ":" + " dropped");
  }

  @Override
  public void openDatabasePartition(String dbName, int partition) throws EspressoException
  {
    // Databases with no index are skipped, so nothing is cached for their partitions.
    if (dbHasIndex(dbName))
    {
      _indexCache.cachePartition(new Partition(dbName, partition));
      LOG.info("FS indices for partition " + dbName + "_" + partition + ":" + " opened");
    }
  }

  @Override
  public void closeDatabasePartition(String dbName, int partition) throws EspressoException
  {
    // Flush all the writers and close all the reader for this partition from the cache
    _indexCache.closePartition(new Partition(dbName, partition), 10/* sleep time in ms */);
    LOG.info("FS indices for partition " + dbName + "_" + partition + ":" + " closed");
  }

  @Override
  public void dropTablet(TableSchema tableSchema, int partitionId) throws EspressoException
  {
    IndexIdentifier indexInfo = new IndexIdentifier(tableSchema.getDBName(),
                                                    partitionId, tableSchema.getName(), null, tableSchema.getIndexGranularity());
    // The cached index is closed before its directory is deleted.
    _indexCache.closeIndex(indexInfo);

    // TODO: move the code above into a generic function
    String indexPath = indexInfo.getIndexPath(_indexRootPath);
    // A failed delete is only logged, so dropTablet returns normally and the directory may remain.
    File indexDir = new File(indexPath);
    try
    {
      FileUtils.deleteDirectory(indexDir);
    }
    catch (IOException e)
    {
      LOG.error("Error in deleting dir:" + indexDir.getAbsolutePath(), e);
    }

    LOG.info("FS index for tablet " + tableSchema.getDBName() + "_" + partitionId + ":" + tableSchema.getName() + " dropped");
  }

  @Override
  public void createTabletIndex(TableSchema tableSchema, int partitionId, long seq, Iterator<Resource> resources) throws EspressoException
  {
    DocumentSchema latestDocSchema = _schemaRetriever.getLatestDocumentSchema(tableSchema.getDBName(), tableSchema.getDocumentSchemaName());
    // Without an index defined, the method returns before touching any existing tablet or the
    // stored sequence number.
    if (!LuceneUtils.tableHasIndex(latestDocSchema))
    {
      // no such index
      return;
    }

    // First, recreate the tablet, dropping any existing index
    createTablet(tableSchema, partitionId, true);

    // By this point the tablet has been dropped and recreated empty, so every document below goes
    // into a fresh index.
    IndexGranularity granularity = tableSchema.getIndexGranularity();

    DBSchema dbSchema = _schemaRetriever.getDBSchema(tableSchema.getDBName());

    while (resources.hasNext())
    {
      Resource resource = resources.next();
      // The full key is rebuilt from the resource's key parts so that its partition key can go
      // into the IndexIdentifier for this document.
      PartitionAwareResourceKey key = ResourceKeyBuilder.fromKeyParts(dbSchema,tableSchema, resource.getKey().getKeyParts());
      // Each resource is decoded with the document schema version it was written with, not the
      // latest one.
      DocumentSchema docSchema = _schemaRetriever.getDocumentSchemaByVersion(tableSchema.getDocumentSchemaKey().getPartitionKey(), tableSchema.getDocumentSchemaName(),
                                                                              resource.getSchemaVersion());

      Document doc = LuceneUtils.createDocument(key.getPartitionUnawareKey(), tableSchema, docSchema, resource.getValue());
      IndexIdentifier indexId = new IndexIdentifier(dbSchema.getName(), partitionId, tableSchema.getName(),
                                                    key.getPartitionKey(), granularity);

      // A writer is taken from the cache and given back for each document; releasing it in finally
      // keeps an IO failure from leaving it checked out.
      Writer writer = getIndexWriter(indexId, null, null);
      try
      {
        writer.addDocument(doc);
      }
      catch (IOException e)
      {
        throw new EspressoException("Exception occurred while indexing", e);
      }
      finally
      {
        releaseIndexWriter(writer);
      }
    }

    // The sequence number is stored only after every resource is indexed; an exception partway
    // through leaves it unchanged.
    updateSCNAfterWrite(tableSchema.getDBName(), partitionId, seq);
    LOG.info("FS index for tablet " + tableSchema.getDBName() + "_" + partitionId + ":" + tableSchema.getName() + " bulk indexed");
  }

  @Override
  public void shutdown()
  {
    super.shutdown();
    try
    {
      // The pause passed to close is 0 here, while closeDatabasePartition passes 10 ms.
      _indexCache.close(0); // gracefully shutdown but don't sleep at all
    }
    catch (EspressoException e)
    {
      LOG.error("Error while closing indexCache", e);
    }
    LOG.info("FS SearchIndexImp shutdown");
  }

  @Override
  /**
   * This function issues partition specific queries over the cross product of input partitions and tables
   */
  public SearchResults<PartitionAwareResourceKey> searchPartitions(Set<Integer> partitions,
                                                                   PartitionUnawareResourceKey partialKey,
          /* encoded query */
                                                                   QuerySpec querySpec,
          /* ms */
                                                                   long timeout,
                                                                   RequestProcessingStats stats)
          throws EspressoException, TimeoutException
  {
    // Each partition's hits are simply joined in turn, so no overall offset is applied and a
    // non-zero start is rejected.
    if (querySpec.getStart() != 0)
    {
      throw new EspressoException("Table-level query should not have non-zero start " + querySpec);
    }

    TableSchema tableSchema = _schemaRetriever.getTableSchema(partialKey.getDbName(), partialKey.getTableName());
    DBSchema dbSchema = _schemaRetriever.getDBSchema(partialKey.getDbName());
    DocumentSchema docSchema = _schemaRetriever.getLatestDocumentSchema(tableSchema.getDocumentSchemaKey().getPartitionKey(), tableSchema.getDocumentSchemaName());
    // Queries on a table whose latest document schema has no index fail at once with an
    // unsupported-operation exception.
    if (!LuceneUtils.tableHasIndex(docSchema))
    {
      throw new UnsupportedIndexOperationException("Query on table with no index defined. key=" + partialKey.toURI());
    }

    // The query is built once and run unchanged against each partition.
    Query q = createQuery(partialKey, tableSchema, docSchema, querySpec);

    long startTime = System.currentTimeMillis();
    int totalHits = 0;
    List<PartitionAwareResourceKey> resourceKeys = new ArrayList<PartitionAwareResourceKey>(querySpec.getCount());

    // Partitions are searched in the Set's iteration order, which decides which partitions fill
    // the result when the count is reached early.
    for (Integer partitionId : partitions)
    {
      List<PartitionAwareResourceKey> subQueryResourceKeys = null;

      try
      {
        // Use the zero SCN for now.
        long seq = 0;

        // searchDirectory comes from the base class; each call gets the time left from the
        // original timeout.
        SearchResults<PartitionAwareResourceKey> subQueryResults = searchDirectory(partialKey, partitionId, dbSchema, tableSchema,
                                                                                   docSchema, querySpec, seq, timeout, stats, q);
        subQueryResourceKeys = subQueryResults.getTopHits();
        totalHits += subQueryResults.getTotalHits();
      }
      catch (EspressoException e)
      {
        // A failing partition is logged and skipped: it adds neither hits nor a total, and the
        // search goes on to the next partition.
        LOG.error("Error while querying index " + dbSchema.getName() + ":" + partitionId + ":" + tableSchema.getName() + " for " + querySpec, e);
      }

      long now = System.currentTimeMillis();
      // The remaining budget shrinks by the time spent; for example, a 500 ms timeout and a
      // partition that took 120 ms leave 380 ms, and the value never goes below 0.
      timeout = Math.max(0, timeout - (now - startTime));
      startTime = now;

      if (subQueryResourceKeys != null)
      {
        resourceKeys.addAll(subQueryResourceKeys);
      }

      // Early stop: with count 10, partitions returning 6 and then 7 hits give 13 keys, which are
      // cut to the first 10; totalHits then covers only the partitions searched so far.
      if (resourceKeys.size() >= querySpec.getCount())
      {
        resourceKeys = (resourceKeys.size() == querySpec.getCount()) ?
                resourceKeys : resourceKeys.subList(0, querySpec.getCount());
        return new SearchResults<PartitionAwareResourceKey>(resourceKeys, totalHits);
      }
    }

    // Reached when all partitions together return fewer keys than the requested count.
    return new SearchResults<PartitionAwareResourceKey>(resourceKeys, totalHits);
  }

  @Override
  public int getNumDocs(Partition partition, String tableName) throws EspressoException
  {
    // A null partition key with partition granularity selects the table's single index for the
    // whole partition.
    IndexIdentifier indexInfo = new IndexIdentifier(partition.getDbName(), partition.getPartitionId(),
                                                    tableName, null, new IndexGranularity(INDEX_GRANULARITY_TYPE));
    Writer writer = getIndexWriter(indexInfo, null, null);
    try
    {
      return (writer.numDocs() - 1); // Correct for the dummy document added during boot strap
    }
    catch (IOException e)
    {
      throw new EspressoException("Error getting num docs for: " + partition + "/" + tableName, e);
    }
    finally
    {
      releaseIndexWriter(writer);
    }
  }

  @Override
  public void backupPartition(Partition partition, NamedPipe pipe, String backupParentDirectory) throws BackupException
  {
    // The caller must have placed a BackupRestoreProgress entry for this partition; the cast
    // assumes that type.
    BackupRestoreProgress backupState = (BackupRestoreProgress) _inFlightBackupsAndRestores.get(partition);
    if (backupState == null)
    {
      throw new BackupException("FAILED to back up partition " + partition
                                + " in store " + getStoreType() + ". Caller FAILED to make available in-flight backup/restore hashmap entry.");
    }

    List<PartitionIndexContainer.CachedWriter> writers;
    try
    {
      // Writers for every index of the partition are held until the outer finally returns them to
      // the cache, including on cancel or error.
      writers = _indexCache.getPartitionWriters(partition);
    }
    catch (EspressoException e)
    {
      throw new BackupException("Error while trying to get writers for " + partition, e);
    }

    try
    {
      // Compute the total number of bytes to copy for progress reporting.
      long numBytes = 0;

      // The total adds up whole index directories, which may hold more than the commit snapped
      // below, so progress is an estimate; getProgress caps it at 100.
      for (PartitionIndexContainer.CachedWriter writer : writers)
      {
        String indexDir = writer.getIndexInfo().getIndexPath(_indexRootPath);
        numBytes += FileUtils.sizeOfDirectory(new File(indexDir));
      }
      backupState._totalBytesToCopy = numBytes;

      // Take a tar of the output.
      TarOutputStream tarOS = new TarOutputStream(pipe.getOutputStream());
      // Closing the tar stream in finally ends the archive written to the pipe even after a cancel
      // or an IO error.
      try
      {
        for (PartitionIndexContainer.CachedWriter writer : writers)
        {
          // Cancellation is checked between indexes; the return still runs both finally blocks, so
          // the tar is closed and the writers are released.
          if (backupState._cancelled)
          {
            return;
          }

          SnapshotDeletionPolicy snapshot = writer.getIndexSnapShotter();
          // The snapshot pins the commit so its files are not deleted while they are copied; it is
          // released in finally after this index is written.
          IndexCommit commitPoint = (IndexCommit) snapshot.snapshot();
          try
          {
            Collection<String> fileNames = commitPoint.getFileNames();

            // Add the contents of the dirs to the tar file
            // Entries are relative to the partition parent path, prefixed with the store type.
            IndexIdentifier indexInfo = writer.getIndexInfo();
            String indexPath = indexInfo.getIndexPath(_indexRootPath);
            Joiner joiner = Joiner.on(File.separator);
            // Each file is named tableName/fileName, which yields the per-table directories that
            // restorePartition later lists under the partition directory.
            String tableName = indexInfo.getTableName();

            // For all files for specified index, add them to the tar stream.
            for (String fileName : fileNames)
            {
              // Add the file to tar stream.
              ArchiveUtil.addToTarStream(new File(indexInfo.getPartitionParentPath(_indexRootPath)),
                                         getStoreType().name() + File.separator,
                                         new File(joiner.join(tableName, fileName)),
                                         tarOS, _backupRateBps, backupState._copyState);
            }

            // The checksum entry sits at storeType/checksumFileName, beside the table directories,
            // so restore moves it into root/dbName/partitionId, where
            // validateBackupRestoreChecksums reads it.
            if (_checksumOn)
            {
              // Add a file with backup checksums for the index files to the tar stream
              String checksumFileName = getChecksumFileName(BACKUP_CHECKSUM_LABEL, getStoreType().name(),
                                                            partition.toString(), tableName);
              String checksumFilePath = joiner.join(getStoreType().name(), checksumFileName);
              // Checksums cover exactly the commit file names that were archived above, not the
              // whole directory.
              byte[] checksum = computeIndexChecksum(indexPath, fileNames);
              ArchiveUtil.addToTarStream(checksumFilePath, tarOS, checksum);
            }

            LOG.info("Lucene index " + indexInfo +  " was added to tar stream.");
          }
          finally
          {
            snapshot.release();
          }
        }
      }
      finally
      {
        tarOS.close();
      }
    }
    catch (IOException e)
    {
      // IO errors are wrapped; the outer finally still returns the partition writers.
      throw new BackupException("Error while creating a back up of partition " + partition, e);
    }
    finally
    {
      _indexCache.releasePartitionWriters(partition, writers);
    }
  }

  @Override
  public void cancelBackup(Partition partition)
  {
    // Only a backup entry is cancelled: the progress flag is checked between indexes, and the copy
    // state flag is set as well.
    BackupRestoreProgress backupState = (BackupRestoreProgress) _inFlightBackupsAndRestores.get(partition);
    if ((backupState != null) && (backupState._backupOrRestore == BackupRestoreProgress.OperationType.BACKUP))
    {
      backupState.cancel();
      backupState._copyState.setCancelled(true);
    }
  }

  @Override
  public void restorePartition(Partition partition, String restoreParentDirectory) throws RestoreException
  {
    // Same precondition as backupPartition: the caller must have placed this partition's progress
    // entry.
    BackupRestoreProgress restoreState = (BackupRestoreProgress) _inFlightBackupsAndRestores.get(partition);
    if (restoreState == null)
    {
      throw new RestoreException("FAILED to restore partition " + partition
                                 + " in store " + getStoreType() + ". Caller FAILED to make available hashmap entry for in-flight backup/restore operation.");
    }

    // Move the extracted files from parentDirectory/<storeType> to <indexRootPath>/<dbName>/<partitionId>/.
    File srcBaseDir = new File(getBackupRestoreDir(restoreParentDirectory));
    // The source is restoreParentDirectory plus the store type folder; the destination is
    // root/dbName/partitionId.
    Joiner joiner = Joiner.on(File.separator);
    File destBaseDir = new File(joiner.join(_indexRootPath, partition.getDbName(), partition.getPartitionId()));

    try
    {
      // Existing index data is deleted before anything else, so if the move or copy then fails the
      // partition directory stays removed.
      FileUtils.deleteDirectory(destBaseDir);

      File destBaseDirParent = destBaseDir.getParentFile();
      // Only the parent is created so that renameTo can create the destination itself; mkdirs also
      // returns false when the parent already exists, so the result is only logged.
      boolean mkdirsResult = destBaseDirParent.mkdirs();
      LOG.debug("mkdirs for " + destBaseDirParent.getAbsolutePath() + " returned " + mkdirsResult);
      // The size is measured before the move because after a successful rename the source path no
      // longer exists.
      restoreState._totalBytesToCopy = FileUtils.sizeOfDirectory(srcBaseDir);

      // First, try fast file move. If that fails (likely because source and destination are on different devices),
      // try copying
      boolean moveSucceeded = srcBaseDir.renameTo(destBaseDir);
      // A successful rename copies nothing through copyState, so the progress reported by
      // getRestoreProgress does not advance in that case.
      if (!moveSucceeded)
      {
        copyDirectory(srcBaseDir, destBaseDir, _restoreRateBps, restoreState._copyState);
      }

      // With checksums off the restore ends here, without any validation.
      if (!_checksumOn)
      {
        return;
      }

      try
      {
        // Write checksum files for the restored indexes.
        File[] tableDirs = destBaseDir.listFiles((java.io.FileFilter) FileFilterUtils.directoryFileFilter());
        // Only subdirectories are treated as tables; the plain files at this level are the
        // extracted backup checksum files.
        for (File tableDir : tableDirs)
        {
          // A cancel returns without validating; the finally below still removes the checksum
          // files.
          if (restoreState._cancelled)
          {
            return;
          }

          // Every file in the extracted table directory is listed, so the backup checksum must
          // name exactly the same set of files for validation to pass.
          File[] tableFiles = tableDir.listFiles();
          ArrayList<String> tableFilesColl = new ArrayList<String>();
          for (File f : tableFiles)
          {
            tableFilesColl.add(f.getName());
          }

          String checksumFileName = getChecksumFileName(RESTORE_CHECKSUM_LABEL, getStoreType().name(),
                                                        partition.toString(), tableDir.getName());
          // The restore checksum file is written next to the backup one, in the partition
          // directory.
          OutputStream fileOutStream = new FileOutputStream(joiner.join(destBaseDir.getAbsolutePath(), checksumFileName));
          try
          {
            byte[] checksum = computeIndexChecksum(tableDir.getAbsolutePath(), tableFilesColl);
            fileOutStream.write(checksum);
          }
          finally
          {
            fileOutStream.close();
          }
        }

        // Compare the backup checksums against the restore checksums for each table.
        for (File tableDir : tableDirs)
        {
          // Validation runs as a second pass, after a restore checksum exists for every table; a
          // failure throws, but the restored files stay in place.
          if (!validateBackupRestoreChecksums(partition, tableDir.getName()))
          {
            throw new RestoreException("Failed to validate file system index restore for partition " + partition + " table " + tableDir.getName());
          }
          LOG.info("Successfully validated file system index restore for partition " + partition + " table " + tableDir.getName());
        }
      }
      finally
      {
        // Removes every plain file at the partition level, both backup and restore checksums, so
        // only table directories remain.
        File[] checksumFiles = destBaseDir.listFiles((java.io.FileFilter) FileFilterUtils.fileFileFilter());
        for (File checksumFile : checksumFiles)
        {
          FileUtils.forceDelete(checksumFile);
        }
      }
    }
    catch (IOException e)
    {
      // Any IO error during the delete, move, copy or checksum steps is reported with both paths.
      throw new RestoreException("Error while restoring directory "
                                 + srcBaseDir.getAbsolutePath() + " to " + destBaseDir.getAbsolutePath(), e);
    }
  }

  /**
   * Copies the tree recursively with one CopyState shared by all files, so the rate limit and
   * cancellation apply to the whole copy; a cancel returns quietly and leaves a partial copy.
   */
  private static void copyDirectory(File sourceDirectory, File destinationDirectory, long rateBps, CopyState copyState) throws IOException
  {
    if (destinationDirectory.exists())
    {
      if (!destinationDirectory.isDirectory())
      {
        throw new IOException("Destination '" + destinationDirectory + "' exists but is not a directory");
      }
    }
    else
    {
      if (!destinationDirectory.mkdirs())
      {
        throw new IOException("Destination '" + destinationDirectory + "' directory cannot be created");
      }

    }

    // Writability is checked once per directory level before any of its files are copied.
    if (!destinationDirectory.canWrite())
    {
      throw new IOException("Destination '" + destinationDirectory + "' cannot be written to");
    }

    File[] files = sourceDirectory.listFiles();
    if (files == null)   // null if security restricted
    {
      throw new IOException("Failed to list contents of " + sourceDirectory);
    }

    for (int i = 0; i < files.length; i++)
    {
      if (copyState.isCancelled())
        return;

      // Each entry keeps its name under the destination, and subdirectories recurse with the same
      // rate and copy state.
      File copiedFile = new File(destinationDirectory, files[i].getName());
      if (files[i].isDirectory())
      {
        copyDirectory(files[i], copiedFile, rateBps, copyState);
      }
      else
      {
        copyFile(files[i], copiedFile, rateBps, copyState);
      }
    }
  }

  /**
   * Copies a file with a rate of rateBps bytes per second.
   * In usual case, individual throttled copyFile calls should be chained so
   * that they obey the total rate limit.
   *
   * @param rateBps
   */
  private static void copyFile(File src, File dst, long rateBps, CopyState copyState) throws IOException
  {
    // Source and destination checks run before any bytes move, and each failure is reported as an
    // IOException.
    if (!src.exists())
    {
      throw new FileNotFoundException("Source '" + src + "' does not exist");
    }
    if (src.isDirectory())
    {
      throw new IOException("Source '" + src + "' exists but is a directory");
    }
    if (src.getCanonicalPath().equals(dst.getCanonicalPath()))
    {
      throw new IOException("Source '" + src + "' and destination '" + dst + "' are the same");
    }
    // A missing parent directory is created so that copyFile also works when called on its own.
    if (dst.getParentFile() != null && !dst.getParentFile().exists())
    {
      if (!dst.getParentFile().mkdirs())
      {
        throw new IOException("Destination '" + dst + "' directory cannot be created");
      }
    }
    if (dst.exists() && !dst.canWrite())
    {
      throw new IOException("Destination '" + dst + "' exists but is read-only");
    }
    if (dst.exists() && dst.isDirectory())
    {
      throw new IOException("Destination '" + dst + "' exists but is a directory");
    }

    FileOutputStream os = new FileOutputStream(dst);
    try
    {
      FileInputStream is = new FileInputStream(src);
      try
      {
        // A fresh 1 MiB buffer is allocated for each file.
        byte[] data = new byte[FILE_COPY_BUF_SIZE];
        int bytesRead;
        while ((bytesRead = is.read(data)) != -1)
        {
          // A cancel stops mid-file and leaves the destination truncated; both finally blocks
          // still close the streams.
          if (copyState.isCancelled())
            return;
          os.write(data, 0, bytesRead);
          copyState.incrementBytesCopied(bytesRead);
          // Throttling uses the running byte count and the copy's start time, so the rate holds
          // across all files rather than resetting for each one.
          throttle(rateBps, copyState.getStartTime(), copyState.getBytesCopied());
        }
      }
      finally
      {
        is.close();
      }
    }
    finally
    {
      os.close();
    }
  }

  /**
   * Sleeps until the time elapsed since start reaches the time the bytes copied so far should take
   * at rateBps.
   */
  private static void throttle(long rateBps, long start, long bytesCopied)
  {
    if (rateBps > 0)
    {
      // The integer division counts whole seconds; for example, 1,024,000 B/s and 3,145,728 bytes
      // give 3, a target of 3,000,000,000 ns, so with 1.2 s elapsed the thread sleeps 1.8 s. Below
      // rateBps bytes the target is 0 and there is no wait.
      long targetDuration = ((bytesCopied / rateBps) * 1000) * 1000 * 1000;	// ns
      long actualDuration = System.nanoTime() - start;	// ns
      if (actualDuration < targetDuration)
      {
        long waitTime = targetDuration - actualDuration;	// ns
        try
        {
          long nanoPerMilli = 1000 * 1000; // # nanoseconds in millisecond
          // The wait is split into milliseconds and leftover nanoseconds because Thread.sleep
          // accepts a nanosecond part only from 0 to 999,999.
          Thread.sleep(waitTime / nanoPerMilli, (int)(waitTime % nanoPerMilli));
        }
        catch (InterruptedException e)
        {
          // An interrupt is logged and the copy carries on.
          LOG.warn("Thread was interrupted while copying.", e);
        }
      }
    }
  }

  @Override
  public void cancelRestore(Partition partition)
  {
    // Only an entry whose operation type is RESTORE is cancelled; otherwise the call does nothing.
    BackupRestoreProgress restoreState = (BackupRestoreProgress) _inFlightBackupsAndRestores.get(partition);
    if ((restoreState != null) &&
        (restoreState._backupOrRestore == BackupRestoreProgress.OperationType.RESTORE))
    {
      restoreState.cancel();
    }
  }

  @Override
  public BackupRestorableType getStoreType()
  {
    return BackupRestorableType.SecondaryFileBased;
  }

  // Return the largest SCN for which indices are committed.
  @Override
  public EspressoSCN getHighWatermark(Partition partition) throws EspressoException
  {
    return _indexCache.getHighWatermark(partition);
  }

  // Return the largest SCN that has been persisted to disk
  @Override
  public EspressoSCN getPersistedSCN(Partition partition)
  {
    return _indexCache.getPersistedSCN(partition);
  }

  @Override
  public double getBackupProgress(Partition partition)
  {
    // Returns 0 when there is no entry or the entry belongs to a restore.
    BackupRestoreProgress backupState = (BackupRestoreProgress) _inFlightBackupsAndRestores.get(partition);
    return (backupState != null) && (backupState._backupOrRestore == BackupRestoreProgress.OperationType.BACKUP) ?
           getProgress(backupState._totalBytesToCopy, backupState._copyState.getBytesCopied()) : 0d;
  }

  @Override
  public double getRestoreProgress(Partition partition)
  {
    BackupRestoreProgress restoreState = (BackupRestoreProgress) _inFlightBackupsAndRestores.get(partition);
    // Returns 0 when there is no entry or the entry belongs to a backup.
    return (restoreState != null) && (restoreState._backupOrRestore == BackupRestoreProgress.OperationType.RESTORE) ?
           getProgress(restoreState._totalBytesToCopy, restoreState._copyState.getBytesCopied()) : 0d;
  }

  @Override
  public void setInflightBackupRestoreMap(ConcurrentHashMap<Partition, LongRunningJobProgress> hashMap)
  {
    // The map is shared with the caller, who adds and removes the per-partition entries; this
    // class only reads them.
    _inFlightBackupsAndRestores = hashMap;
  }

  @Override
  protected Writer getIndexWriter(IndexIdentifier indexInfo, RequestProcessingStats stats, RequestContext ctx)
          throws EspressoException
  {
    // Time spent getting a writer from the pool is recorded only when stats is given; the finally
    // records it even when getWriter throws.
    long startT = System.nanoTime();

    try
    {
      return _indexCache.getWriter(indexInfo);
    }
    finally
    {
      if (stats != null)
      {
        stats.addLucenePoolLatency(
                new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
    }
  }

  @Override
  protected Searcher getIndexSearcher(IndexIdentifier indexInfo, long seq, long timeout, RequestProcessingStats stats) throws EspressoException, TimeoutException
  {
    long startT = System.nanoTime();
    try
    {
      // The sequence number is wrapped as an SCN, and the timeout is passed to the cache
      // unchanged.
      return _indexCache.getSearcher(indexInfo, new EspressoSCN(seq), timeout);
    }
    finally
    {
      if (stats != null)
      {
        stats.addLucenePoolLatency(
                new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
    }
  }

  @Override
  protected void releaseIndexWriter(Writer writer) throws EspressoException
  {
    // The cast requires that the writer came from this cache.
    _indexCache.releaseWriter((PartitionIndexContainer.CachedWriter)writer);
  }

  @Override
  protected void releaseIndexSearcher(Searcher searcher) throws EspressoException
  {
    // The cast requires that the searcher came from this cache.
    _indexCache.releaseSearcher((PartitionIndexContainer.CachedSearcher)searcher);
  }

  @Override
  public IndexWriter openLuceneIndexWriter(IndexIdentifier indexInfo, SnapshotDeletionPolicy snapShotter, RequestContext ctx)
          throws EspressoException
  {
    try
    {
      // Opens the writer on a memory-mapped directory at the index path with the given snapshot
      // deletion policy, so backups can pin commits, and with no limit on field length.
      IndexWriter iw = new IndexWriter(MMapDirectory.open(new File(indexInfo.getIndexPath(_indexRootPath))),
                                       new StandardAnalyzer(Version.LUCENE_CURRENT), snapShotter,
                                       IndexWriter.MaxFieldLength.UNLIMITED);
      // Compound file format and RAM buffer size come from the static config.
      iw.setUseCompoundFile(_useCompoundFile);
      iw.setRAMBufferSizeMB(_writerRAMBufferSizeMB);
      return iw;
    }
    catch (IOException e)
    {
      // IO failures while opening are wrapped with the index identifier.
      throw new EspressoException("Problem in opening an indexWriter for " + indexInfo, e);
    }
  }

  private String getBackupRestoreDir(String parentDirectory)
  {
    // Builds parentDirectory plus the store type folder, which restorePartition uses as the root
    // of the extracted data.
    return parentDirectory + File.separator
           + getStoreType();
  }

  /**
   * Helper function to compute the checksum of a given file.
   *
   * @param file file to generate checksum for
   *
   * @return a long containing the checksum.
   *
   * @throws IOException
   */
  private static long getFileCRC32(File file) throws IOException
  {
    // Reading through CheckedInputStream feeds every byte into the CRC32, so the loop only drains
    // the file.
    CheckedInputStream checkedIn =
            new CheckedInputStream(new BufferedInputStream(new FileInputStream(file)), new CRC32());
    try
    {
      byte[] buf = new byte[4096];
      // The read data is thrown away; only the running checksum matters.
      while (checkedIn.read(buf) != -1)
      {
      } // Nothing to do here.
      return checkedIn.getChecksum().getValue();
    }
    finally
    {
      checkedIn.close();
    }
  }

  /**
   * Write file/checksum information into a checksum file.
   *
   * @param out      stream to write the information to.
   * @param file     that the checksum was generated for.
   * @param checksum generated for the file.
   *
   * @throws IOException
   */
  private static void writeChecksumLine(OutputStream out, File file, long checksum) throws IOException
  {
    // A line is the bare file name, a tab, the decimal CRC and a newline; using the name without
    // its path makes lines from the backup and restore directories comparable.
    out.write(file.getName().getBytes());
    out.write('\t');
    out.write(Long.toString(checksum).getBytes());
    out.write('\n');
  }

  private static String getChecksumFileName(String whereGenerated, String storeType, String partition, String tableName)
  {
    // For example, label backup and table T give checksum_backup_, then the store type, then the
    // partition string, then _T.
    return "checksum_" + whereGenerated + "_" + storeType + "_" + partition + "_" + tableName;
  }


  /**
   * For an index (i.e., subdirectory under srcDirPath), compute a file-based checksum for each file it contains.
   * Returns the checksum lines for each file as an array of bytes, separated by newlines.
   *
   * @param srcDirPath the path to the base directory of an index
   * @param fileNames  the names of the files in the index directory
   *
   * @return array of bytes containing a line of checksum information per file (separated by newlines).
   *
   * @throws IOException
   */
  private byte[] computeIndexChecksum(String srcDirPath, Collection<String> fileNames) throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The lines follow the iteration order of fileNames; validation sorts them, so that order does
    // not matter.
    for (String fileName : fileNames)
    {
      File currFile = new File(srcDirPath, fileName);
      long currFileCrc = getFileCRC32(currFile);
      writeChecksumLine(baos, currFile, currFileCrc);
    }

    return baos.toByteArray();
  }

  /**
   * Reads the backup checksum file for index files and compares its entries against the restore checksum entries.
   *
   * @return true indexes validate, false otherwise.
   */
  private boolean validateBackupRestoreChecksums(Partition partition, String tableName) throws RestoreException
  {
    LOG.debug("Checksum validation for partition " + partition + " table " + tableName);
    Joiner joiner = Joiner.on(File.separator);
    // Both checksum files are expected directly in root/dbName/partitionId, where restorePartition
    // put them.
    File checksumDir = new File(joiner.join(_indexRootPath, partition.getDbName(), partition.getPartitionId()));
    File backupChecksumFile =
            new File(joiner.join(checksumDir,
                                 getChecksumFileName(BACKUP_CHECKSUM_LABEL, getStoreType().name(),
                                                     partition.toString(), tableName)));
    File restoreChecksumFile =
            new File(joiner.join(checksumDir,
                                 getChecksumFileName(RESTORE_CHECKSUM_LABEL, getStoreType().name(),
                                                     partition.toString(), tableName)));

    LOG.debug("validating checksum files: " + backupChecksumFile + ", " + restoreChecksumFile);

    // Read the checksum files.
    ArrayList<String> backupList = new ArrayList<String>();
    // Each file is read whole into a list with one entry per line.
    ArrayList<String> restoreList = new ArrayList<String>();
    try
    {
      BufferedReader in = new BufferedReader(new FileReader(backupChecksumFile));
      String currLine = null;
      while ((currLine = in.readLine()) != null)
      {
        backupList.add(currLine);
      }
      in.close();

      in = new BufferedReader(new FileReader(restoreChecksumFile));
      currLine = null;
      while ((currLine = in.readLine()) != null)
      {
        restoreList.add(currLine);
      }
      in.close();
    }
    catch (Exception e)
    {
      // Any failure while reading, including a missing file, becomes a RestoreException that
      // carries the cause only as text in the message.
      throw new RestoreException("Could not open checksum files " + backupChecksumFile.getName() + ", "
                                 + restoreChecksumFile.getName() + " for validation " + e);
    }

    // Sorting makes the comparison independent of the order in which commit files or directory
    // entries were listed.
    Collections.sort(backupList);
    Collections.sort(restoreList);

    // Compare the checksum of backup files to that of the extracted files on restore.
    if (backupList.size() != restoreList.size())
    {
      // A different line count means a file was missing or extra on one side.
      LOG.info("checksum file " + backupChecksumFile.getName() + " contains " + backupList.size()
               + " files, while checksum file " + restoreChecksumFile.getName() + " contains "
               + restoreList.size() + " files.");
      return false;
    }

    // Each pair must match exactly, so both the file name and its CRC must agree.
    for (int i = 0; i < backupList.size(); i++)
    {
      if (!(backupList.get(i)).equals(restoreList.get(i)))
      {
        LOG.info("checksum files " + backupChecksumFile.getName() + " and " + restoreChecksumFile.getName() + " disagree");
        return false;
      }
    }

    return true;
  }

  @Override
  public void flush(Partition partition) throws EspressoException
  {
    // The partition is persisted, and the flag asks the cache to close it after the commit.
    _indexCache.persistPartition(partition, true /* close after commit */);
  }

  @Override
  public void updateSCNAfterWrite(String dbName, int partitionId, long seq) throws EspressoException
  {
    // Store the SCN that follows the written one
    seq = new EspressoSCN(seq).nextSCN().getSCN();
    // After this, the stored value is the sequence number after the written one; setSCN below
    // stores whatever it is given.
    setSCN(dbName, partitionId, seq);
  }

  @Override
  public void setSCN(String dbName, int partitionId, long seq) throws EspressoException
  {
    Partition partition = new Partition(dbName, partitionId);
    // The cache stores the partition's sequence number exactly as passed.
    _indexCache.updateSCN(partition, seq);
  }

  @Override
  public IndexGranularity.Type getIndexGranularityType()
  {
    return INDEX_GRANULARITY_TYPE;
  }

	@Override
	protected boolean isTransactionalIndex() {
		// Tells the base class that this index is not transactional.
		return false;
	}

	/**
	 * Percentage from 0 to 100; for example, 50 of 200 bytes gives 25.0, a total of 0 gives 0, and
	 * more bytes copied than estimated is capped at 100.
	 */
	private double getProgress(long totalBytesToCopy, long bytesCopied) {
		double perc = 0.0;
		if (totalBytesToCopy > 0) {
			perc = 100.0 * (double) bytesCopied / (double) totalBytesToCopy;
		}
		return Math.min(perc, 100.0);
	}
	
  @Override
  public void bulkImport(String filePath, Partition partition, String tableName, IndexGranularity.Type indexType)
		           throws EspressoException {
    // Every call throws; only the message depends on whether the requested type matches partition
    // granularity.
    if (!INDEX_GRANULARITY_TYPE.equals(indexType)) {
      throw new EspressoException("Cannot bulk import " + filePath + " of type " + indexType + 
            " into index of type " + INDEX_GRANULARITY_TYPE);
    } else {
        throw new EspressoException("Bulk import not supported for index type " + INDEX_GRANULARITY_TYPE);
    }
  }
 
  /**
   * Values read by the outer constructor; the outer class keeps only what it needs and passes the
   * sync interval on to the cache.
   */
  public static class StaticConfig
  {
    private final String _indexRootPath;
    private final int _indexPoolSize;
    private final boolean _useCompoundFileFormat;
    private final double _writerRAMBufferSizeMB;
    private boolean _checksumOn;
    private final int _syncInterval;
    private final int _backupIopsThrottleLimit;
    private final int _restoreIopsThrottleLimit;

    public StaticConfig(final String indexRootPath,
                        final int indexPoolSize,
                        final boolean useCompoundFileFormat,
                        final double writerRAMBufferSizeMB,
                        final boolean checksumOn,
                        final int syncInterval,
                        final int backupIopsThrottleLimit,
                        final int restoreIopsThrottleLimit)
    {
      _indexRootPath = indexRootPath;
      _indexPoolSize = indexPoolSize;
      _useCompoundFileFormat = useCompoundFileFormat;
      _writerRAMBufferSizeMB = writerRAMBufferSizeMB;
      _checksumOn = checksumOn;
      _syncInterval = syncInterval;
      _backupIopsThrottleLimit = backupIopsThrottleLimit;
      _restoreIopsThrottleLimit = restoreIopsThrottleLimit;
    }

    public String getIndexRootPath()
    {
      return _indexRootPath;
    }

    public int getIndexPoolSize()
    {
      return _indexPoolSize;
    }

    public boolean getUseCompoundFileFormat()
    {
      return _useCompoundFileFormat;
    }

    public double getWriterRAMBufferSizeMB()
    {
      return _writerRAMBufferSizeMB;
    }

    public boolean getChecksumOn()
    {
      return _checksumOn;
    }

    public int getSyncInterval()
    {
      return _syncInterval;
    }

    public int getBackupIopsThrottleLimit()
    {
      return _backupIopsThrottleLimit;
    }

    public int getRestoreIopsThrottleLimit()
    {
      return _restoreIopsThrottleLimit;
    }

  }

  /**
   * Mutable builder holding the defaults; build copies the current values into a new StaticConfig,
   * so changes made afterwards do not affect it.
   */
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    private String _indexRootPath = "/mnt/u001/lucene-indexes";
    private int _indexPoolSize = 3000;
    private boolean _useCompoundFileFormat = false;
    private double _writerRAMBufferSizeMB = 1.0;
    private boolean _checksumOn = false;
    private int _syncInterval = 1000;
    /**
     * Both throttle defaults of 1000 become 1,024,000 bytes per second in the outer constructor.
     */
    private int _backupIopsThrottleLimit = 1000;
    private int _restoreIopsThrottleLimit = 1000;

    @Override 
    public StaticConfig build() throws InvalidConfigException
    {
      return new StaticConfig(_indexRootPath, _indexPoolSize, _useCompoundFileFormat,
                              _writerRAMBufferSizeMB, _checksumOn,_syncInterval,
                              _backupIopsThrottleLimit, _restoreIopsThrottleLimit);
    }

    public String getIndexRootPath()
    {
      return _indexRootPath;
    }

    public void setIndexRootPath(String indexRootPath)
    {
      _indexRootPath = indexRootPath;
    }

    public int getIndexPoolSize()
    {
      return _indexPoolSize;
    }

    public void setIndexPoolSize(int indexPoolSize)
    {
      _indexPoolSize = indexPoolSize;
    }

    public boolean getUseCompoundFileFormat()
    {
      return _useCompoundFileFormat;
    }

    public void setUseCompoundFileFormat(boolean useCompoundFileFormat)
    {
      _useCompoundFileFormat = useCompoundFileFormat;
    }

    public double getWriterRAMBufferSizeMB()
    {
      return _writerRAMBufferSizeMB;
    }

    public void setWriterRAMBufferSizeMB(double writerRAMBufferSizeMB)
    {
      _writerRAMBufferSizeMB = writerRAMBufferSizeMB;
    }

    public boolean getChecksumOn()
    {
      return _checksumOn;
    }

    public void setChecksumOn(boolean checksumOn)
    {
      _checksumOn = checksumOn;
    }

    public int getSyncInterval()
    {
      return _syncInterval;
    }

    public void setSyncInterval(int syncInterval)
    {
      _syncInterval = syncInterval;
    }

    public int getBackupIopsThrottleLimit()
    {
      return _backupIopsThrottleLimit;
    }

    public void setBackupIopsThrottleLimit(int backupIopsThrottleLimit)
    {
      _backupIopsThrottleLimit = backupIopsThrottleLimit;
    }

    public int getRestoreIopsThrottleLimit()
    {
      return _restoreIopsThrottleLimit;
    }

    public void setRestoreIopsThrottleLimit(int restoreIopsThrottleLimit)
    {
      _restoreIopsThrottleLimit = restoreIopsThrottleLimit;
    }

  }

  @Override
  public boolean tableIndexExists(String dbName, int partition, String tableName) throws EspressoException {
    // Only reports whether the cache holds the index; files on disk are not checked.
    IndexIdentifier indexInfo = new IndexIdentifier(dbName, partition, tableName, null, new IndexGranularity(INDEX_GRANULARITY_TYPE));
    return _indexCache.isIndexCached(indexInfo);
  }

}
