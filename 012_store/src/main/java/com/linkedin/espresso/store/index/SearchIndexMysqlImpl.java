/*
 * Keeps a Lucene search index whose files live in MySQL: each index is one directory per partition
 * key, backed by a MySqlKVStore and a RAMKVDirectory, and a MySqlIndexAdmin manages the
 * per-partition databases and tables. Writers are serialized per index by striped locks:
 * getIndexWriter takes the lock and releaseIndexWriter frees it, so the two calls must always be
 * paired. In non-transactional mode, a high-watermark SCN for each partition is held in _scnMap.
 * It is loaded when the partition opens and advanced after writes, and a background thread writes
 * it back to MySQL every sync interval. Searches wait until that watermark reaches the requested
 * sequence before opening a searcher. Backup and restore calls are passed through to
 * MySqlBackupRestorable.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.ConnectionPool;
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
import com.linkedin.espresso.common.util.Pair;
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
import com.linkedin.espresso.store.backuprestore.MySqlBackupRestorable;
import com.linkedin.espresso.store.backuprestore.RestoreException;
import com.linkedin.espresso.store.connection.MySqlDbcpConnectionPool;
import com.linkedin.espresso.store.mbeans.IndexStats;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.LockObtainFailedException;
import org.apache.lucene.store.SingleInstanceLockFactory;
import org.apache.lucene.util.Version;

/**
 * Every index handled here is at partition-key granularity, so operations that span partitions, or
 * that import another granularity, are rejected.
 */
public class SearchIndexMysqlImpl extends AbstractSearchIndex
{
  /**
   * Used by bulkImport to reject other granularities, and by getNumDocs to build identifiers for
   * each stored partition key.
   */
  public static final IndexGranularity.Type INDEX_GRANULARITY_TYPE = IndexGranularity.Type.PartitionKey;
  private static final Logger LOG = Logger.getLogger(SearchIndexMysqlImpl.class.getName());

  // striped locks guarding the index writer of each index
  private final Lock[] _lockTable = new ReentrantLock[1024 * 10];
  /**
   * Default pool for searchers, document counts and admin work; only openLuceneIndexWriter lets a
   * RequestContext substitute another pool.
   */
  private ConnectionPool _connPool;
  // partition/scn mapping
  private final Map<Partition, EspressoSCN> _scnMap = new ConcurrentHashMap<Partition, EspressoSCN>();
  private MySqlBackupRestorable _mysqlBackupRestorable;
  /**
   * Volatile so the syncer thread sees the flag set by shutdown without taking a lock.
   */
  private volatile boolean _isShutdown;
  private final Thread _syncThread;
  /**
   * Milliseconds between SCN persistence passes, passed straight to Thread.sleep.
   */
  private final int _syncInterval;
  /**
   * When true, no SCNs are tracked: getHighWatermark and readPersistedSCN throw,
   * persistAllPartitionSCNs returns at once, and searches skip the read-after-write wait.
   */
  private final boolean _transactionalIndex; 
  private final MySqlIndexAdmin _mysqlIndexAdmin;

  /**
   * One connection pool is shared by the index admin, backup/restore and every KV store opened
   * later, so shutting it down in shutdown affects all of them.
   */
  public SearchIndexMysqlImpl(StaticConfig config, SchemaRetriever schemaRetriever,
                              boolean transactionalIndex, StatsNotifier<IndexStats>  indexStatsMonitor)
          throws IOException
  {
    super(schemaRetriever, indexStatsMonitor);
    // Every stripe is filled up front so getLock never returns null; ReentrantLock also lets a
    // thread that already holds a stripe take it again.
    for (int i = 0; i < _lockTable.length; ++i)
    {
      _lockTable[i] = new ReentrantLock();
    }

    MySqlDbcpConnectionPool pool = new MySqlDbcpConnectionPool(config.getConnectionPool());
    _mysqlIndexAdmin = new MySqlIndexAdmin(transactionalIndex, pool);
    
    _mysqlBackupRestorable = new MySqlBackupRestorable(config.getBackupRestore(),
                                                  pool.getConnectionFactory(),
                                                  BackupRestorableType.SecondaryMySQL);

    _connPool = pool;
    _isShutdown = false;
    _syncThread = new Thread(new PartitionSCNSyncer(),
            "Sync thread for MySQL index SCNs");
    // Assigned before the syncer starts, because the syncer's first action is to sleep for this
    // interval.
    _syncInterval = config.getSyncInterval();
    if (!transactionalIndex)
    {
      // A transactional index keeps no SCNs of its own, so the syncer
      // thread is only needed for non-transactional indexes.
      _syncThread.start();
    }

    _transactionalIndex = transactionalIndex;
    LOG.info("Initialized MySQL search index module");
  }

