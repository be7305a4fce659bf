/*
 * Creates, opens, closes and drops database partitions and tablets across the storage engine and
 * the search index, and reports SCN watermarks for them. The constructor registers the instance
 * with the cluster coordinator and as a listener on the schema registry. As a result, table
 * schemas added or deleted later are applied to partitions this node already holds. In each create
 * and drop path the storage-engine step comes before the index step. Audit-table, state-transition
 * and bulk-import calls act only when the storage engine is a MySqlStorageEngine and otherwise do
 * nothing, with getStateTransitions returning null.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.schema.EspressoSchemaRegistry;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.api.EspressoSchema;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.ChecksumDocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.ChecksumTableSchemaImpl;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.espresso.schema.impl.SchemaChangeListener;
import com.linkedin.espresso.storagenode.cluster.ClusterStateCoordinator;
import com.linkedin.espresso.store.MySqlStorageEngine;
import com.linkedin.espresso.store.StorageEngine;
import com.linkedin.espresso.store.index.SearchIndex;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/*
 * This class is a facade over StorageEngine and SearchIndex which handles
 * the administratively driven codepaths
 */
public class IndexedStoreAdministrator implements SchemaChangeListener
{
  private static Logger LOG = Logger.getLogger(IndexedStoreAdministrator.class);
  private final StorageEngine _storageEngine;
  private final SearchIndex _searchIndex;
  private final EspressoSchemaRegistry _schemaRegistry;
  private final ClusterStateCoordinator _clusterStateCoordinator;
  /**
   * When true, getMinSCN ignores the index and returns the storage engine's SCN alone.
   */
  private final boolean _txnIndexWrites;
  /**
   * Starts false and changes only through setAutoCreateChecksumTable; it gates the checksum-table
   * step in createDatabasePartition.
   */
  private boolean _autoCreateChecksumTable;

  public IndexedStoreAdministrator(StorageEngine storageEngine,
                                   SearchIndex searchIndex,
                                   EspressoSchemaRegistry schemaRetriever,
                                   ClusterStateCoordinator clusterStateCoordinator,
                                   boolean txnIndexWrites)
  {
    _storageEngine = storageEngine;
    _searchIndex = searchIndex;
    _schemaRegistry = schemaRetriever;
    _clusterStateCoordinator = clusterStateCoordinator;
    // Either collaborator may be passed as null, in which case that registration is skipped.
    if (_clusterStateCoordinator != null)
    {
      _clusterStateCoordinator.registerIndexedStoreAdministrator(this);
    }
    if (_schemaRegistry != null)
    {
      _schemaRegistry.registerListener(this);
    }
    _autoCreateChecksumTable = false;
    _txnIndexWrites = txnIndexWrites;

  }

  /**
   * Creates the storage partition first, then a tablet for each table schema of the database;
   * every table except checksum_esp also gets an index tablet.
   */
  public void createDatabasePartition(String dbName, int partition)
      throws EspressoException
  {
    DBSchema dbSchema = _schemaRegistry.getDBSchema(dbName);
    boolean consistencyCheckingEnabledForDb = false;
    // Only a DBSchemaImpl carries the consistency-check flag; any other DBSchema is treated as
    // having it off.
    if (dbSchema instanceof DBSchemaImpl)
    {
      consistencyCheckingEnabledForDb = ((DBSchemaImpl)dbSchema).getEnableDataConsistencyCheck();
    }
    List<TableSchema> tableSchemas = _schemaRegistry.getAllTableSchemas(dbSchema.getName());
    _storageEngine.createDatabasePartition(dbName, partition);

    boolean foundChecksumTable = false;
    DocumentSchemaImpl cksumDocumentSchemaImpl;
    ChecksumTableSchemaImpl impl;

    impl = new ChecksumTableSchemaImpl(dbName);
    for (TableSchema tableSchema : tableSchemas)
    {
      boolean createIndex = !tableSchema.getName().equals("checksum_esp");
      createTablet(partition, tableSchema, createIndex);
      if (tableSchema.getName().equals("checksum_esp"))
      {
        foundChecksumTable = true;
      }
    }
    // Example: with the flag on, checking enabled and no checksum_esp table, partition 0 registers
    // the checksum document and table schemas and creates the tablet, while partition 3 only
    // creates the storage tablet. The database named "schemata" is excluded here.
    if (_autoCreateChecksumTable && consistencyCheckingEnabledForDb
        && !dbName.equals("schemata"))
    {
      // Registry entries are made only when creating partition 0, and only if the table is absent;
      // the tablet below is created for every partition that reaches this branch.
      if (partition == 0)
      {
        cksumDocumentSchemaImpl = new ChecksumDocumentSchemaImpl(dbName);
        if (!foundChecksumTable)
        {
          LOG.info("Adding checksum table and document schema for: " + dbName);
          _schemaRegistry.createDocumentSchema(cksumDocumentSchemaImpl);
          _schemaRegistry.createTableSchema(impl);
        }
      }

      // The checksum table gets a storage tablet only, with no index tablet.
      createTablet(partition, impl, false);
    }
  }

