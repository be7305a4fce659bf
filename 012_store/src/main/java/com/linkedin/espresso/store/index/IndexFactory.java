package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.store.RequestContext;

import java.util.List;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.SnapshotDeletionPolicy;

/**
 * FSIndexCache opens one writer per indexed table through this, passing a new
 * SnapshotDeletionPolicy each time and a null context. Table lists are looked up by database name
 * and granularity.
 */
public interface IndexFactory
{
  /**
   * Open the Lucene IndexWriter for the given index.
   * @param indexInfo
   * @param snapshotter
   * @param context. Can be null.
   * @return IndexWriter from Lucene.
   * @throws EspressoException
   */
  public IndexWriter openLuceneIndexWriter(IndexIdentifier indexInfo,
                                                 SnapshotDeletionPolicy snapshotter,
                                                 RequestContext context)
          throws EspressoException;

  /**
   * Returns the indexed tables of the given database.
   * @param databaseName
   * @param granularity
   * @throws EspressoException
   */
  public List<String> getIndexedTables(String databaseName, IndexGranularity granularity)
      throws EspressoException;
}
