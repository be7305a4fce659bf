/*
 * Keeps the Lucene index state of one partition: a synchronized map from IndexIdentifier to
 * IndexContainer, where each container owns one CachedWriter and builds a CachedSearcher when it
 * is needed. Callers borrow writers and searchers through the get methods and hand them back
 * through the release methods. A borrow raises both this object's counter and the container's
 * counter, and a release lowers them while the index is still in the map. Releasing a writer flags
 * its index as changed, so the next getSearcher reopens the reader and, if the reader differs,
 * retires the old searcher as stale. close marks the partition closed, waits in 100 ms steps for
 * outstanding borrows, then closes every container.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

public class PartitionIndexContainer {
  private static final Logger LOG = Logger.getLogger(PartitionIndexContainer.class.getName());

  private final Partition _partition;
  /**
   * Wrapped with synchronizedMap so that single get and put calls from the unsynchronized methods
   * are atomic; iteration must still lock the map itself, as close does.
   */
  private final Map<IndexIdentifier, IndexContainer> _indexMap;
  /**
   * Both start at EMPTY_SCN; the setters are synchronized, but the getters read without a lock.
   */
  private EspressoSCN _currentSCN, _persistedSCN;
  private AtomicBoolean _isOpen;
  /**
   * Outstanding writer and searcher borrows summed over all indexes; close polls it, and
   * removeIndex subtracts a leaving container's share.
   */
  private final AtomicInteger _refCount = new AtomicInteger(0);

  public PartitionIndexContainer(Partition partition)
  {
    _indexMap = Collections.synchronizedMap(new HashMap<IndexIdentifier, IndexContainer>());
    _partition = partition;
    _currentSCN = EspressoSCN.EMPTY_SCN;
    _persistedSCN = _currentSCN;
    _isOpen = new AtomicBoolean(true);
  }

  public synchronized boolean hasIndex( IndexIdentifier indexInfo)
  {
    return _indexMap.get(indexInfo) != null;
  }

  /**
   * Rejects a container from another partition with IllegalArgumentException; a duplicate
   * identifier keeps the container already stored and does not store the given one.
   */
  public synchronized void addIndex( IndexContainer index)
  {
    IndexIdentifier indexInfo = index.getIndexInfo();
    Partition indexPartition = indexInfo.getPartition();
    if( !indexPartition.equals(_partition) )
    {
      throw new IllegalArgumentException("index partition:" + indexPartition + " != container:" + _partition);
    }
    if( _indexMap.get(indexInfo) != null)
    {
      LOG.info( index.getIndexInfo() + " already exists in:" + _partition + ", add index skipped");
      return;
    }
    _indexMap.put(indexInfo, index);
    LOG.info( index.getIndexInfo() + " added to partition:" + _partition);
  }

  public synchronized void removeIndex( IndexIdentifier indexInfo)
  {
    Partition indexPartition = indexInfo.getPartition();
    if( !indexPartition.equals(_partition) )
    {
      throw new IllegalArgumentException("index partition:" + indexPartition + " != container:" + _partition);
    }
    IndexContainer indexContainer = _indexMap.get(indexInfo);
    if( indexContainer == null)
    {
      LOG.info( "Skip removing non-existing indexContainer:" + indexInfo + " from partition" + _partition);
      return;
    }
    // Removed from the map before closing, so concurrent getWriter or getSearcher calls no longer
    // find it and throw EspressoException instead.
    _indexMap.remove(indexInfo);
    try {
      // Drops that container's holders from the partition total, e.g. a total of 5 with 2 held in
      // this container leaves 3; close(0) then closes its writer and searcher at once.
      _refCount.addAndGet( -1 * indexContainer.getRefCount());
      indexContainer.close(0);
    }
    catch (IOException e)
    {
      LOG.error( "Error in close indexContainer:" + indexInfo);
    }
    LOG.info( indexInfo + " removed from partition:" + _partition);
  }

  /**
   * Every caller receives the container's single shared writer; each call must be matched by one
   * releaseWriter or close will wait on the count.
   */
  public CachedWriter getWriter( IndexIdentifier indexInfo) throws EspressoException
  {
    Partition indexPartition = indexInfo.getPartition();
    if( !indexPartition.equals(_partition) )
    {
      throw new IllegalArgumentException("index partition:" + indexPartition + " != container:" + _partition);
    }

    IndexContainer indexContainer = _indexMap.get(indexInfo);
    CachedWriter writer = null;
    if( indexContainer != null)
    {
      writer = indexContainer.getWriter();
      _refCount.incrementAndGet();
      return writer;
    }

    throw new EspressoException("Index for: " + indexInfo + " not found in partitionIndexContainer.");
  }

  /**
   * An index already removed from the map is skipped silently, since removeIndex already
   * subtracted its holders.
   */
  public void releaseWriter(CachedWriter writer)
  {
    IndexIdentifier indexInfo = writer.getIndexInfo();
    Partition indexPartition = indexInfo.getPartition();
    if( !indexPartition.equals(_partition) )
    {
      throw new IllegalArgumentException("index partition:" + indexPartition + " != container:" + _partition);
    }

    IndexContainer indexContainer = _indexMap.get(indexInfo);
    if( indexContainer != null)
    {
      indexContainer.releaseWriter(writer);
      // a removed index no longer counts its holders
      _refCount.decrementAndGet();
    }
  }

  /**
   * May rebuild the searcher, so an IOException from reopening the reader reaches the caller, and
   * no counter is raised in that case.
   */
  public CachedSearcher getSearcher( IndexIdentifier indexInfo)
      throws IOException, EspressoException
  {
    Partition indexPartition = indexInfo.getPartition();
    if( !indexPartition.equals(_partition) )
    {
      throw new IllegalArgumentException("index partition:" + indexPartition + " != container:" + _partition);
    }

    IndexContainer indexContainer = _indexMap.get(indexInfo);
    CachedSearcher searcher = null;
    if( indexContainer != null)
    {
      searcher = indexContainer.getSearcher();
      _refCount.incrementAndGet();
      return searcher;
    }

    throw new EspressoException("Index for: " + indexInfo + " not found in partitionIndexContainer.");
  }

  /**
   * Unlike releaseWriter, an IOException from the container is logged here rather than thrown.
   */
  public void releaseSearcher(CachedSearcher searcher)
  {
    IndexIdentifier indexInfo = searcher.getIndexInfo();
    Partition indexPartition = indexInfo.getPartition();
    if( !indexPartition.equals(_partition) )
    {
      throw new IllegalArgumentException("index partition:" + indexPartition + " != container:" + _partition);
    }

    try {
      IndexContainer indexContainer = _indexMap.get(indexInfo);
      if( indexContainer != null)
      {
        indexContainer.releaseSearcher(searcher);
        // a removed index no longer counts its holders
        _refCount.decrementAndGet();
      }
    }
    catch (IOException e)
    {
      LOG.error( "Error in release searcher:" + indexInfo, e);
    }
  }

  /**
   * Holds this object's lock across the loop, so addIndex and removeIndex cannot change the key
   * set meanwhile; each writer in the list counts as one borrow and is returned through
   * releaseWriters.
   */
  public synchronized List<CachedWriter> getAllWriters() throws EspressoException
  {
    List<CachedWriter> writerList = new ArrayList<CachedWriter>(_indexMap.size());
    for( IndexIdentifier indexInfo : _indexMap.keySet())
    {
      writerList.add(getWriter(indexInfo));
    }
    return Collections.unmodifiableList(writerList);
  }

  public void releaseWriters(List<CachedWriter> writerList)
  {
    for( CachedWriter writer: writerList)
    {
      releaseWriter(writer);
    }
  }

  /*
   * SCN related methods
   */

  public synchronized void setCurrentSCN( EspressoSCN scn)
  {
    // These values are only stored and returned here; nothing in this class compares them or
    // writes them out.
    _currentSCN = scn;
  }

  public EspressoSCN getCurrentSCN()
  {
    return _currentSCN;
  }

  public synchronized void setPersistedSCN( EspressoSCN scn)
  {
    _persistedSCN = scn;
  }

  public EspressoSCN getPersistedSCN()
  {
    return _persistedSCN;
  }

  /*
   * Reference counting methods
   */

  public int getRefCount()
  {
    return _refCount.get();
  }

  /*
   * Methods for closing indices associated with a partition
   */

  /**
   * Mark this partition as unavailable/closing for searching/indexing.
   * Doesn't deal with writing any files holding scn.
   */
  public synchronized void markAsClose()
  {
    // Only sets the flag read by isOpen; the get methods in this class do not consult it.
    _isOpen.set(false);
  }

  public boolean isOpen()
  {
    return _isOpen.get();
  }

  /**
   * With maxWaitMS 250 the loop sleeps while the count stays above zero: 250, 150, 50, then -50,
   * so up to 300 ms in total; an interrupt is logged and does not reduce the remaining wait.
   */
  public void close( long maxWaitMS)
  {
    long sleepInterval = 100L;

    markAsClose();
    while( getRefCount() > 0 && maxWaitMS > 0)
    {
      try {
        Thread.sleep(sleepInterval);
        maxWaitMS -= sleepInterval;
      }
      catch( InterruptedException ie)
      {
        LOG.warn( "Thread was interrupted", ie);
      }
    }


    // Iterating a synchronizedMap view requires holding the map's own lock; containers are closed
    // with zero wait, whatever their counts are by then.
    synchronized (_indexMap) {
      for (IndexContainer indexContainer : _indexMap.values()) {
        try {
          indexContainer.close(0);
        } catch (IOException e) {
          LOG.error("Error occured in close index container:" + indexContainer.getIndexInfo());
        }
        LOG.info(indexContainer.getIndexInfo() + " closed()");
      }

      // After clearing, later get calls find no index and throw EspressoException.
      _indexMap.clear();
    }
    LOG.info( _partition + "closed");
  }

  /**
   * Holds one writer for its whole life, plus a reader and searcher created on the first
   * getSearcher and replaced after writes.
   */
  public static class IndexContainer {
    private final IndexIdentifier _indexInfo;
    private final CachedWriter _writer;
    private CachedSearcher _searcher;
    private IndexReader _indexReader;
    private final AtomicInteger _refCount = new AtomicInteger(0);
    private final AtomicBoolean _isOpen;
    /**
     * Set by every writer release and cleared by getSearcher once a fresh searcher has been built.
     */
    private AtomicBoolean _indexChanged = new AtomicBoolean(false);

    public IndexContainer( IndexIdentifier indexKey, CachedWriter writer)
    {
      _indexInfo = indexKey;
      _writer = writer;
      if( ! _indexInfo.equals(writer.getIndexInfo()))
      {
        throw new IllegalArgumentException( "Writer indexInfo:" + writer.getIndexInfo() + " != container index:" + _indexInfo);
      }
      _searcher = null;
      _indexReader = null;
      _isOpen=new AtomicBoolean(true);
    }

    public IndexIdentifier getIndexInfo()
    {
      return _indexInfo;
    }

    /**
     * Unsynchronized; the atomic counter is enough because the writer reference never changes.
     */
    public CachedWriter getWriter()
    {
      _refCount.incrementAndGet();
      return _writer;
    }

    public synchronized void releaseWriter(CachedWriter writer)
    {
      // Compared by identity, so only the exact instance this container holds is accepted.
      if( writer != _writer)
      {
        throw new IllegalArgumentException( "writer=" + writer.getIndexInfo() + " does not belong to this container=" + _indexInfo);
      }
      _refCount.decrementAndGet();
      // Set on every release, even if the borrower wrote nothing; the reopen in createNewSearcher
      // then finds the same reader and keeps the searcher.
      _indexChanged.set(true);
    }

    public synchronized CachedSearcher getSearcher() throws IOException
    {
      if( _searcher == null || _indexChanged.get())
      {
        createNewSearcher();
        // Cleared only after createNewSearcher succeeds, so an IOException leaves the flag set and
        // the next call tries again.
        _indexChanged.set(false);
      }
      _refCount.incrementAndGet();
      // counted before the lock is left, so that no reopen closes it before its holder uses it
      _searcher.incrementRef();
      return _searcher;
    }

    public synchronized void releaseSearcher( CachedSearcher searcher) throws IOException
    {
      // Checked by identifier equality rather than identity, and only this container's counter is
      // lowered here.
      IndexIdentifier indexInfo = searcher.getIndexInfo();
      if( !_indexInfo.equals(indexInfo))
      {
        throw new IllegalArgumentException( "Seacher indexInfo:" + searcher.getIndexInfo() + " != container index:" + _indexInfo);
      }

      _refCount.decrementAndGet();
    }

    public int getRefCount()
    {
      return _refCount.get();
    }

    /**
     * The first reader comes from the writer's IndexWriter.getReader; later calls use reopen,
     * which returns the same instance when nothing changed, in which case the current searcher is
     * kept.
     */
    private synchronized void createNewSearcher() throws IOException
    {
      boolean createSearcher = false;

      if( _indexReader == null)
      {
        // First time listing
        _indexReader = _writer.getNewIndexReader();
        createSearcher = true;
      }
      else
      {
        IndexReader newReader = _indexReader.reopen();
        if( newReader != _indexReader )
        {
          _indexReader = newReader;
          createSearcher = true;
        }
      }

      // The old searcher is marked stale before being replaced: it closes now if nobody holds it,
      // or on its last decrementRef.
      if( _searcher != null && createSearcher)
      {
        _searcher.makeAsStale();
      }
      if( _searcher == null || createSearcher)
      {
        _searcher = new CachedSearcher( _indexInfo, _indexReader);
      }
    }

    /**
     * Polls like the partition close; with 0 the writer and any current searcher are closed
     * immediately, even while still borrowed.
     */
    public void close(long maxWaitMS) throws IOException
    {
      _isOpen.set(false);
      long sleepInterval = 100L;

      while( getRefCount() > 0 && maxWaitMS > 0)
      {
        try {
          Thread.sleep(sleepInterval);
          maxWaitMS -= sleepInterval;
        }
        catch( InterruptedException ie)
        {
          LOG.warn( "Thread was interrupted", ie);
        }
      }

      _writer.close();
      if( _searcher != null)
      {
        _searcher.close();
      }
    }

    public boolean isOpen()
    {
      return _isOpen.get();
    }
  }

  /**
   * Delegates each operation to one Lucene IndexWriter; the SnapshotDeletionPolicy is only stored
   * and handed out.
   */
  public static class CachedWriter implements Writer
  {
    private final IndexIdentifier _indexInfo;
    private final IndexWriter _indexWriter;
    private final SnapshotDeletionPolicy _snapShotter;
    /**
     * A single shared marker document with an unstored, untokenized field.
     */
    private static final Document SCN_DOC = new Document();
    private static final Term SCN_TERM = new Term("__scn__", "__scn__");
    static {
      SCN_DOC.add( new Field("__scn__", "__scn__", Field.Store.NO, Field.Index.NOT_ANALYZED_NO_NORMS));
    }

    public CachedWriter( IndexIdentifier indexInfo, IndexWriter indexWriter, SnapshotDeletionPolicy snapShotter)
    {
      _indexInfo = indexInfo;
      _indexWriter = indexWriter;
      _snapShotter = snapShotter;
    }

    @Override
    public IndexIdentifier getIndexInfo()
    {
      return _indexInfo;
    }

    public SnapshotDeletionPolicy getIndexSnapShotter() { return _snapShotter; }

    public IndexReader getNewIndexReader() throws IOException
    {
      return _indexWriter.getReader();
    }

    @Override
    public void addDocument(Document doc) throws IOException {
      _indexWriter.addDocument( doc);
    }

    @Override
    public void updateDocument(Term term, Document doc) throws IOException {
      _indexWriter.updateDocument( term, doc);
    }

    @Override
    public void deleteDocument(Term term) throws IOException {
      _indexWriter.deleteDocuments(term);
    }

    @Override
    public void close() throws IOException
    {
      _indexWriter.close();
    }

    @Override
    public void commit( EspressoSCN scn) throws IOException
    {
      // A null SCN commits without user data and without touching the marker document.
      if( scn == null)
      {
        _indexWriter.commit();
      }
      else
      {
        Map<String, String> commitSCN = new HashMap<String, String> (1);
        // Stored as decimal text in the commit user data, e.g. SCN 42 gives {"__scn__": "42"}.
        commitSCN.put("__scn__", Long.toString( scn.getSCN()));
        // updateDocument deletes every document matching SCN_TERM before adding the marker, so the
        // index keeps one marker however many SCN commits occur.
        _indexWriter.updateDocument(SCN_TERM, SCN_DOC);
        _indexWriter.commit( commitSCN);
      }
    }

    @Override
    public int numDocs() throws IOException {
      // Includes the marker document once any commit with an SCN has happened.
      return _indexWriter.numDocs();
    }
  }

  /**
   * Wraps an IndexSearcher over one reader; its holder count is a plain int guarded by this
   * object's lock.
   */
  public static class CachedSearcher implements Searcher
  {
    private final IndexIdentifier _indexInfo;
    private final IndexSearcher _indexSearcher;
    private final IndexReader _indexReader;
    private int _refCount;
    private AtomicBoolean _stale;

    public CachedSearcher( IndexIdentifier indexInfo, IndexReader indexReader)
    {
      _indexInfo = indexInfo;
      _indexSearcher = new IndexSearcher( indexReader);
      _indexReader = indexReader;
      _refCount = 0;
      _stale = new AtomicBoolean(false);
    }

    @Override
    public IndexIdentifier getIndexInfo() { return _indexInfo; }

    @Override
    public Document doc(int docid) throws IOException {
      return _indexSearcher.doc(docid);
    }

    @Override
    public TopDocs search(Query q, int n) throws IOException
    {
      return _indexSearcher.search( q, n);
    }

    @Override
    public TopDocs search(Query q, int n, Sort sort) throws IOException
    {
      // The null argument means no filter is applied.
      return _indexSearcher.search( q, null, n, sort);
    }

    @Override
    public void search(Query q, Collector results) throws IOException
    {
      _indexSearcher.search( q, results);
    }

    @Override
    public int numSegments() {
      // The count of sequential sub-readers, which is one per segment of the reader.
      return _indexReader.getSequentialSubReaders().length;
    }

    @Override
    public synchronized void close() throws IOException
    {
      // An IndexSearcher built from a reader does not close that reader, so the reader is closed
      // separately.
      _indexSearcher.close();
      if( _indexReader != null)
      {
        _indexReader.close();
      }
    }

    public synchronized int getRefCount()
    {
      return _refCount;
    }

    public synchronized void incrementRef()
    {
      ++_refCount;
    }

    /**
     * Example: a stale searcher with 2 holders stays open after the first call (count 1) and
     * closes on the second (count 0).
     */
    public synchronized void decrementRef() throws IOException
    {
      // Searcher is stale and no more thread referencing the searcher, clean up.
      --_refCount;
      if( _stale.get() && _refCount <= 0)
      {
        close();
      }
    }

    public synchronized void makeAsStale() throws IOException
    {
      _stale.set(true);
      // With no holders, nothing would ever call decrementRef again, so the searcher is closed
      // immediately.
      if( _refCount <= 0)
      {
        close();
      }
    }
  }

}
