/*
 * Implements SearchIndex without storing anything. The constructor keeps no state, and every
 * write, table, partition, SCN, flush, backup and restore method returns without acting. Both
 * search entry points throw UnsupportedIndexOperationException. The status queries return fixed
 * answers: a null SCN and high watermark, zero progress and document counts, not backupable or
 * restorable, no index for any database, yet an index present for every table. supportRequest
 * rejects only SEARCH, so a caller that checks it before dispatching a request never reaches the
 * throwing search methods.
 */
package com.linkedin.espresso.store.index;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.QuerySpec;
import com.linkedin.espresso.common.api.Resource;
import com.linkedin.espresso.common.api.UnsupportedIndexOperationException;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.pub.RequestProcessingStats;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.IndexGranularity;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.store.RequestContext;
import com.linkedin.espresso.store.SearchResults;
import com.linkedin.espresso.store.backuprestore.BackupException;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.espresso.store.backuprestore.RestoreException;
import com.linkedin.espresso.store.mbeans.IndexStats;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.generic.GenericRecord;

public class MockSearchIndexImpl implements SearchIndex
{
  /**
   * All three arguments are discarded; the instance has no fields, so any number of instances
   * behave the same.
   */
  public MockSearchIndexImpl(SearchIndexManager.StaticConfig config, SchemaRetriever schemaManager,
                             StatsNotifier<IndexStats> indexStatsMonitor)
  {
  }

  /**
   * The record and schema version are dropped, and nothing is added to the stats or context, so a
   * later search still throws rather than finding this key.
   */
  public void insert(PartitionAwareResourceKey key, GenericRecord json, int schemaVersion,
                     RequestProcessingStats stats, RequestContext ctx) throws EspressoException
  {

  }

  public SearchResults<PartitionAwareResourceKey> search(PartitionAwareResourceKey prefix, QuerySpec parsedQuery,
                                                         long seq, long timestamp, RequestProcessingStats stats)
          throws EspressoException
  {
    // Unlike searchPartitions, this throw also passes the code 501 to the exception.
    throw new UnsupportedIndexOperationException("Index access not supported in this config, no queries please.", 501);
  }

  public SearchResults<PartitionAwareResourceKey> searchPartitions(Set<Integer> partitionIdList,
                                                                   PartitionUnawareResourceKey prefix,
                                                                   QuerySpec parsedQuery, long seq,
                                                                   RequestProcessingStats stats)
          throws EspressoException
  {
    // Throws with only a message, so no extra code reaches the caller on this path.
    throw new UnsupportedIndexOperationException("mock index impl does not support search");
  }

  public void shutdown()
  {

  }

  public void createTable(TableSchema tableSchema, boolean updateIfExists)
          throws EspressoException
  {

  }

  public void createTablet(TableSchema tableSchema, int partition, boolean updateIfExists)
          throws EspressoException
  {

  }

  public void dropDatabase(DBSchema dbSchema) throws EspressoException
  {

  }

  public void dropDatabasePartition(String databaseName, int partition) throws EspressoException
  {

  }

  @Override
  public void openDatabasePartition(String databaseName, int partition) throws EspressoException
  {

  }

  @Override
  public void closeDatabasePartition(String databaseName, int partition) throws EspressoException
  {

  }

  public void dropTable(TableSchema tableSchema) throws EspressoException
  {

  }

  public void dropTablet(TableSchema tableSchema, int partition) throws EspressoException
  {

  }

  public void createTabletIndex(TableSchema tableSchema, int partition, long timeout, Iterator<Resource> resources)
          throws EspressoException
  {

  }

  public void backupPartition(Partition partition, NamedPipe pipe, String backupDirectory) throws BackupException
  {

  }

  public void cancelBackup(Partition partition)
  {

  }

  public void restorePartition(Partition partition, String backupDirectory) throws RestoreException
  {

  }

  public void cancelRestore(Partition partition)
  {

  }

  public BackupRestorableType getStoreType()
  {
    // The only method here that reports a non-empty identity; backup and restore code can use it
    // to recognise this index kind.
    return BackupRestorableType.SecondaryMock;
  }

  @Override
  public EspressoSCN getPersistedSCN(Partition partition)
  {
    // Returns null rather than any starting SCN, so callers must handle a missing SCN for every
    // partition.
    return null;
  }

  public double getBackupProgress(Partition partition)
  {
    // Progress stays at 0 because backupPartition does nothing; getRestoreProgress behaves the
    // same way.
    return 0;
  }

  public double getRestoreProgress(Partition partition)
  {
    return 0;
  }

  public void setInflightBackupRestoreMap(ConcurrentHashMap<Partition, LongRunningJobProgress> inflightBackupRestoreMap)
  {

  }

  public void flush(Partition partition) throws EspressoException
  {

  }

  public void updateSCNAfterWrite(String resourceName, int partition, long newSCN) throws EspressoException
  {

  }

  @Override
  public EspressoSCN getHighWatermark(Partition partition) throws EspressoException
  {
    // As with getPersistedSCN, every partition reports a null watermark.
    return null;
  }

  @Override
  public void setSCN(String dbName, int partition, long scn) throws EspressoException
  {

  }

  public boolean dbHasIndex(String dbName)
  {
    // Reports that no database has an index, whatever name is passed.
    return false;
  }

  @Override
  public boolean tableIndexExists(String table, int partition, String tag) throws EspressoException
  {
    // Reports every table index as present for any table, partition and tag, which does not agree
    // with dbHasIndex returning false.
    return true;
  }

  public boolean isBackupable(Partition resourceKey)
  {
    // Together with isRestorable, this marks every partition as neither backupable nor restorable.
    return false;
  }

  public boolean isRestorable(Partition resourceKey)
  {
    return false;
  }

  public int getNumDocs(Partition resourceKey, String resourceName)
  {
    return 0;
  }

  @Override
  public boolean supportRequest(String resourceName, String path, EspressoRequest.Type request) throws EspressoException
  {
    // Example: SEARCH gives false, while GET or any other type gives true. A null request also
    // gives true, because null is not equal to SEARCH.
    return (request != EspressoRequest.Type.SEARCH);
  }

  @Override
  public void bulkImport(String location, Partition partition, String label, IndexGranularity.Type granularity) throws EspressoException
  {

  }

  /**
   * Like update and the onCreate, onDelete and onUpdate hooks, this ignores the master flag and
   * the record, so the index never changes.
   */
  @Override
  public void delete(PartitionAwareResourceKey resourceKey, boolean isMaster, RequestProcessingStats stats, RequestContext ctx) throws EspressoException
  {

  }

  @Override
  public void update(PartitionAwareResourceKey resourceKey, GenericRecord json, int schemaVersion, boolean isMaster, RequestProcessingStats stats, RequestContext ctx) throws EspressoException
  {

  }

  @Override
  public void onCreate(PartitionAwareResourceKey resourceKey, GenericRecord json, int schemaVersion, boolean isMaster, RequestProcessingStats stats, RequestContext ctx) throws EspressoException
  {

  }

  @Override
  public void onDelete(PartitionAwareResourceKey resourceKey, boolean isMaster, RequestProcessingStats stats, RequestContext ctx) throws EspressoException
  {

  }

  @Override
  public void onUpdate(PartitionAwareResourceKey resourceKey, GenericRecord json, int schemaVersion, boolean isMaster, RequestProcessingStats stats, RequestContext ctx) throws EspressoException
  {

  }
}
