package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.store.index.PartitionIndexContainer.CachedSearcher;
import com.linkedin.espresso.store.index.PartitionIndexContainer.CachedWriter;
import com.linkedin.espresso.store.index.PartitionIndexContainer.IndexContainer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.lucene.index.IndexDeletionPolicy;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.SnapshotDeletionPolicy;

/**
 * Maintains state for all partition index dirs on the file system. The cache keeps in memory state
 * for each partition so that requests can be processed efficiently, and periodically syncs the
 * current SCN of each cached partition into its indexes.
 */
public class FSIndexCache
{
  private static final Logger LOG = Logger.getLogger(FSIndexCache.class.getName());
  //The size of lock map used to reduce lock contention.
  //TODO maybe set it be dynamic or configurable?
  private final static int DEFAULT_LOCK_TABLE_SIZE = 1000;

  //The partition map, with partition as the key.
  private final Map<Partition, PartitionIndexContainer> _partitionMap;
  //A partition sync queue for periodically sync.
  private final List<Partition> _syncQueue;
  //The table consists of reentrant locks for partition indexes. For every access/update to the partition indexes,
  //we need to use the corresponding lock.
  private final ReentrantLock[] _partitionLockTable;
  private final IndexFactory _indexFactory;
  private final String _indexRootPath;
  private final Thread _syncThread;
  private final int _syncInterval;

  private final AtomicBoolean _isOpen;

  private static final IndexGranularity INDEX_GRANULARITY = new IndexGranularity(IndexGranularity.Type.Partition);

  public FSIndexCache(String indexRootPath, IndexFactory indexFactory, int syncInterval)
  {
    _partitionMap = new ConcurrentHashMap<Partition, PartitionIndexContainer>();
    _syncQueue = Collections.synchronizedList(new LinkedList<Partition>());
    _partitionLockTable = new ReentrantLock[DEFAULT_LOCK_TABLE_SIZE];
    _isOpen = new AtomicBoolean(true);
    _indexRootPath = indexRootPath;
    _indexFactory = indexFactory;
    for (int i = 0; i < _partitionLockTable.length; i++)
    {
      _partitionLockTable[i] = new ReentrantLock();
    }
    _syncThread = new Thread(new PartitionSyncer(), "Sync thread for indexRoot=" + indexRootPath);
    _syncInterval = syncInterval;
  }

  public void init()
  {
    _syncThread.start();
  }

  /**
   * Returns the index highWatermark SCN for the given partition. Can return null if there is no
   * index for the given partition on node.
   * @param partition A non-null partition
   * @return HighWatermark SCN
   */
  public EspressoSCN getHighWatermark(Partition partition)
  {
    if (partition == null)
    {
      throw new IllegalArgumentException("Partition should not be null");
    }
    checkOpen("Index cache is closed");
    PartitionIndexContainer partitionContainer = _partitionMap.get(partition);
    if (partitionContainer != null)
    {
      return partitionContainer.getCurrentSCN();
    }
    else
    {
      //Partition not cached, return highWatermarkSCN on disk directly
      return getPersistedSCN(partition);
    }
  }

  /**
   * Returns the index highWatermark SCN for the given partition on disk. Can return null if there
   * is no index for the given partition on node.
   * @param partition A non-null partition
   * @return HighWatermark SCN
   */
  public EspressoSCN getPersistedSCN(Partition partition)
  {
    if (partition == null)
    {
      throw new IllegalArgumentException("Partition should not be null");
    }
    checkOpen("Index cache is closed");
    PartitionIndexContainer partitionContainer = _partitionMap.get(partition);
    if (partitionContainer != null)
    {
      return partitionContainer.getPersistedSCN();
    }
    else
    {
      //Partition not cached, read persistedSCN
      try
      {
        return readPartitionSCN(partition);
      }
      catch (EspressoException e)
      {
        LOG.error("Error in reading persistedSCN for partition:" + partition + ", null scn returned", e);
        return null;
      }
    }
  }

