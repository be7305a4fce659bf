package com.linkedin.espresso.store.index;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;

/**
 * The interface which provides access to the global Lucene index.
 */
public interface Searcher {

  /**
   * Return the identifier for the index on which this searcher is operating.
   * @return
   */
  public IndexIdentifier getIndexInfo(); 
  /**
   * Return the Lucene Document for the given document id.
   *
   * @param docId
   * @return a lucene document
   * @throws IOException
   */
  public Document doc(final int docId) throws IOException;
  

  /**
   * Search the Lucene index using the provided Lucene query object for a number of desired hits
   * @param query Lucene query to search with
   * @param n max number of hits
   * @return the matching documents up to max n
   * @throws IOException
   */
  public TopDocs search(final Query query, final int n) throws IOException;
  

  /**
   * Search the Lucene index using the provided Lucene query object for a number of desired hits ordered 
   * by the specified sort object
   * @param query Lucene query to search with
   * @param n max number of hits
   * @param sort the sort order
   * @return the matching documents up to max n in the sort order specified
   * @throws IOException
   */
  public TopDocs search(final Query query, final int n, final Sort sort) throws IOException;
  

  /**
   * Search the Lucene index using the provided Lucene query object and forwards hits to the specified Collector
   * @param query Lucene query to search with
   * @param collector to collect the matching results
   * @throws IOException
   */
  public void search(Query query, Collector collector) throws IOException;
  
  /**
   * Returns the number of segments contributing to this reader/searcher
   * @return number of segments which the index reflects
   */
  public int numSegments();
  
  /**
   * Closes any underlying readers and other resources held by this reader.
   * @throws IOException
   */
  void close() throws IOException;

}
