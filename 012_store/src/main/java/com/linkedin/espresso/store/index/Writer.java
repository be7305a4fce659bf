package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.EspressoSCN;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;

/**
 * The interface which provides access to the global Lucene index for write operations
 */
public interface Writer {
  
  /**
   * Returns the IndexIdentifier associated with this writer
   * @return
   */
  public IndexIdentifier getIndexInfo();
    
  /**
   * Adds a document to the index
   * @param doc The lucene document to add
   * @throws IOException
   */
  public void addDocument(final Document doc) throws IOException;
  
  /**
   * Replaces the documents matching the term with the given document
   * @param term Lucene Term
   * @param doc Lucene document
   * @throws IOException
   */
  public void updateDocument(final Term term, final Document doc) throws IOException;
  
  /**
   * Deletes the documents matching the term
   * @param term Lucene Term
   * @throws IOException
   */
  public void deleteDocument(final Term term) throws IOException;
  
  /**
   * Returns the number of documents
   * @throws IOException
   */
  public int numDocs() throws IOException;

  /**
   * Commits all writes to the global index until the passed SCN
   * @param scn
   * @throws IOException
   */
  public void commit(EspressoSCN scn) throws IOException;

  /**
   * Closes any underlying files held by the writer
   * @throws IOException
   */
  void close() throws IOException;

}