  /**
   * Returns a CachedSearcher object for the given index. This will be blocked until
   * the required scn is applied to the index.
   * @param indexInfo index identifier.
   * @param scn interested scn of the index
   * @param timeout timeout to wait for scn to be applied to index
   * @return CachedSearcher object of the index.
   * @throws EspressoException
   * @throws TimeoutException
   */
  public CachedSearcher getSearcher(IndexIdentifier indexInfo, EspressoSCN scn, long timeout)
      throws EspressoException, TimeoutException
  {
    if (indexInfo == null || scn == null || timeout < 0)
    {
      throw new IllegalArgumentException("One or more illegal arguments: index id="
              + indexInfo + ", scn=" + scn + ", timeout=" + timeout);
    }

    checkOpen("FS IndexCache is closed");
    if (!isIndexCached(indexInfo))
    {
      throw new EspressoException("Index for " + indexInfo + " is not cached.");
    }
    Partition partition = indexInfo.getPartition();
    PartitionIndexContainer partitionIndexContainer = _partitionMap.get(partition);
    if (!partitionIndexContainer.isOpen())
    {
      throw new IllegalStateException("FSIndexCache partition container:" + partition +
              " is closed");
    }
    EspressoSCN currentSCN = partitionIndexContainer.getCurrentSCN();
    long startT = System.nanoTime();
    //wait for the current index scn to match the required scn or throw TimeoutException.
    long waitInterval = Math.min(100, timeout / 2);
    while (currentSCN.compareTo(scn) < 0)
    {
      long waitTime = (System.nanoTime() - startT) / 1000000;
      if (waitTime >= timeout)
      {
        throw new TimeoutException("Timeout while getting a searcher for: " + indexInfo + ", current SCN="
                + currentSCN + ", required SCN=" + scn + ", timeout=" + timeout);
      }
      try
      {
        Thread.sleep(waitInterval);
      }
      catch (InterruptedException e)
      {
        LOG.warn("Thread was interrupted while waiting to get a searcher", e);
      }
      currentSCN = partitionIndexContainer.getCurrentSCN();
    }

    try
    {
      return partitionIndexContainer.getSearcher(indexInfo);
    }
    catch (IOException e)
    {
      throw new EspressoException("Error in getting search for " + indexInfo,
                                   e);
    }
  }

  /**
   * Return a cached writer for the given index.
   * @param indexInfo index identifier.
   * @return CachedWriter object
   */
  public CachedWriter getWriter(IndexIdentifier indexInfo) throws EspressoException
  {
    if (indexInfo == null)
    {
      throw new IllegalArgumentException("Index identfier should not be null");
    }
    checkOpen("FS IndexCache is closed");
    if (!isIndexCached(indexInfo))
    {
      throw new EspressoException("Index for " + indexInfo + " is not cached.");
    }
    Partition partition = indexInfo.getPartition();
    PartitionIndexContainer partitionIndexContainer = _partitionMap.get(partition);
    if (!partitionIndexContainer.isOpen())
    {
      throw new IllegalStateException("FSIndexCache partition container:" + partition +
              " is closed");
    }
    return partitionIndexContainer.getWriter(indexInfo);
  }

  /**
   * Release a cached writer for the given index.
   * @param writer target cached writer
   * @throws EspressoException
   */
  public void releaseWriter(CachedWriter writer) throws EspressoException
  {
    if (writer == null)
    {
      throw new IllegalArgumentException("Writer is null");
    }
    checkOpen("Index cache was closed when trying to release writer " + writer);

    IndexIdentifier indexInfo = writer.getIndexInfo();
    Partition partition = indexInfo.getPartition();

    PartitionIndexContainer partitionIndexContainer = _partitionMap.get(partition);
    if (partitionIndexContainer == null)
    {
      return;
    }
    partitionIndexContainer.releaseWriter(writer);
  }

  public void updateSCN(Partition partition, long seq) throws EspressoException
  {
    PartitionIndexContainer partitionIndexContainer = _partitionMap.get(partition);
    if (partitionIndexContainer == null)
    {
      throw new EspressoException(partition + " is not cached.");
    }
    EspressoSCN scn = new EspressoSCN(seq);
    partitionIndexContainer.setCurrentSCN(scn);
  }

  /**
   * Release a cached searcher for the given index.
   * @param searcher target cached searcher
   * @throws EspressoException
   */
  public void releaseSearcher(CachedSearcher searcher) throws EspressoException
  {
    if (searcher == null)
    {
      throw new IllegalArgumentException("Searcher is null");
    }
    try
    {
      searcher.decrementRef();
    }
    catch (IOException ioe)
    {
      throw new EspressoException("Error in decrement searcher ref count:" +
                                   searcher.getIndexInfo());
    }
    checkOpen("Index cache was closed when trying to release searcher " + searcher);

    IndexIdentifier indexInfo = searcher.getIndexInfo();
    Partition partition = indexInfo.getPartition();

    PartitionIndexContainer partitionIndexContainer = _partitionMap.get(partition);
    if (partitionIndexContainer != null)
    {
      partitionIndexContainer.releaseSearcher(searcher);
    }
  }