  @Override
  public SearchResults<PartitionAwareResourceKey> searchPartitions(Set<Integer> partitions,
                                                                   PartitionUnawareResourceKey partialKey,
                                                                   QuerySpec querySpec,
                                                                   long timeout, RequestProcessingStats stats)
          throws EspressoException, TimeoutException
  {
    // Always throws, because a search across several partitions with only a partial key is not
    // served by a partition-key-level index.
    throw new UnsupportedIndexOperationException(
            "Does not support scatter gather type search for partitionKey level index, key="
                    + partialKey.toURI());
  }

  /**
   * @param indexInfo describe indexing of a given partition
   */
  @Override
  public IndexWriter openLuceneIndexWriter(IndexIdentifier indexInfo, SnapshotDeletionPolicy snapShotter, RequestContext ctx)
          throws
          EspressoException
  {
    // Each call builds a new KV store and directory named by the partition key, so the writer
    // works on whatever index files MySQL holds for that key when it opens.
    try
    {
      // Only writers honour a per-request pool; searchers and counts always use _connPool.
      ConnectionPool connPool = _connPool;
      if (ctx != null && ctx.getConnPool() != null)
      {
        // Allow overriding of the connection pool
        connPool = ctx.getConnPool();
      }
      KVStore<String, byte[]> kvStore = new MySqlKVStore(indexInfo.getDbName(),
                                                         indexInfo.getPartitionId(),
                                                         indexInfo.getTableName(),
                                                         connPool,
                                                         _mysqlIndexAdmin);
      // SingleInstanceLockFactory only excludes writers within this one directory instance, and
      // each call creates a new instance. Exclusion across calls therefore comes from the striped
      // lock in getIndexWriter.
      Directory directory = new RAMKVDirectory(indexInfo.getPartitionKey(), kvStore, new SingleInstanceLockFactory());

      // TODO we might plug in an instance of shared snapshotter for all indices
      IndexWriter iw =
              new IndexWriter(directory, new StandardAnalyzer(Version.LUCENE_CURRENT), IndexWriter.MaxFieldLength.UNLIMITED);
      // SerialMergeScheduler runs segment merges on the calling thread, so merges happen while
      // that thread still holds the stripe lock.
      iw.setMergeScheduler(new SerialMergeScheduler());
      // Compound file format packs each segment's files into one file, which keeps fewer entries
      // in the KV store.
      iw.setUseCompoundFile(true);
      return iw;
    }
    catch (LockObtainFailedException e)
    {
      throw new EspressoException("Error opening an index", e);
    }
    catch (CorruptIndexException e)
    {
      throw new EspressoException("Error opening an index", e);
    }
    catch (IOException e)
    {
      throw new EspressoException("Error opening an index", e);
    }
  }

  /**
   * Opens a searcher with no stripe lock, against the default pool.
   */
  private IndexSearcher openLuceneIndexSearcher(IndexIdentifier indexInfo)
          throws EspressoException, FileNotFoundException
  {
    try
    {
      KVStore<String, byte[]> kvStore = new MySqlKVStore(indexInfo.getDbName(),
                                                         indexInfo.getPartitionId(),
                                                         indexInfo.getTableName(),
                                                         _connPool,
                                                         _mysqlIndexAdmin);
      Directory directory = new RAMKVDirectory(indexInfo.getPartitionKey(), kvStore, new SingleInstanceLockFactory());
      // An empty directory means nothing has been indexed under this partition key yet, so callers
      // get null instead of an exception.
      if (directory.listAll().length == 0)
      {
        return null;
      }
      // The true argument opens the underlying reader read-only.
      return new IndexSearcher(directory, true);
    }
    catch (CorruptIndexException e)
    {
      throw new EspressoException("Error opening an index", e);
    }
    catch (IOException e)
    {
      throw new EspressoException("Error opening an index", e);
    }
  }

  private Lock getLock(Object key)
  {
    // Masking clears the sign bit so the result stays in 0..10239. For example, hashCode -1
    // becomes 2147483647, which selects stripe 2047. Different indexes can share a stripe and then
    // wait on each other.
    return _lockTable[((key.hashCode() & Integer.MAX_VALUE) % _lockTable.length)];
  }