  /**
   * The storage tablet comes first; if that call throws, the index tablet is not attempted.
   */
  private void createTablet(int partition,
                            TableSchema tableSchema,
                            boolean createIndex)
          throws EspressoException
  {
    _storageEngine.createTablet(tableSchema, partition, false);

    if (createIndex)
    {
      _searchIndex.createTablet(tableSchema, partition, false);
    }
  }

  public void createStateTransitionAuditTable() throws EspressoException
  {
    if (!(_storageEngine instanceof MySqlStorageEngine))
    {
      return;
    }
    ((MySqlStorageEngine)_storageEngine).createStateTransitionAuditTable();
  }

  /**
   * Only the search index is asked to drop the database; the storage engine is not involved.
   */
  private void dropDatabase(DBSchema dbSchema) throws EspressoException
  {
    _searchIndex.dropDatabase(dbSchema);
  }

  private void dropDatabase(String dbName) throws EspressoException
  {
    DBSchema dbSchema = _schemaRegistry.getDBSchema(dbName);
    dropDatabase(dbSchema);
  }

  /**
   * If the storage drop throws, the index drop is not attempted.
   */
  public void dropDatabasePartition(String dbName, int partitionId)
      throws EspressoException
  {
    // Drop from storageEngine

    _storageEngine.dropDatabasePartition(dbName, partitionId);
    // Drop from searchIndex
    _searchIndex.dropDatabasePartition(dbName, partitionId);
  }

  public void openPartitionIndex(String dbName, int partitionId)
      throws EspressoException
  {
    _searchIndex.openDatabasePartition(dbName, partitionId);
  }

  public void closePartitionIndex(String dbName, int partitionId)
      throws EspressoException
  {
    _searchIndex.closeDatabasePartition(dbName, partitionId);
  }

  /**
   * Reacts only to table schemas, and only with a MySqlStorageEngine. It walks every partition id
   * the database defines and creates storage and index tablets where this node already has that
   * partition. Example: with 8 partitions of which 2 and 5 exist locally, tablets are created on
   * those two. A failure is logged, not rethrown, and stops the walk at that partition.
   */
  @Override
  public void notifySchema(EspressoSchema schema)
  {
    if (!(_storageEngine instanceof MySqlStorageEngine))
    {
      return;
    }
    try
    {
      if (schema instanceof DBSchema)
      {
      }
      if (schema instanceof TableSchema)
      {
        TableSchema tableSchema = (TableSchema)schema;

        DBSchema dbSchema = _schemaRegistry.getDBSchema(tableSchema.getDBName());
        for (int partitionId = 0; partitionId < dbSchema.getPartitionManager()
                                                        .getNumPartitions(); partitionId++)
        {
          if (_storageEngine.databasePartitionExists(dbSchema.getName(),
                                                     partitionId))
          {
            _storageEngine.createTablet(tableSchema, partitionId, false);
            _searchIndex.createTablet(tableSchema, partitionId, false);
          }
        }
      }
      if (schema instanceof DocumentSchema)
      {
      }
    }
    catch (EspressoException e)
    {
      LOG.error("Error occurred while processing schema notification for "
                    + schema,
                e);
    }

  }

  /**
   * An exception on one partition stops the loop, and the partitions before it stay created.
   */
  public void createDatabaseForAllPartitions(String dbName)
      throws EspressoException
  {
    DBSchema dbSchema = _schemaRegistry.getDBSchema(dbName);
    for (int i = 0; i < dbSchema.getPartitionManager().getNumPartitions(); i++)
    {
      createDatabasePartition(dbName, i);
    }

  }