  /**
   * Returns the list of cached writers for the given partition.
   * @param partition A non-null partition
   * @return A list of CachedWriter
   * @throws EspressoException
   */
  public List<CachedWriter> getPartitionWriters(Partition partition)
          throws EspressoException
  {
    if (partition == null)
    {
      throw new IllegalArgumentException("Partition cannot be null");
    }
    checkOpen("Index cache is closed");
    return getPartitionWritersInternal(partition);
  }

  /**
   * Check whether the given partition is cached.
   * @param partition The target partition
   * @return Return true if the partition is cached
   */
  public boolean partitionCached(Partition partition)
  {
    return _partitionMap.get(partition) != null;
  }

  /**
   * Cache the given partition.
   * @param partition The target partition
   * @throws EspressoException
   */
  public void cachePartition(Partition partition) throws EspressoException
  {
    List<String> indexedTables = _indexFactory.getIndexedTables(partition.getDbName(), INDEX_GRANULARITY);
    cachePartition(partition, indexedTables);
  }

  /**
   * Cache the given partition.
   * @param partition The target partition
   * @param indexedTables The indexed tables for the partition
   * @throws EspressoException
   */
  public void cachePartition(Partition partition, List<String> indexedTables) throws EspressoException
  {
    ReentrantLock partitionLock = getLock(partition);
    partitionLock.lock();

    try
    {
      PartitionIndexContainer partitionIndexContainer = _partitionMap.get(partition);
      if (partitionIndexContainer == null)
      {
        //The partition is not cached. Init the partition indexes
        partitionIndexContainer = initPartitionIndex(partition, indexedTables);
        _partitionMap.put(partition, partitionIndexContainer);
        //After init the index for the partition, then add it to the sync queue.
        synchronized (_syncQueue)
        {
          _syncQueue.add(partition);
        }
      }
    }
    finally
    {
      partitionLock.unlock();
    }
    LOG.info("Partition:" + partition + " cached");
  }

  /**
   * Check whether the given index is cached.
   * @param indexInfo The index identifier.
   * @return Return true if the given index is cached.
   */
  public boolean isIndexCached(IndexIdentifier indexInfo)
  {
    if (indexInfo == null)
    {
      throw new IllegalArgumentException("Index identifier cannot be null");
    }
    checkOpen("Index cache is already closed");
    PartitionIndexContainer partitionContainer = _partitionMap.get(indexInfo.getPartition());
    if (partitionContainer == null)
    {
      //Partition not cached.
      return false;
    }
    return partitionContainer.hasIndex(indexInfo);
  }

  /**
   * Cache the given index. Note, if the index partition was not cached before, then the
   * partition and the index will be cached.
   * @param indexInfo The index identifier.
   * @throws EspressoException
   */
  public void cacheIndex(IndexIdentifier indexInfo) throws EspressoException
  {
    if (indexInfo == null)
    {
      throw new IllegalArgumentException("Index identifier cannot be null");
    }
    checkOpen("Index cache was already closed when trying to cache " + indexInfo);
    Partition partition = indexInfo.getPartition();
    PartitionIndexContainer partitionContainer = _partitionMap.get(partition);
    if (partitionContainer == null)
    {
      //The partition is not cached. Then cache the partition.
      cachePartition(partition);
    }
    ReentrantLock partitionLock = getLock(partition);
    partitionLock.lock();

    try
    {
      partitionContainer = _partitionMap.get(partition);
      //Only open the index when the index is not cached.
      if (!partitionContainer.hasIndex(indexInfo))
      {
        IndexDeletionPolicy policy = new KeepOnlyLastCommitDeletionPolicy();
        SnapshotDeletionPolicy snapShotter = new SnapshotDeletionPolicy(policy);
        IndexWriter luceneIndexWriter =
                _indexFactory.openLuceneIndexWriter(indexInfo, snapShotter, null);
        //Cache the new index
        CachedWriter writer = new CachedWriter(indexInfo, luceneIndexWriter, snapShotter);
        IndexContainer indexContainer = new IndexContainer(indexInfo, writer);
        EspressoSCN scn;
        try
        {
          scn = readSCNFromIndex(indexInfo);
        }
        catch (EspressoException e)
        {
          closeWriterQuietly(luceneIndexWriter);
          throw e;
        }
        if (scn == null)
        {
          //Entry does not exist in index, write SCN into index first.
          writeSCNIntoIndex(writer, partitionContainer.getPersistedSCN());
        }
        partitionContainer.addIndex(indexContainer);
      }
    }
    finally
    {
      partitionLock.unlock();
    }
    LOG.info("Index:" + indexInfo + " cached.");
  }