  @Override
  protected Writer getIndexWriter(IndexIdentifier indexInfo, RequestProcessingStats stats, RequestContext ctx)
          throws EspressoException
  {
    // The start time is taken before locking, so the recorded latency includes the wait for the
    // stripe.
    final long startT = System.nanoTime();
    Lock writerLock = getLock(indexInfo);
    // The lock stays held after a successful return and is freed only by releaseIndexWriter. Each
    // writer must be released exactly once, on this same thread, because ReentrantLock.unlock from
    // another thread throws IllegalMonitorStateException.
    writerLock.lock();
    try
    {
      IndexWriter writer = openLuceneIndexWriter(indexInfo, null, ctx);
      return new SimpleIndexWriter(writer, indexInfo);
    }
    catch (Exception e)
    {
      // On failure no Writer reaches the caller, so the stripe has to be freed here.
      writerLock.unlock();
      throw new EspressoException("Error opening index writer for " + indexInfo, e);
    }
    finally
    {
      if (stats != null)
      {
        stats.setLucenePoolLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
    }
  }

  @Override
  protected Searcher getIndexSearcher(IndexIdentifier indexInfo, long seq, long timeout, RequestProcessingStats stats)
          throws EspressoException, TimeoutException
  {
    // Timing starts before the SCN wait, so the wait counts toward latency. A TimeoutException
    // from the wait is thrown outside the try, so stats stay unset in that case.
    final long startT = System.nanoTime();
    EspressoSCN currentSCN = null;
    if (!_transactionalIndex)
    {
      // A non-transactional index has an SCN associated with it; wait until
      // it reaches the requested sequence so the read sees the earlier writes.
      currentSCN = waitForReadAfterWrite(indexInfo, new EspressoSCN(seq), timeout);
    }
    try
    {
      // Returns null when no index files exist for this partition key.
      IndexSearcher searcher = openLuceneIndexSearcher(indexInfo);
      if (searcher == null)
      {
        return null;
      }
      return new SimpleIndexSearcher(searcher, indexInfo, currentSCN);
    }
    catch (FileNotFoundException e)
    {
      // A missing index file is treated as no results rather than as an error.
      LOG.error("Cannot find index file for searcher " + indexInfo, e);
      return null;
    }
    catch (Exception e)
    {
      throw new EspressoException("Error open index reader for " + indexInfo, e);
    }
    finally
    {
      if (stats != null)
      {
        stats.setLucenePoolLatency(new TimeValue(System.nanoTime() - startT, TimeUnit.NANOSECONDS));
      }
    }
  }

  /**
   * MysQL index writes are not guaranteed to be visible in the same order as they are written.  This
   * means that if thread A writes to the index with SCN 3 and thread B writes to the index with SCN 2,
   * thread B could return before thread A.  When this read returns, the client may subsequently believe
   * that he can read SCN 2 if and only if SCN 3 is returned.  This is only guaranteed to work if we
   * wait for writers that have been written to but haven't returned.  That's what this method does.
   */
  private EspressoSCN waitForReadAfterWrite(IndexIdentifier indexInfo, EspressoSCN targetSCN,
                                            long timeout)
          throws EspressoException, TimeoutException
  {
    long startT = System.nanoTime();
    Partition partition = indexInfo.getPartition();
    EspressoSCN currentSCN = getHighWatermark(partition);
    // The timeout is in milliseconds. A timeout of 50 gives 25 ms sleeps, and 1000 is capped to
    // 100 ms sleeps. With a timeout of 0, the first loop check throws at once if the watermark is
    // behind.
    long waitInterval = Math.min(100, timeout / 2);

    // The loop exits once the watermark is at or past the target, and returns the watermark, which
    // can be ahead of the target.
    while (currentSCN.compareTo(targetSCN) < 0)
    {
      // Converts elapsed nanoseconds to milliseconds so the value can be compared with timeout.
      long waitTime = (System.nanoTime() - startT) / (1000 * 1000);
      if (waitTime >= timeout)
      {
        LOG.error("Time out get a searcher for " + partition + ", wait=" + waitTime + ", timeout=" +
                  timeout + ", current seq=" + currentSCN + ", targetSCN=" + targetSCN);
        throw new TimeoutException("Timeout to get search for:" + indexInfo + ", target=" +
                                   timeout + ", actual=" + waitTime);
      }

      try
      {
        Thread.sleep(waitInterval);
      }
      catch (InterruptedException e)
      {
      }
      // Reread on each pass, because concurrent writers advance _scnMap through setSCN.
      currentSCN = getHighWatermark(partition);
    }
    return currentSCN;
  }

  @Override
  protected void releaseIndexWriter(Writer writer) throws EspressoException
  {
    // A null writer took no lock, so there is nothing to unlock.
    if (writer == null)
    {
      return;
    }
    try
    {
      writer.close();
    }
    catch (IOException e)
    {
      throw new EspressoException("Error in releaseIndexWriter ", e);
    }
    finally
    {
      // Unlocks in finally so a failing close still frees the stripe. getIndexInfo returns the
      // identifier given to getIndexWriter, so the same stripe is chosen.
      Lock writerLock = getLock(writer.getIndexInfo());
      writerLock.unlock();
    }
  }

  @Override
  protected void releaseIndexSearcher(Searcher searcher) throws EspressoException
  {
    if (searcher == null)
    {
      return;
    }
    try
    {
      // Searchers hold no stripe, so releasing one only closes it.
      searcher.close();
    }
    catch (IOException e)
    {
      throw new EspressoException("Error in releaseIndexSearcher ", e);
    }
  }

  @Override
  public void createTablet(TableSchema tableSchema, int partitionId, boolean deleteIfExists) throws EspressoException
  {
    String dbName = tableSchema.getDBName();
    String tableName = tableSchema.getName();
    DocumentSchema docSchema = _schemaRetriever.getLatestDocumentSchema(tableSchema.getDBName(),
                                                                        tableSchema.getDocumentSchemaName());
    // If there is no index field
    if (!LuceneUtils.tableHasIndex(docSchema))
    {
      return;
    }

    // The per-partition database is created once and shared by every table of that partition.
    if (!_mysqlIndexAdmin.indexMysqlDBExists(dbName, partitionId))
    {
      _mysqlIndexAdmin.createIndexMysqlDB(dbName, partitionId);
      LOG.info("Index mysql db for partition " + dbName + "_" + partitionId + " created");
    }
    // With deleteIfExists, the old table is dropped first so createIndexTable starts from an empty
    // table; createTabletIndex depends on this to rebuild.
    if (deleteIfExists && _mysqlIndexAdmin.indexTableExists(dbName, partitionId, tableName))
    {
      _mysqlIndexAdmin.dropIndexTable(dbName, partitionId, tableName);
      LOG.info("Index mysql table for tablet " + dbName + "_" + partitionId + "/" + tableName + " dropped");
    }
    // After the table exists, the partition is opened so its persisted SCN enters _scnMap. setSCN
    // ignores partitions that are not in the map.
    _mysqlIndexAdmin.createIndexTable(dbName, partitionId, tableName);
    LOG.info("Index mysql table for tablet " + dbName + "_" + partitionId + "/" + tableName + " created");

    // open the corresponding partition
    openDatabasePartition(dbName, partitionId);
  }

  @Override
  public void dropDatabasePartition(String dbName, int partitionId) throws EspressoException
  {
    // Closing first takes the partition out of _scnMap, so later persistence passes no longer
    // write its SCN.
    closeDatabasePartition(dbName, partitionId);
    _mysqlIndexAdmin.dropIndexMysqlDB(dbName, partitionId);
    LOG.info("Index mysql db for partition " + dbName + "_" + partitionId + " dropped");
  }

  @Override
  public void openDatabasePartition(String dbName, int partitionId) throws EspressoException
  {
    // Databases whose schemas have no index fields are never tracked.
    if (!dbHasIndex(dbName))
    {
      return;
    }
    // Holding the map monitor makes the check and the put atomic with respect to close, the
    // shutdown clear and the persistence snapshot.
    synchronized (_scnMap)
    {
      Partition partition = new Partition(dbName, partitionId);
      // A partition that is already open keeps its in-memory SCN, which may be ahead of the
      // persisted one, so reopening does not reset it.
      if (!_transactionalIndex && _scnMap.get(partition) == null)
      {
        try
        {
          EspressoSCN scn = readPersistedSCN(partition);
          if (null == scn)
          {
            // A null persisted SCN leaves the partition untracked and fails the open.
            throw new EspressoException("null persisted scn is read for partition:" + partition);
          }
          _scnMap.put(partition, scn);
          LOG.info("Mysql index for partition " + dbName + "_" + partitionId + " opened");
        }
        catch (IOException e)
        {
          throw new EspressoException("Cannot read persistedSCN, no entry added to scnMap for partition:" +
                  partition, e);
        }
      }
    }
  }

  @Override
  public void closeDatabasePartition(String dbName, int partitionId) throws EspressoException
  {
    synchronized (_scnMap)
    {
      // After removal, setSCN ignores this partition and getHighWatermark falls back to the
      // persisted value.
      _scnMap.remove(new Partition(dbName, partitionId));
    }
    LOG.info("Mysql index for partition " + dbName + "_" + partitionId + " closed");
  }

  @Override
  public void dropTablet(TableSchema tableSchema, int partitionId) throws EspressoException
  {
    String dbName = tableSchema.getDBName();
    String tableName = tableSchema.getName();
    // Only the table is dropped; the partition's database and its SCN entry remain.
    _mysqlIndexAdmin.dropIndexTable(dbName, partitionId, tableName);
    LOG.info("Index mysql table for tablet " + dbName + "_" + partitionId + "/" + tableName +
                     " dropped");
  }

  @Override
  public void createTabletIndex(TableSchema tableSchema, int partitionId, long seq, Iterator<Resource> resources)
          throws EspressoException
  {
    DocumentSchema latestDocSchema = _schemaRetriever.getLatestDocumentSchema(tableSchema.getDBName(),
                                                                        tableSchema.getDocumentSchemaName());
    if (!LuceneUtils.tableHasIndex(latestDocSchema))
    {
      return;
    }
    // Drops any existing table, so the index is rebuilt from the given resources alone.
    createTablet(tableSchema, partitionId, true);

    IndexGranularity granularity = tableSchema.getIndexGranularity();
    DBSchema dbSchema = _schemaRetriever.getDBSchema(tableSchema.getDBName());

    Writer writer = null;
    // Starts as null so the first resource always opens a writer.
    String prevPartitionKey = null;
    try
    {
      while (resources.hasNext())
      {
        Resource resource = resources.next();
        String curPartitionKey = resource.getKey().getPartitionKey();
        // A writer is opened for each run of equal partition keys. Keys A,A,B,A open three
        // writers, and the last run reopens A's index. Only one stripe is held at a time, because
        // the previous writer is released before the next one is taken.
        if (!curPartitionKey.equals(prevPartitionKey))
        {
          if (writer != null)
          {
            releaseIndexWriter(writer);
          }
          // The partition-aware key is rebuilt from the key parts to obtain the partition key for
          // the index identifier.
          PartitionAwareResourceKey key = ResourceKeyBuilder.fromKeyParts(dbSchema, tableSchema, resource.getKey().getKeyParts());
          IndexIdentifier indexId = new IndexIdentifier(dbSchema.getName(), partitionId, tableSchema.getName(),
                                                        key.getPartitionKey(), granularity);
          writer = getIndexWriter(indexId, null, null);
          prevPartitionKey = curPartitionKey;
        }
        PartitionUnawareResourceKey key = resource.getKey();
        // Each document is built with the schema version it was written under, not the latest
        // version.
        DocumentSchema docSchema = _schemaRetriever.getDocumentSchemaByVersion(
                tableSchema.getDocumentSchemaKey().getPartitionKey(), tableSchema.getDocumentSchemaName(),
                resource.getSchemaVersion());
        Document doc = LuceneUtils.createDocument(key, tableSchema, docSchema, resource.getValue());
        try
        {
          writer.addDocument(doc);
        }
        catch (IOException e)
        {
          throw new EspressoException("Exception occurred while indexing", e);
        }
      }
      // The SCN advances only after every resource has been indexed, so an exception skips it. An
      // empty iterator still advances the SCN.
      updateSCNAfterWrite(tableSchema.getDBName(), partitionId, seq);
    }
    finally
    {
      // Releases whichever writer is still open, including on exceptions, so no stripe is left
      // locked.
      if (writer != null)
      {
        releaseIndexWriter(writer);
      }
    }
    LOG.info("Mysql bulk index for tablet " + tableSchema.getDBName() + "_" + partitionId + "/" +
            tableSchema.getName() + " created");
  }

   @Override
  public void shutdown()
  {
    // The flag is set first so the syncer stops issuing passes while the map is flushed and
    // cleared.
    _isShutdown = true;
    try
    {
      // Persistence failure is only logged; shutdown continues and the in-memory SCNs are
      // discarded.
      persistAllPartitionSCNs();
    }
    catch (IOException e)
    {
      LOG.warn("Failed to persist all SCNs before shutdown, " + "some partitionSCN may not be up-" +
               "to date", e);
    }
    // The map is cleared under its monitor so the clear cannot interleave with a persistence
    // snapshot.
    synchronized (_scnMap)
    {
      _scnMap.clear();
    }
    super.shutdown();
    // The pool is shut down last, because the final SCN write goes through _mysqlIndexAdmin, which
    // was built on this pool.
    _connPool.shutDown();
    LOG.info("SearchIndexMysqllImpl is shutdown");
  }

  @Override
  public EspressoSCN getHighWatermark(Partition partition) throws EspressoException
  {
    if (_transactionalIndex)
    {
      throw new EspressoException("Transactional Index does not keep indexSCN for Partition:" + partition);
    }
    // The in-memory value is preferred because it includes writes not yet persisted. An untracked
    // partition falls back to MySQL, and the result is null on IOException or when nothing is
    // stored.
    EspressoSCN partitionSCN = _scnMap.get(partition);
    if (partitionSCN == null)
    {
      try
      {
        partitionSCN = readPersistedSCN(partition);
      }
      catch (IOException e)
      {
        LOG.error("Error in reading SCN for partition:" + partition + ", null scn returned", e);
      }
    }
    return partitionSCN;
  }

  private EspressoSCN readPersistedSCN(Partition partition) throws IOException, EspressoException
  {
    if (_transactionalIndex)
    {
      throw new EspressoException("Transactional Index does not keep indexSCN:" + partition);
    }
    return _mysqlIndexAdmin.getSCN(partition.getDbName(), partition.getPartitionId());
  }

  @Override
  public IndexGranularity.Type getIndexGranularityType()
  {
    return INDEX_GRANULARITY_TYPE;
  }

  @Override
  protected boolean isTransactionalIndex()
  {
    return _transactionalIndex;
  }

  @Override
  public int getNumDocs(Partition partition, String tableName)
          throws EspressoException
  {
    MySqlKVStore kvStore = new MySqlKVStore(partition.getDbName(), partition.getPartitionId(),
                                            tableName, _connPool, _mysqlIndexAdmin);
    // Lists the partition keys that have stored index data for this table. An empty list yields 0.
    List<String> partitionKeys = kvStore.getAllPartitionKeys();

    // This index is always kept at partition key granularity
    int totalNumDocs = 0;
    for (String partitionKey : partitionKeys)
    {
      IndexIdentifier indexInfo = new IndexIdentifier(partition.getDbName(),
                                                      partition.getPartitionId(),
                                                      tableName, partitionKey,
                                                      new IndexGranularity(INDEX_GRANULARITY_TYPE));
      // Opens a writer for each key, which takes that key's stripe, so counting waits for writes
      // in progress on the key.
      Writer writer = getIndexWriter(indexInfo, null, null);
      try
      {
        totalNumDocs += writer.numDocs();
      }
      catch (IOException e)
      {
        throw new EspressoException("Error in getting number of docs for:" + partition + "/" +
                tableName + "/pk=" + partitionKey, e);
      }
      finally
      {
        releaseIndexWriter(writer);
      }
    }
    return totalNumDocs;
  }

  @Override
  public void backupPartition(Partition partition, NamedPipe pipe, String backupParentDirectory)
          throws BackupException
  {
    _mysqlBackupRestorable.backupPartition(partition, pipe, backupParentDirectory);
  }

  @Override
  public void cancelBackup(Partition partition)
  {
    _mysqlBackupRestorable.cancelBackup(partition);
  }

  @Override
  public void restorePartition(Partition partition, String restoreParentDirectory)
          throws RestoreException
  {
    _mysqlBackupRestorable.restorePartition(partition, restoreParentDirectory);
  }

  @Override
  public void cancelRestore(Partition partition)
  {
    _mysqlBackupRestorable.cancelRestore(partition);
  }

  @Override
  public BackupRestorableType getStoreType()
  {
    // The assert runs only with assertions enabled; the constructor creates the delegate with this
    // same type.
    assert (_mysqlBackupRestorable.getStoreType() == BackupRestorableType.SecondaryMySQL);
    return BackupRestorableType.SecondaryMySQL;
  }

  @Override
  public EspressoSCN getPersistedSCN(Partition partition) throws EspressoException
  {
    // Read from the backup/restore component, not from _scnMap or _mysqlIndexAdmin as
    // getHighWatermark does.
    return _mysqlBackupRestorable.getPersistedSCN(partition);
  }

  @Override
  public double getBackupProgress(Partition partition)
  {
    return  _mysqlBackupRestorable.getBackupProgress( partition);
  }

  @Override
  public double getRestoreProgress(Partition partition)
  {
    return _mysqlBackupRestorable.getRestoreProgress(partition);
  }

  @Override
  public void setInflightBackupRestoreMap(ConcurrentHashMap<Partition, LongRunningJobProgress> hashMap)
  {
    _mysqlBackupRestorable.setInflightBackupRestoreMap(hashMap);
  }

  public MySqlBackupRestorable getBackupRestoreImpl()
  {
    return _mysqlBackupRestorable;
  }

  public ConnectionPool getConnectionPool()
  {
    return _connPool;
  }

  @Override
  public void flush(Partition partition) throws EspressoException
  {
    // only mysql indexes structures need to be flushed by syncing the scn's.
    try
    {
      // The partition argument is not used: every tracked partition is persisted, and for
      // transactional indexes nothing is done.
      persistAllPartitionSCNs();
    }
    catch (IOException e)
    {
      throw new EspressoException("Error persisting SCNs", e);
    }
  }

  @Override
  public void updateSCNAfterWrite(String dbName, int partitionId, long seq) throws EspressoException
  {
    // The stored watermark is the SCN that EspressoSCN.nextSCN gives after seq, not seq itself.
    seq = new EspressoSCN(seq).nextSCN().getSCN();

    setSCN(dbName, partitionId, seq);
  }

  @Override
  public void setSCN(String dbName, int partitionId, long seq) throws EspressoException
  {
    // The new value replaces the current one without any comparison, so a lower seq moves the
    // watermark back.
    EspressoSCN scn = new EspressoSCN(seq);

    Partition partition = new Partition(dbName, partitionId);
    EspressoSCN currentSCN = _scnMap.get(partition);
    // Partitions that are not open are ignored without error.
    if (currentSCN != null)
    {
      // Only update partitions that are already tracked (opened) in the map.
      _scnMap.put(partition, scn);
    }
  }

  @Override
  public void bulkImport(String filePath, Partition partition, String tableName, IndexGranularity.Type indexType)
          throws EspressoException
  {
    // Only partition-key granularity files may be imported.
    if (!INDEX_GRANULARITY_TYPE.equals(indexType))
    {
      throw new EspressoException("Cannot bulk import " + filePath + " of type " + indexType +
              " into index of type " + INDEX_GRANULARITY_TYPE);
    }
    String sql = null;
    // The load statement is built from the file path and table name, and then run against this
    // partition's own index database.
    sql = MySqlIndexAdmin.generateBulkLoadIndexStmt(filePath, tableName);
    LOG.info("Generate bulk load sql: " + sql);

    String dbName = _mysqlIndexAdmin.getIndexMysqlDBName(partition.getDbName(), partition.getPartitionId());
    _mysqlIndexAdmin.executeBulkSql(sql, dbName);
  }

  /**
   * Thin adapter over a Lucene IndexWriter. It holds no lock itself; the stripe belongs to the
   * thread that called getIndexWriter.
   */
  private static class SimpleIndexWriter implements Writer
  {
    private IndexWriter _luceneIndexWriter;
    private IndexIdentifier _indexInfo;

    public SimpleIndexWriter(IndexWriter luceneWriter, IndexIdentifier indexInfo)
    {
      _luceneIndexWriter = luceneWriter;
      _indexInfo = indexInfo;
    }

    @Override
    public IndexIdentifier getIndexInfo()
    {
      return _indexInfo;
    }

    @Override
    public void addDocument(Document doc) throws IOException
    {
      _luceneIndexWriter.addDocument(doc);
    }

    @Override
    public void updateDocument(Term term, Document doc) throws IOException
    {
      _luceneIndexWriter.updateDocument(term, doc);
    }

    @Override
    public void deleteDocument(Term term) throws IOException
    {
      _luceneIndexWriter.deleteDocuments(term);
    }

    @Override
    public void close() throws IOException
    {
      _luceneIndexWriter.close();
    }

    @Override
    public void commit(EspressoSCN scn) throws IOException
    {
      // The SCN argument is not used; watermarks are tracked through updateSCNAfterWrite and
      // _scnMap.
      _luceneIndexWriter.commit();
    }

    @Override
    public int numDocs() throws IOException
    {
      return _luceneIndexWriter.numDocs();
    }
  }

  /**
   * Thin adapter over a Lucene IndexSearcher. The scn constructor argument is not stored.
   */
  private static class SimpleIndexSearcher implements Searcher
  {
    private IndexSearcher _luceneIndexSearcher;
    private IndexIdentifier _indexInfo;

    public SimpleIndexSearcher(IndexSearcher luceneSearcher, IndexIdentifier indexInfo, EspressoSCN scn)
    {
      _luceneIndexSearcher = luceneSearcher;
      _indexInfo = indexInfo;
    }

    @Override
    public IndexIdentifier getIndexInfo()
    {
      return _indexInfo;
    }

    @Override
    public Document doc(int docid) throws IOException
    {
      return _luceneIndexSearcher.doc(docid);
    }

    @Override
    public TopDocs search(Query q, int n) throws IOException
    {

      return _luceneIndexSearcher.search(q, n);
    }

    @Override
    public TopDocs search(Query q, int n, Sort sort) throws IOException
    {
      // The null argument means no filter is applied before sorting.
      return _luceneIndexSearcher.search(q, null, n, sort);
    }

    @Override
    public void search(Query q, Collector results) throws IOException
    {
      _luceneIndexSearcher.search(q, results);
    }

    @Override
    public int numSegments()
    {
      // Reports the number of segment sub-readers of the underlying reader.
      return _luceneIndexSearcher.getIndexReader().getSequentialSubReaders().length;
    }

    @Override
    public void close() throws IOException
    {
      _luceneIndexSearcher.close();
    }
  }
  
  private void persistAllPartitionSCNs() throws IOException
  {
    // Transactional indexes keep no SCNs, so there is nothing to write.
    if (_transactionalIndex)
    {
      // Don't do anything for transactional indexes
      return;
    }
    List<Pair<Partition, EspressoSCN>> partitionSCNList =
      new ArrayList<Pair<Partition, EspressoSCN>>();
    // The snapshot and the write happen under the monitor, so open, close and the shutdown clear
    // cannot change the key set midway. setSCN takes no lock, so a value can be replaced right
    // after it is read.
    synchronized (_scnMap)
    {
      // If we don't synchronize here, this operation isn't atomic.
      for (Partition p : _scnMap.keySet())
      {
        partitionSCNList.add(new Pair(p, _scnMap.get(p)));
      }
      // All pairs are written in one call while the monitor is held, so openDatabasePartition and
      // closeDatabasePartition wait until the MySQL write finishes.
      _mysqlIndexAdmin.writeMultipleSCNs(partitionSCNList);
    }
  }

  /**
   * Background loop started by the constructor only for non-transactional indexes.
   */
  private class PartitionSCNSyncer implements Runnable
  {
    @Override
    public void run()
    {
      while (!_isShutdown)
      {
        try
        {
          // Sleeps first, so the first pass runs one interval after construction.
          Thread.sleep(_syncInterval);
        }
        catch (InterruptedException e)
        {
          // An interrupt does not stop the loop; only _isShutdown does.
          LOG.warn("Syncer thread was interrupted", e);
        }
        try
        {
          // Skips the pass if shutdown began during the sleep.
          if (!_isShutdown)
          {
            persistAllPartitionSCNs();
          }
        }
        catch (IOException e)
        {
          LOG.error("Error persisting SCNs", e);
        }
      }
    }
  }

  /**
   * Immutable settings produced by Config.build and read by the constructor.
   */
  public static class StaticConfig
  {
    private final MySqlDbcpConnectionPool.StaticConfig _connectionPool;
    private final MySqlBackupRestorable.StaticConfig _backupRestore;
    private final int _syncInterval;

    public StaticConfig(MySqlDbcpConnectionPool.StaticConfig connectionPool,
                        MySqlBackupRestorable.StaticConfig backupRestore,
                        int syncInterval)
    {
      _connectionPool = connectionPool;
      _backupRestore = backupRestore;
      _syncInterval = syncInterval;
    }

    public MySqlDbcpConnectionPool.StaticConfig getConnectionPool()
    {
      return _connectionPool;
    }

    public MySqlBackupRestorable.StaticConfig getBackupRestore()
    {
      return _backupRestore;
    }

    public int getSyncInterval()
    {
      return _syncInterval;
    }
  }

  public static class Config implements ConfigBuilder<StaticConfig>
  {
    private MySqlDbcpConnectionPool.Config _connectionPool = new MySqlDbcpConnectionPool.Config();
    private MySqlBackupRestorable.Config _backupRestore = new MySqlBackupRestorable.Config();
    /**
     * Defaults to 1000 ms, one persistence pass per second.
     */
    private int _syncInterval = 1000;

    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      // The nested builders run their own build, which can throw InvalidConfigException.
      return new StaticConfig(_connectionPool.build(), _backupRestore.build(), _syncInterval);
    }

    public MySqlDbcpConnectionPool.Config getConnectionPool()
    {
      return _connectionPool;
    }

    public void setConnectionPool(MySqlDbcpConnectionPool.Config connectionPool)
    {
      _connectionPool = connectionPool;
    }

    public MySqlBackupRestorable.Config getBackupRestore()
    {
      return _backupRestore;
    }

    public void setBackupRestore(MySqlBackupRestorable.Config backupRestore)
    {
      _backupRestore = backupRestore;
    }

    public int getSyncInterval()
    {
      return _syncInterval;
    }
    
    public void setSyncInterval(int syncInterval)
    {
      _syncInterval = syncInterval;
    }
  }

  @Override
  public boolean tableIndexExists(String dbName, int partition, String tableName)
          throws EspressoException
  {
    // Checks MySQL directly, without consulting the schema or _scnMap.
    return _mysqlIndexAdmin.indexTableExists(dbName, partition, tableName);
  }
}
