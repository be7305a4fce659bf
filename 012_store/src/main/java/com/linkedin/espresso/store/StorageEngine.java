/*
 * Declares what a storage back end offers: single and batched reads, creates, updates and deletes
 * that take StoreRequests and return StoreResponses. It also covers iterating a partition's
 * records, watermark, generation, sequence and SCN bookkeeping, and creating, checking and
 * dropping database partitions and tablets. Most data and bookkeeping calls take a
 * RequestProcessingStats that is passed through the call.
 */
package com.linkedin.espresso.store;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Condition;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.TableSchema;

import java.util.Iterator;
import java.util.List;

public interface StorageEngine
{
  /**
   * Reads for one request; start and count are ints passed with it, and getData is a flag on
   * whether record data is fetched.
   */
  public List<StoreResponse> get(StoreRequest request,
                                 int start,
                                 int count,
                                 boolean getData,
                                 RequestProcessingStats stats);

  /**
   * Batched read in which one list of conditions accompanies all the requests.
   */
  public List<StoreResponse> multiget(List<StoreRequest> requests,
                                      List<Condition> conditions,
                                      boolean getData,
                                      RequestProcessingStats stats);

  public StoreResponse create(StoreRequest req, RequestProcessingStats stats);

  /**
   * Batch create that returns a list of responses rather than a single one.
   */
  public List<StoreResponse> multicreate(List<StoreRequest> req, RequestProcessingStats stats);

  public StoreResponse update(StoreRequest req, RequestProcessingStats stats);

  public List<StoreResponse> multiupdate(List<StoreRequest> req, RequestProcessingStats stats);

  /**
   * Deletes for one request also return a list of responses, unlike create and update.
   */
  public List<StoreResponse> delete(StoreRequest request, RequestProcessingStats stats);

  /**
   * Batch delete in which one list of conditions accompanies all the requests.
   */
  public List<StoreResponse> multidelete(List<StoreRequest> requests, List<Condition> conditions,
                                         RequestProcessingStats stats);

  /**
   * @return iterator over the records of a {@link TableSchema} in the given partition
   */
  public Iterator<Resource> iterator(DBSchema dbSchema, TableSchema tableSchema, int partitionId,
                                     int fetchSize)
      throws EspressoException;

  /**
   * Returns the EspressoSCN watermark for one partition of the named database.
   */
  public EspressoSCN getWatermark(String dbName, int partition, RequestProcessingStats stats);

  public void shutDown();

  public long batchput(StoreRequest req, RequestProcessingStats stats);

  /**
   * deleteIfExists is passed through to the implementation with the schema and partition id.
   */
  public void createTablet(TableSchema tableSchema, int partitionId, boolean deleteIfExists)
      throws EspressoException;

  public boolean databasePartitionExists(String dbName, int partition)
      throws EspressoException;

  public boolean doesTableExist(String dbName, int partition,
                                String tableName) throws EspressoException;

  public void dropTablet(TableSchema tableSchema, int partitionId)
      throws EspressoException;

  public void dropDatabasePartition(String dbName, int partition)
      throws EspressoException;

  public void setGeneration(int generation, String dbName, int partition, RequestProcessingStats stats);

  public void setSequence(int sequence, String dbName, int partition, RequestProcessingStats stats);

  /**
   * Records an EspressoSCN for one partition of the named database.
   */
  public void setSCN(String dbName, int partitionId, EspressoSCN scn, RequestProcessingStats stats);

  public boolean createDatabasePartition(String dbName, int partition)
      throws EspressoException;

  /**
   * Lets callers ask whether checksums are supported before relying on them.
   */
  public boolean isEspressoChecksumSupported();
}