  /**
   * Close the given index
   * @param indexInfo The index identifier.
   */
  public void closeIndex(IndexIdentifier indexInfo)
  {
    if (indexInfo == null)
    {
      throw new IllegalArgumentException("Index identifier cannot be null.");
    }
    checkOpen("Index cache was already closed when trying to close " + indexInfo);
    Partition partition = indexInfo.getPartition();
    ReentrantLock partitionLock = getLock(partition);
    partitionLock.lock();

    try
    {
      PartitionIndexContainer partitionContainer = _partitionMap.get(partition);
      //Partition can be removed because of concurrent close
      if (partitionContainer != null)
      {
        partitionContainer.removeIndex(indexInfo);
      }
    }
    finally
    {
      partitionLock.unlock();
    }
    LOG.info("Index:" + indexInfo + " closed");
  }

  /**
   * Close the partition. All indexes within this partition will be closed,
   * and the partition is removed from cache.
   * @Note. If the partition is being closed, then another thread tries to cache the partition,
   * the partition will be cached after the close operation is done.
   * @param partition The target partition
   * @param maxWaitMS max wait time in milli seconds
   * @throws EspressoException
   */
  public void closePartition(Partition partition, long maxWaitMS)
          throws EspressoException
  {
    if (partition == null || maxWaitMS < 0)
    {
      throw new IllegalArgumentException("One or more illegal arguments: partition="
              + partition + ", maxWaitMS=" + maxWaitMS);
    }
    if (isOpen() && partitionCached(partition))
    {
      closePartitionInternal(partition, maxWaitMS);
    }
  }

  /**
   * Close the index node. All partitions within this node will be closed.
   * Close will wait at most maxWaitMS for closing all the index.
   * @param maxWaitMS The max wait time in milli second to close.
   * @throws EspressoException
   */
  public void close(long maxWaitMS) throws EspressoException
  {
    if (maxWaitMS < 0)
    {
      throw new IllegalArgumentException("Illegal value for maxWaitMS: " + maxWaitMS);
    }
    if (!isOpen())
    {
      return;
    }
    //Use sync block since there could be concurrent add partition.
    //Check synced(_partitionMap) ->partitionLock in #closePartition
    synchronized (_partitionMap)
    {
      _isOpen.set(false);
      for (Partition partition : _partitionMap.keySet())
      {
        long startTime = System.currentTimeMillis();
        closePartitionInternal(partition, maxWaitMS);
        long duration = System.currentTimeMillis() - startTime;
        //Calculate the left wait time
        maxWaitMS -= duration;
        if (maxWaitMS < 0)
        {
          //TODO Throw TimeoutException instead of continue?
          maxWaitMS = 0;
        }
      }
      _partitionMap.clear();
    }
    LOG.info("IndexCache with root:" + _indexRootPath + " closed.");
  }

  /**
   * Check whether the FSIndexCache is open.
   * @return Return true if the FSIndexCache is open.
   */
  public boolean isOpen()
  {
    return _isOpen.get();
  }

  /**
   * Sync the partition to the underlying FS if needed.
   * @param partition
   * @param force Indicates whether to ignore persisted SCN and do sync
   * @throws EspressoException
   */
  public void persistPartition(Partition partition, boolean force) throws EspressoException
  {
    LOG.debug("Sync partition:" + partition);
    PartitionIndexContainer partitionContainer = _partitionMap.get(partition);
    if (partitionContainer == null || !partitionContainer.isOpen())
    {
      String partitionStatus = partitionContainer == null ? "null" : "not open";
      LOG.debug("partition:" + partition + " is "+partitionStatus+", Sync skipped");
      return;
    }
    EspressoSCN persistedSCN = partitionContainer.getPersistedSCN();
    EspressoSCN currentSCN = partitionContainer.getCurrentSCN();
    if (!force && persistedSCN.compareTo(currentSCN) >= 0)
    {
      LOG.debug(partition + " On disk SCN:" + persistedSCN +
              " did not fall behind of current SCN:" + currentSCN +
              ", Sync skipped");
      return;
    }

    List<CachedWriter> writerList = getPartitionWritersInternal(partition);
    boolean committed = true;
    try
    {
      for (CachedWriter writer : writerList)
      {
        if (!writeSCNIntoIndex(writer, currentSCN))
        {
          committed = false;
        }
      }
    }
    finally
    {
      releasePartitionWriters(partition, writerList);
    }
    if (!committed)
    {
      LOG.error("partition=" + partition + " not synced to scn=" + currentSCN);
      return;
    }
    partitionContainer.setPersistedSCN(currentSCN);
    LOG.debug("partition=" + partition + " synced to scn=" + currentSCN);
  }

