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
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.store.CoProcessor;
import com.linkedin.espresso.store.RequestContext;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.backuprestore.BackupRestorable;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.apache.avro.generic.GenericRecord;

/**
 * Abstract interface for operating on an index used for searching, querying etc. This interface doesn't enforce
 * anything about index implementation (or even where the index is stored un-distributed, distributed etc).
 *
 */
public interface SearchIndex extends BackupRestorable, CoProcessor
{
  /**
   * The name of the internal document field that stores the SCN of the corresponding Lucene transaction.
   */
  public static final String INDEX_SCN_KEY = "__scn__";

  /**
   * Create and initialize a new table in the index. Re-creation of a table that already exists is not allowed
   *
   * @param schema the schema for the table being created
   * @param tabletExists indicates whether the tablets for this table already exists
   * @throws EspressoException if anything goes wrong or if a table with the same name already exists.
   */
  public void createTable(TableSchema schema, boolean tabletExists) throws EspressoException;
  
  /**
   * Create a tablet for a particular table in the database
   * @param schema the schema for the table being created
   * @param partitionId partition id
   * @param indexExist indicates if the current index already exists
   * @throws EspressoException if anything goes wrong or if index already exists
   */
  public void createTablet(TableSchema schema, int partitionId, boolean indexExist) throws EspressoException;
  
  /**
   * Dropping an entire dabatase
   * @param schema the schema representing this database
   * @throws EspressoException
   */
  public void dropDatabase(DBSchema schema) throws EspressoException;
  
  /**
   * Close the lucene index writer for the database partition identified by the given name and id.
   *
   * @param dbName
   * @param partId
   */
  public void closeDatabasePartition(String dbName, int partId) throws EspressoException;
  
  /**
   * Drop the database partition identified by the given name and id.
   *
   * @param dbName
   * @param partId
   */
  public void dropDatabasePartition(String dbName, int partId) throws EspressoException;


  /**
   * Open the lucene index writer for the database partition identified by the given name and id.
   *
   * @param dbName
   * @param partId
   */
  public void openDatabasePartition(String dbName, int partId) throws EspressoException;

  
  /**
   * Drop the table from the index
   *
   * @param schema the table schema for table being dropped
   * @throws EspressoException
   */
  public void dropTable(TableSchema schema) throws EspressoException;
  
  /**
   * Dropping a tablet from the index
   *
   * @param schema the table schema of a table being dropped
   * @param partitionId the partition id
   * @throws EspressoException
   */
  public void dropTablet(TableSchema schema, int partitionId) throws EspressoException;
  
  /**
   * Create an index with a given set of documents.
   * The creation can be in the old index or in a new cluster, internal implementation can decide.
   * This basically does the following for N items in the iterator:
   *  the number of items in the iterator can be more than buffer limit.
   * <pre>
   * IndexWriter writer = null;
   * try {
   *   writer = setupwriter(schema);    // setup if not already setup
   *   while(resources.hasNext())       // this assumes the resources are sorted across all relevant columns
   *   {
   *     maybeFlush(writer, N, scn);    // if number of items pumped to writer > N, do a commit on the writer (one transaction) and startNewTransaction
   *     writer.add(resources.next());
   *   }
   *   doneWithChunk = true    // done with chunk, let writer be, mark time stamp etc
   * }
   * finally {
   *   if (doneWithChunk) {
   *     callbackWithWriterTimeStamp(writer.TimeStamp);      // only upon success. This can be used by the caller to know when scn is done
   *   }
   * }
   * </pre>
   * <p>
   * This interface does not enforce anything around when the actual commits are done. The resources seen here up to this point
   * are not guaranteed to be seen by searches going forward. The searcher will have to request flush to see these results.
   *
   * @param schema the schema of the table
   * @param threadPoolId only tablets in this thread pool can be added to the index
   * @param scn the SCN up until which the index should reflect
   * @param resources the iterator of the resources. This has to have there is a user table event for every resource version in the table
   *                  but it might miss certain events for records that got deleted from espresso. If a batch of changes is heavily updated
   *                  ahead of time, the iterator will see the latest version of each record, the records will get added to index with
   *                  recovered SCN.
   * @throws EspressoException on errors
   */
  public void createTabletIndex(TableSchema schema, int threadPoolId, long scn, Iterator<Resource> resources)
      throws EspressoException;
  /**
   * Inserts the given resource into the index.
   *
   * @param key resource key for insertion
   * @param resource the resource to be inserted
   * @param threadPoolId the thread pool id
   * @param stats request processing stats for reporting timer metrics (this method may decide to break down the insert into multiple
   *              interval-based stats such as queries to other stores/systems and internal operations)
   * @param context the context for the request originating the persist, should be supplied if the insert is from a watermark rollback
   *                so the request can be reprocessed later.
   * @throws EspressoException on errors persisting the data
   */
  public void insert(PartitionAwareResourceKey key, GenericRecord resource, int threadPoolId, RequestProcessingStats stats,
                     RequestContext context)
      throws EspressoException;

