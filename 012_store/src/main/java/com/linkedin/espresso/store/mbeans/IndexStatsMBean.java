/*
 * Declares the index metrics visible through JMX and the string keys under which samples for them
 * are recorded; each getter reports the value stored under its matching key.
 */
package com.linkedin.espresso.store.mbeans;

public interface IndexStatsMBean {
  public static final String KEY_NUM_QUERIES = "NumQueries";
  public static final String KEY_NUM_WRITES = "NumWrites";
  public static final String KEY_NUM_ASYNC_INDEX_ERRORS = "NumAsyncIndexErrors";
  public static final String KEY_NUM_SYNC_INDEX_ERRORS = "NumSyncIndexErrors";
  public static final String KEY_NUM_DOCS = "NumIndexedDocs";

  public long getNumQueries();
  public long getNumWrites();
  public long getNumSyncIndexErrors();
  public long getNumAsyncIndexErrors();
  public long getNumIndexedDocs();
}