  /**
   * Release partition writers.
   * @param partition
   * @param writers
   */
  public void releasePartitionWriters(Partition partition, List<CachedWriter> writers)
  {
    if (partition == null || writers == null)
    {
      throw new IllegalArgumentException("One or more illegal arguments: partition="
              + partition + ", writers=" + writers);
    }
    PartitionIndexContainer partitionIndexContainer = _partitionMap.get(partition);
    if (partitionIndexContainer != null)
    {
      partitionIndexContainer.releaseWriters(writers);
    }
    else
    {
      LOG.warn("Partition index container for " + partition
              + " is null, release writer skipped");
    }
  }

  private void checkOpen(String message)
  {
    assert (message != null);
    if (!isOpen())
    {
      throw new IllegalStateException(message);
    }
  }

  private void closePartitionInternal(Partition partition, long maxWaitMS)
          throws EspressoException
  {
    assert (partition != null);
    assert (maxWaitMS >= 0);
    //Sync on disk SCN
    persistPartition(partition, true);
    PartitionIndexContainer partitionIndexContainer = null;
    ReentrantLock partitionLock = getLock(partition);
    partitionLock.lock();
    try
    {
      partitionIndexContainer = _partitionMap.get(partition);
      if (partitionIndexContainer != null)
      {
        //Remove partition from _syncQueue and _partitionMap so that syncer won't try
        //to sync its PartitionIndexContainer.
        synchronized (_syncQueue)
        {
          _syncQueue.remove(partition);
        }
        partitionIndexContainer.markAsClose();
        //This remove should never return null
        _partitionMap.remove(partition);
      }
    }
    finally
    {
      partitionLock.unlock();
    }
    if (partitionIndexContainer == null)
    {
      //Partition is closed or not cached.
      return;
    }
    partitionIndexContainer.close(maxWaitMS);
    LOG.info("Partition:" + partition + " closed.");
  }

  private List<CachedWriter> getPartitionWritersInternal(Partition partition) throws EspressoException
  {
    List<CachedWriter> writerList = new ArrayList<CachedWriter>();
    if (!partitionCached(partition))
    {
      throw new EspressoException("Indexes for " + partition + " are not cached.");
    }
    ReentrantLock partitionLock = getLock(partition);
    partitionLock.lock();
    try
    {
      PartitionIndexContainer partitionIndexContainer = _partitionMap.get(partition);
      if (partitionIndexContainer != null)
      {
        writerList = partitionIndexContainer.getAllWriters();
      }
      else
      {
        LOG.warn("Partition index container for " + partition + " is null, empty writer list returned");
      }
    }
    finally
    {
      partitionLock.unlock();
    }
    return writerList;
  }

  private PartitionIndexContainer initPartitionIndex(Partition partition,
                                                     List<String> indexedTables) throws EspressoException
  {
    assert (partition != null);
    assert (indexedTables != null);
    assert (getLock(partition).isHeldByCurrentThread());
    PartitionIndexContainer partitionIndexContainer = _partitionMap.get(partition);
    if (partitionIndexContainer != null)
    {
      //Partition has already been initialized
      return partitionIndexContainer;
    }

    partitionIndexContainer = new PartitionIndexContainer(partition);
    EspressoSCN partitionSCN = readPartitionSCN(partition);
    if (partitionSCN == null)
    {
      //Partition does not exist on disk, so use EspressoSCN.START_SCN
      partitionSCN = EspressoSCN.START_SCN;
    }
    //Open the indexes and write partition scn into those that have none
    List<IndexWriter> openedWriters = new ArrayList<IndexWriter>();
    try
    {
      for (String tableName : indexedTables)
      {
        IndexIdentifier indexInfo = new IndexIdentifier(partition.getDbName(), partition.getPartitionId(),
                tableName, null, INDEX_GRANULARITY);

        IndexDeletionPolicy policy = new KeepOnlyLastCommitDeletionPolicy();
        SnapshotDeletionPolicy snapShotter = new SnapshotDeletionPolicy(policy);
        IndexWriter luceneIndexWriter = _indexFactory.openLuceneIndexWriter(indexInfo, snapShotter, null);
        openedWriters.add(luceneIndexWriter);
        CachedWriter writer = new CachedWriter(indexInfo, luceneIndexWriter, snapShotter);
        IndexContainer indexContainer = new IndexContainer(indexInfo, writer);
        partitionIndexContainer.addIndex(indexContainer);
        //Write scn into index
        EspressoSCN scn = readSCNFromIndex(indexInfo);
        if (scn == null)
        {
          //Entry does not exist in index, write SCN into index first.
          writeSCNIntoIndex(writer, partitionSCN);
        }
      }
    }
    catch (EspressoException e)
    {
      for (IndexWriter openedWriter : openedWriters)
      {
        closeWriterQuietly(openedWriter);
      }
      throw e;
    }
    //Set current SCN for partition
    partitionIndexContainer.setCurrentSCN(partitionSCN);
    partitionIndexContainer.setPersistedSCN(partitionSCN);
    LOG.info("Partition=" + partition + " initialized with scn=" + partitionSCN);
    return partitionIndexContainer;
  }