  /**
   * Updates the given resource in the index.
   *
   * @param key resource key for insertion
   * @param resource the resource to be inserted
   * @param threadPoolId the thread pool id
   * @param ignoreMissing ignore missing records
   * @param stats request processing stats for reporting timer metrics (this method may decide to break down the update into multiple
   *              interval-based stats such as queries to other stores/systems and internal operations)
   * @param context the context for the request originating the persist, should be supplied if the udpate is from a watermark rollback
   *                so the request can be reprocessed later.
   * @throws EspressoException on errors persisting the data
   */
  public void update(PartitionAwareResourceKey key, GenericRecord resource, int threadPoolId,
                     boolean ignoreMissing, RequestProcessingStats stats, RequestContext context) throws EspressoException;

  /**
   * Removes the matching record from the index.
   *
   * @param key URI for deletion of a record
   * @param ignoreMissing ignore missing records
   * @param stats request processing stats for reporting timer metrics (this method may decide to break down the delete into multiple
   *              interval-based stats such as queries to other stores/systems and internal operations)
   * @param context the context for the request originating the persist, should be supplied if the delete is from a watermark rollback
   *                so the request can be reprocessed later.
   * @throws EspressoException on errors persisting the data
   */
  public void delete(PartitionAwareResourceKey key, final boolean ignoreMissing,
                     RequestProcessingStats stats, RequestContext context) throws EspressoException;

  /**
   * Searches the given resource key and returns matching documents
   *
   * @param key base resource key for search
   * @param querySpec the query specification
   * @param limit the number of results to return
   * @param timeout timeout, if any (in millisecs) for performing the query, taken as suggestion.
   * @param requestStats request processing stats for reporting timer metrics
   * @return Search results
   * @throws EspressoException on errors
   */
  public SearchResults<PartitionAwareResourceKey> search(PartitionAwareResourceKey key,
                                                         QuerySpec querySpec, long limit, long timeout,
                                                         RequestProcessingStats requestStats) throws InvalidEspressoRequestException,
                                                                                                     EspressoException,
                                                                                                     TimeoutException;
  
  /**
   * Searches across all partitions passed to this function. The partitions are filtered based on the resource key
   *
   * @param partitions
   * @param requestURI
   * @param query
   * @param timeout
   * @param requestStats
   * @return
   * @throws EspressoException
   * @throws TimeoutException
   */
  public SearchResults<PartitionAwareResourceKey> searchPartitions(Set<Integer> partitions, PartitionUnawareResourceKey requestURI,
                                                                   QuerySpec query, long timeout,
                                                                   RequestProcessingStats requestStats) throws EspressoException,
                                                                                                               TimeoutException;


  /**
   * Flush all changes to the search index from the given thread pool and make them visible to subsequent searches.
   *
   * @param threadPool
   * @throws EspressoException
   */
  public void flush(Partition threadPool) throws EspressoException;

  /**
   * Shuts down the index.
   */
  public void shutdown();

  /**
   * Obtain the high watermark up to which indexes can be dependably queried.
   *
   * @param threadPool
   * @return
   * @throws EspressoException
   */
  public EspressoSCN getHighWatermark(Partition threadPool) throws EspressoException;

  /**
   * Obtain the number of documents for threadPoolId.  If
   * tableName is specified, then get the number of documents for the table
   *
   * @param threadPool
   * @param tableName
   * @return
   * @throws EspressoException
   */
  public int getNumDocs(Partition threadPool, String tableName) throws EspressoException;

  /**
   * Updates the index SCN after a stream of write
   * @param dbName
   * @param partId
   * @param scn
   * @throws EspressoException
   */
  public void updateSCNAfterWrite(String dbName, int partId, long scn) throws EspressoException;

  /**
   * Set the index SCN to a value supplied. Generally, the index SCN is set based on the Espresso storage/databus SCN
   * feeding the index. This means the index SCN is not generally a monotonic number prone to management exceptions.
   * use with caution.
   * @param dbName
   * @param partId
   * @param scn
   * @throws EspressoException
   */
  public void setSCN(String dbName, int partId, long scn) throws EspressoException;

  /**
   * Tell if database dbName has some kind of index associated with it. Will be false when an db doesn't have indexes (induced)
   * or doesn't have indexes (stub implementation).
   *
   * @param dbName
   * @return true if db has indexes declared in Espresso configuration.
   */
  public boolean dbHasIndex(String dbName) throws EspressoException;

  /**
   * Tell if a particular table has an index
   * @param dbName
   * @param pid
   * @param tableName
   * @return true if index exists for the given database and partition id
   */
  public boolean tableIndexExists(String dbName, int pid, String tableName) throws EspressoException;

  /**
   * Tells whether a given request type for a table is supported
   * @param dbName the name of the database
   * @param tableName the name of the table
   * @param requestType the type of request (such as query, search by key etc)
   * @return true if requestType is supported in by the implementation for the given table/database
   */
  public boolean supportRequest(String dbName, String tableName, EspressoRequest.Type requestType) throws EspressoException;

  /**
   * Support of bulk import of out of band data from hdfs
   * @param dbName          - database name
   * @param partition       - tread pool for the tablets being bulk imported
   * @param relativePath    - source data output directory on hdfs
   * @param granularityType - index granularity type of the imported data
   */
  public void bulkImport(String dbName, Partition partition, String relativePath, IndexGranularity.Type granularityType)
      throws EspressoException;

}