  /**
   * Drops a deleted table's tablets for every partition id the database defines, without checking
   * which exist locally. A database no longer in the registry leaves nothing to drop, and any
   * exception is logged, not rethrown.
   */
  @Override
  public void notifyDeleteSchema(EspressoSchema schema)
  {
    try
    {
      if (schema instanceof DBSchema)
      {
      }
      else if (schema instanceof TableSchema)
      {
        TableSchema tableSchema = (TableSchema)schema;
        DBSchema dbSchema = _schemaRegistry.getDBSchema(tableSchema.getDBName());
        if (dbSchema != null)
        {
          for (int i = 0; i < dbSchema.getPartitionManager().getNumPartitions(); i++)
          {
            dropTablet(tableSchema, i);
          }
        }

      }
      else if (schema instanceof DocumentSchema)
      {
      }
    }
    catch (Exception e)
    {
      LOG.error("Exception in notifyDeleteSchema, only happens in Test mode", e);
    }
  }

  /**
   * The finally block makes the index drop run even when the storage drop throws; the storage
   * exception still propagates afterwards.
   */
  private void dropTablet(TableSchema tableSchema, int i)
      throws EspressoException
  {
    try
    {
      _storageEngine.dropTablet(tableSchema, i);
    }
    finally
    {
      _searchIndex.dropTablet(tableSchema, i);
    }

  }

  public EspressoSCN getPrimarySCN(String dbName, Integer partitionId)
  {
    return _storageEngine.getWatermark(dbName, partitionId, null);
  }

  public boolean dbHasIndex(String dbName) throws EspressoException
  {
    return _searchIndex.dbHasIndex(dbName);
  }

  public EspressoSCN getIndexSCN(String dbName, int partitionId)
      throws EspressoException
  {
    return _searchIndex.getHighWatermark(new Partition(dbName, partitionId));
  }

  /**
   * Uses the index SCN only when the database has an index and _txnIndexWrites is false. In that
   * case the smaller of the two by compareTo is returned, and the index SCN on a tie; otherwise
   * the storage SCN is returned.
   */
  public EspressoSCN getMinSCN(String dbName, int partitionId)
      throws EspressoException
  {
    EspressoSCN primarySCN = getPrimarySCN(dbName, partitionId);
    if (dbHasIndex(dbName) && !_txnIndexWrites)
    {
      EspressoSCN indexSCN = getIndexSCN(dbName, partitionId);
      EspressoSCN minSCN = (primarySCN.compareTo(indexSCN) < 0) ? primarySCN
          : indexSCN;
      LOG.info("Min SCN on partition(" + dbName + "," + partitionId
          + ") between basedata(" + primarySCN + ") and index(" + indexSCN + ") is "
          + minSCN);
      return minSCN;
    }
    return primarySCN;
  }

  /**
   * Builds the SCN from the generation and sequence pair and stores it through the storage engine.
   */
  public void setEspressoSCN(String dbName, Integer partitionId, int generation,
                             int sequence)
  {
    LOG.info("setEspressoSC_N(" + generation + "," + sequence + ")");
    _storageEngine.setSCN(dbName,
                          partitionId,
                          new EspressoSCN(generation, sequence),
                          null);
  }

  public void recordStateTransition(String dbName,
                                    Integer partitionId,
                                    String sessionID,
                                    String from,
                                    String to,
                                    int generation,
                                    int sequence)
      throws EspressoException
  {
    if (_storageEngine instanceof MySqlStorageEngine)
    {
      ((MySqlStorageEngine)_storageEngine).recordStateTransition(dbName,
                                                                 partitionId,
                                                                 sessionID,
                                                                 from,
                                                                 to,
                                                                 generation,
                                                                 sequence);
    }
  }

  public void bulkImport(String filePath, Partition partition, TableSchema ts)
      throws EspressoException
  {
    if (_storageEngine instanceof MySqlStorageEngine)
    {
      ((MySqlStorageEngine)_storageEngine).bulkImport(filePath,
                                                      partition,
                                                      ts);
    }
  }

  /**
   * Returns null, not an empty list, when the engine is not a MySqlStorageEngine, so callers must
   * check for null.
   */
  public List<Map<String, String>> getStateTransitions()
      throws EspressoException
  {
    if (_storageEngine instanceof MySqlStorageEngine)
    {
      return ((MySqlStorageEngine)_storageEngine).getStateTransitions();
    }
    return null;
  }

  public void clearStateTransitions() throws EspressoException
  {
    if (_storageEngine instanceof MySqlStorageEngine)
    {
      ((MySqlStorageEngine)_storageEngine).clearStateTransitions();
    }
  }

  public void setAutoCreateChecksumTable(boolean autoCreateChecksumTable)
  {
    this._autoCreateChecksumTable = autoCreateChecksumTable;
  }

  public boolean isAutoCreateChecksumTable()
  {
    return _autoCreateChecksumTable;
  }
}