  /**
   * Use the hashCode of partition to dispatch the lock. This can help to reduce lock competition.
   */
  private ReentrantLock getLock(Partition partition)
  {
    assert (partition != null);
    // turn the lower 31 bits into an int
    int lockIndex = (partition.hashCode() & 0x7fffffff) % _partitionLockTable.length;
    return _partitionLockTable[lockIndex];
  }

  //Read partition scn by get smallest scn among all indexes in the partition backend
  private EspressoSCN readPartitionSCN(Partition partition) throws EspressoException
  {
    //TODO Get and cache table names or tableNames
    List<String> tableNames = _indexFactory.getIndexedTables(partition.getDbName(), INDEX_GRANULARITY);
    EspressoSCN partitionSCN = null;
    //Read scn from local disk
    for (String tableName : tableNames)
    {
      IndexIdentifier indexInfo = new IndexIdentifier(partition.getDbName(), partition.getPartitionId(),
              tableName, null, INDEX_GRANULARITY);
      EspressoSCN indexSCN = readSCNFromIndex(indexInfo);
      if (indexSCN != null)
      {
        if (partitionSCN == null || partitionSCN.compareTo(indexSCN) > 0)
        {
          //Save the smallest SCN
          partitionSCN = indexSCN;
        }
      }
    }
    return partitionSCN;
  }

  private EspressoSCN readSCNFromIndex(IndexIdentifier indexInfo) throws EspressoException
  {
    File indexDir = new File(indexInfo.getIndexPath(_indexRootPath));
    if (!LuceneUtils.isLuceneIndexDir(indexDir))
    {
      //The index does not have any index directory
      LOG.info("null scn for empty index:" + indexInfo);
      return null;
    }
    return LuceneUtils.readSCNFromIndex(indexDir);
  }

  private void closeWriterQuietly(IndexWriter luceneIndexWriter)
  {
    try
    {
      luceneIndexWriter.close();
    }
    catch (IOException ioe)
    {
      LOG.warn("Error in closing index writer", ioe);
    }
  }

  private boolean writeSCNIntoIndex(CachedWriter writer, EspressoSCN scn)
  {
    try
    {
      writer.commit(scn);
      LOG.debug("Commit " + writer.getIndexInfo() + " with scn=" + scn);
      return true;
    }
    catch (IOException ioe)
    {
      LOG.error("Error in writing scn to " + writer.getIndexInfo(), ioe);
      return false;
    }
  }

  private void syncPartition()
  {
    Partition partitionToSync = null;
    try
    {
      synchronized (_syncQueue)
      {
        if (_syncQueue.isEmpty())
        {
          return;
        }
        //Fetch the first partition in the sync queue
        partitionToSync = _syncQueue.get(0);
        _syncQueue.remove(0);
        //Append to last of _syncQueue
        _syncQueue.add(partitionToSync);
      }
      persistPartition(partitionToSync, false);
    }
    catch (Throwable t)
    {
      LOG.error("Error in sync partition=" + partitionToSync);
    }
  }

  private class PartitionSyncer implements Runnable
  {
    @Override
    public void run()
    {
      while (isOpen())
      {
        //Sleep first, then sync only if the cache is still open
        try
        {
          Thread.sleep(_syncInterval);
        }
        catch (InterruptedException e)
        {
          LOG.warn("Syncer thread was interrupted", e);
        }
        if (isOpen())
        {
          syncPartition();
        }
      }
    }
  }
}
