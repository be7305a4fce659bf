/*
 * Runs a scheduled task that computes checksums over a database partition's tables, batch by
 * batch, through the MySQL storage engine. runTask only proceeds on the partition master and
 * honours the database's consistency-check flag. It may purge old checksum records first, then
 * walks each table from a start key until the engine returns no end key. Between batches it
 * retunes _batchSize toward a target duration and idles on a monitor that cancelTask can notify.
 * The final status and percentage are set in a finally block from the counts of tables done and to
 * do.
 */
package com.linkedin.espresso.storagenode.dbchecker;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.api.PartitionAwareResourceKey;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;
import com.linkedin.espresso.schema.api.DBSchema;
import com.linkedin.espresso.schema.api.KeyPartType;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.schema.api.TableSchema;
import com.linkedin.espresso.schema.impl.DBSchemaImpl;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.cluster.MySqlChecksumPartition;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTaskBase;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTaskException;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;
import com.linkedin.espresso.store.MySqlStorageEngine;
import com.linkedin.espresso.store.StorageEngine;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class MySqlChecksumGenerator extends SchedulerTaskBase {
  // Monitor used to wake the task from its idle wait when it is cancelled
  private class CancelledDuringSleep {}

  private static final int DEFAULT_BATCH_SIZE = 1000; // default number of records to checksum per invokation
  private static final int DEFAULT_TARGET_CHECKSUM_DURATION_MS = 1000; // when auto-calibrating batch sizes, we
                                                                       // target 1 second
  private static final int DEFAULT_MAX_CONCURRENT_CHECKSUMMERS = 10; // number of check summers per node
  private static final int DEFAULT_IDLE_DURATION_MSECS = 10000; // by default, pause the checksum task after every batch

  /**
   * A retention of 0 disables the purge of old checksum records in runTask.
   */
  private static final int DEFAULT_NDAYS_TO_RETAIN_RECORDS = 30;

  private final MySqlStorageEngine _storageEngine;
  private final SchemaRetriever _schemaRetriever;
  private final ClusterStateViewer _clusterStateViewer;

  private int _targetChecksumDurationMs;
  /**
   * Adjusted by updateBatchSize after every non-final batch; it is an instance field, so the tuned
   * size carries into later tables and later runs on this object.
   */
  protected int _batchSize;
  private int _idleDurationMs;
  private int _checksumRecordRetentionDays;

  public static final Logger LOG = Logger.getLogger(MySqlChecksumGenerator.class.getName());

  /**
   * Mutable builder seeded with the defaults; build() copies the current values into an immutable
   * StaticConfig.
   */
  public static class Config implements ConfigBuilder<StaticConfig> {
    private int _batchSize;
    private int _maxConcurrentChecksummers;
    private int _targetChecksumDurationMsecs;
    private int _idleDurationMsecs;
    private int _checksumRecordRetentionDays;

    public Config() {
      _batchSize = DEFAULT_BATCH_SIZE;
      _maxConcurrentChecksummers = DEFAULT_MAX_CONCURRENT_CHECKSUMMERS;
      _targetChecksumDurationMsecs = DEFAULT_TARGET_CHECKSUM_DURATION_MS;
      _idleDurationMsecs = DEFAULT_IDLE_DURATION_MSECS;
      _checksumRecordRetentionDays = DEFAULT_NDAYS_TO_RETAIN_RECORDS;
    }

    public int getIdleDurationMsecs() {
      return _idleDurationMsecs;
    }

    public void setIdleDurationMsecs(int idleDurationMsecs) {
      _idleDurationMsecs = idleDurationMsecs;
    }

    @Override
    public StaticConfig build() {
      return new StaticConfig(_batchSize, _maxConcurrentChecksummers, _targetChecksumDurationMsecs,
          _idleDurationMsecs, _checksumRecordRetentionDays);
    }

    public int getBatchSize() {
      return _batchSize;
    }

    public int getMaxConcurrentChecksummers() {
      return _maxConcurrentChecksummers;
    }

    public int getTargetChecksumDurationMsecs() {
      return _targetChecksumDurationMsecs;
    }

    public void setBatchSize(int batchSize) {
      _batchSize = batchSize;
    }

    public void setMaxConcurrentChecksummers(int maxConcurrentChecksummers) {
      _maxConcurrentChecksummers = maxConcurrentChecksummers;
    }

    public void setTargetChecksumDurationMsecs(int targetChecksumDurationMsecs) {
      _targetChecksumDurationMsecs = targetChecksumDurationMsecs;
    }

    public int getChecksumRecordRetentionDays() {
      return _checksumRecordRetentionDays;
    }

    public void setChecksumRecordRetentionDays(int checksumRecordRetentionDays) {
      _checksumRecordRetentionDays = checksumRecordRetentionDays;
    }
  }

  public static class StaticConfig {

    public StaticConfig(int batchSize, int maxConcurrentChecksummers, int targetChecksumDurationMsecs,
        int idleDurationMsecs, int checksumRecordRetentionDays) {

      _batchSize = batchSize;
      _maxConcurrentChecksummers = maxConcurrentChecksummers;
      _targetChecksumDurationMsecs = targetChecksumDurationMsecs;
      _idleDurationMsecs = idleDurationMsecs;
      _checksumRecordRetentionDays = checksumRecordRetentionDays;
    }

    public int getBatchSize() {
      return _batchSize;
    }

    public int getMaxConcurrentChecksummers() {
      return _maxConcurrentChecksummers;
    }

    public int getTargetChecksumDurationMsecs() {
      return _targetChecksumDurationMsecs;
    }

    public int getIdleDurationMsecs() {
      return _idleDurationMsecs;
    }

    public int getChecksumRecordRetentionDays() {
      return _checksumRecordRetentionDays;
    }

    private final int _batchSize;
    private final int _maxConcurrentChecksummers;
    private final int _targetChecksumDurationMsecs;
    private final int _idleDurationMsecs;
    private final int _checksumRecordRetentionDays;
  }

  /**
   * Shared by runTask's idle wait and cancelTask's notify; it is created in the constructor, so it
   * is non-null before either can run.
   */
  private CancelledDuringSleep _cancelledDuringSleep = null;

  /**
   * The max-concurrent setting sizes the fixed thread pool handed to the base task. Any engine
   * other than MySqlStorageEngine is rejected with EspressoException.
   */
  public MySqlChecksumGenerator(StaticConfig config, StorageEngine storageEngine, SchemaRetriever schemaRetriever,
      ClusterStateViewer clusterStateViewer) throws EspressoException {
    super("MySqlChecksumGenerator", Executors.newFixedThreadPool(config.getMaxConcurrentChecksummers()));

    _batchSize = config.getBatchSize();
    _targetChecksumDurationMs = config.getTargetChecksumDurationMsecs();
    _idleDurationMs = config.getIdleDurationMsecs();
    _checksumRecordRetentionDays = config.getChecksumRecordRetentionDays();

    _cancelledDuringSleep = new CancelledDuringSleep();

    if (!(storageEngine instanceof MySqlStorageEngine)) {
      throw new EspressoException("Unsupported checksum handler on Storage Engine");
    }
    _storageEngine = (MySqlStorageEngine) storageEngine;
    _schemaRetriever = schemaRetriever;
    _clusterStateViewer = clusterStateViewer;
  }

  @Override
  public SchedulerTask.TaskStatus runTask(LongRunningJobProgress progress) throws UtilityTaskException {
    SchedulerTask.TaskStatus status = new SchedulerTask.TaskStatus();

    List<TableSchema> allTables = null;
    // Checksums are only computed on the master of the partition
    Partition partition = progress._partition;
    int tablesDone = 0;
    int tablesTodo = 0;
    String dbName = partition.getDbName();
    int partitionId = partition.getPartitionId();
    String specificTable = null;
    String specificStartKey = null;
    // This check precedes the try block, so the finally logic does not run and the ERROR status is
    // set here directly.
    if (!_clusterStateViewer.isMasterForPartition(dbName, partitionId)) {
      status._statusCode = SchedulerTask.StatusCode.ERROR;
      status._message = "Checksummer started on non-master partition " + dbName + "_" + partitionId;
      LOG.warn(status._message);
      throw new SchedulerTaskException(status);
    }

    // A MySqlChecksumPartition can restrict the run to one table and an optional start key.
    if (partition instanceof MySqlChecksumPartition) {
      MySqlChecksumPartition cksumPartition = (MySqlChecksumPartition) partition;
      specificTable = cksumPartition.getTableName();
      specificStartKey = cksumPartition.getStartKey();
    }
    try {
      DBSchema dbSchema = _schemaRetriever.getDBSchema(dbName);
      allTables = _schemaRetriever.getAllTableSchemas(dbName);
      // Counts one fewer than the tables returned, since the loop skips any table named
      // checksum_esp. A restriction to one named table sets it to exactly 1.
      tablesTodo = allTables.size() - 1;

      if (specificTable != null) {
        tablesTodo = 1;
      }
      if (dbSchema instanceof DBSchemaImpl) {
        // Setting tablesDone equal to tablesTodo before returning makes the finally block report
        // COMPLETE at 100% for a skipped database.
        if (!((DBSchemaImpl) dbSchema).getEnableDataConsistencyCheck()) {
          LOG.info("Skipping checksum for " + dbName + "_" + partitionId);
          tablesDone = tablesTodo;
          return status;
        }
        // Old records are purged before new batches are written.
        if (_checksumRecordRetentionDays != 0) {
          _storageEngine.deleteOldChecksumRecords(dbName, partitionId, _checksumRecordRetentionDays);
        }
        LOG.info("Starting checksum for " + dbName + "_" + partitionId);
        for (TableSchema tableSchema : allTables) {
          if (progress._cancelled) {
            break;
          }
          if (tableSchema.getName().equals("checksum_esp")) {
            continue;
          }
          if (specificTable != null) {
            if (!tableSchema.getName().equals(specificTable)) {
              continue; // skip tables other than the one for which checksum is
                        // explicitly specified
            }
          }
          PartitionAwareResourceKey startKey = null;
          // A user-supplied start key is honoured only together with a specific table; otherwise
          // the engine chooses where the table begins.
          if (specificTable != null && specificStartKey != null) {
            startKey = generateStartKey(tableSchema, partitionId, specificStartKey);
          } else {
            startKey = _storageEngine.generateChecksumStartKey(tableSchema, partitionId);
          }
          int batchNum = 0;
          LOG.info("Starting checksum for " + dbName + "_" + partitionId + "." + tableSchema.getName());
          long nRecords = 0;
          // Cancellation is checked before every batch as well as before every table, so a cancel
          // stops within one batch.
          while (!progress._cancelled && startKey != null) {
            long stTime = System.currentTimeMillis();
            MySqlStorageEngine.ChecksumResult result =
                _storageEngine.computeAndInsertChecksum(_schemaRetriever, dbSchema, tableSchema, startKey, _batchSize,
                    batchNum++, null);
            startKey = result.getEndKey();
            nRecords += result.getnRows();
            if (startKey == null) {
              LOG.info("Completed checksum for " + dbName + "_" + partitionId + "." + tableSchema.getName()
                  + ",nBatches=" + batchNum + ",nRecords=" + nRecords + "(last batchSize=" + _batchSize + ")");
              break;
            } else {
              // Only non-final batches retune the size; the duration covers the
              // computeAndInsertChecksum call alone.
              long duration = System.currentTimeMillis() - stTime;
              int oldBatchSize = _batchSize;
              updateBatchSize(duration);
              LOG.debug("oldBatchSize=" + oldBatchSize + ",Duration=" + duration + "ms,newBatchSize=" + _batchSize);
              if (_idleDurationMs != 0 && !progress._cancelled) {
                try {
                  // A timed wait on the shared monitor lets cancelTask's notify end the idle
                  // period early. Interruption is ignored because the loop re-checks the cancel
                  // flag.
                  synchronized (_cancelledDuringSleep) {
                    // Sleep: instead of Thread.sleep, use a monitor to wakeup
                    // this thread
                    _cancelledDuringSleep.wait(_idleDurationMs);
                  }
                } catch (InterruptedException e) {
                  // Ignored; the loop re-checks the cancel flag
                }
              }
            }
          }
          // A null start key means the table finished. For example, 3 tables done of 4 gives
          // 3*100/4.0 = 75.0. A non-null key here means the loop stopped on cancel.
          if (startKey == null) {
            tablesDone++;
            if (tablesTodo == 0) {
              status._percentageDone = 100.0;
            } else {
              status._percentageDone = (tablesDone * 100 / (float) tablesTodo);
            }
          } else {

            LOG.info("Cancelled checksum task for " + dbName + "_" + partitionId + "." + tableSchema.getName()
                + "nBatches=" + batchNum + ",nRecords=" + nRecords + "(last batchSize=" + _batchSize + ")");
          }
        }
      } else {
        LOG.info("Skipping checksum for " + dbName + "_" + partitionId + ":Unknown DBSchema instance");
        tablesDone = tablesTodo;
        return status;
      }
    } catch (EspressoException e) {
      throw new SchedulerTaskException(status, e);
    } catch (SQLException e) {
      throw new SchedulerTaskException(status, e);
    } catch (IllegalArgumentException e) {
      throw new SchedulerTaskException(status, e);
    } finally {
      // Null allTables means schema retrieval failed, so the result is ERROR. Otherwise the status
      // is COMPLETE when every counted table finished, STOP_COMPLETE when cancelled short, and
      // ERROR in other cases, including a failed batch.
      if (allTables == null) {
        status._statusCode = SchedulerTask.StatusCode.ERROR;
      } else {
        if (tablesTodo == 0) {
          status._percentageDone = 100.0;
        } else {
          status._percentageDone = (tablesDone * 100 / (float) tablesTodo);
        }
        status._timeIntervalInSeconds = System.currentTimeMillis() / 1000;
        if (tablesDone == tablesTodo) {
          status._statusCode = SchedulerTask.StatusCode.COMPLETE;
        } else if (progress._cancelled) {
          status._statusCode = SchedulerTask.StatusCode.STOP_COMPLETE;
        } else {
          status._statusCode = SchedulerTask.StatusCode.ERROR;
        }
      }

    }
    return status;
  }

  /**
   * With a target of 1000 ms, any duration within 100 ms of it leaves the size unchanged. At 300
   * ms a size of 1000 doubles to 2000. At 700 ms it grows by a tenth, to 1100. At 1500 ms it
   * halves, to 500. At 2500 ms it drops to a tenth, 100. Shrinking never goes below 1, and growing
   * adds at least 1.
   */
  protected void updateBatchSize(long lastQueryDurationMs) {
    // Within an interval 1/10*target, no action
    if (Math.abs(lastQueryDurationMs - _targetChecksumDurationMs) < (_targetChecksumDurationMs / 10)) {
      return;
    }
    if (lastQueryDurationMs < (_targetChecksumDurationMs / 2)) {
      _batchSize = _batchSize * 2;
    } else if (lastQueryDurationMs > (_targetChecksumDurationMs / 2) && lastQueryDurationMs < (_targetChecksumDurationMs)) {
      _batchSize = (_batchSize / 10 > 0) ? _batchSize + _batchSize / 10 : _batchSize + 1;
    } else if (lastQueryDurationMs > (_targetChecksumDurationMs) && lastQueryDurationMs < (2 * _targetChecksumDurationMs)) {
      _batchSize = (_batchSize / 2 > 0) ? _batchSize / 2 : 1;
    } else {
      _batchSize = (_batchSize / 10 > 0) ? _batchSize / 10 : 1;
    }
  }

  /**
   * Splits on "/", so "a/b" gives key parts ["a","b"]. The key-part count passed along comes from
   * the table schema, not from the number of parts split.
   */
  protected PartitionAwareResourceKey generateStartKey(TableSchema tableSchema, int partitionId, String startKey) {
    String[] keyParts = startKey.split("/");

    List<KeyPartType> keyPartTypes = tableSchema.getKeyPartTypes();
    return new PartitionAwareResourceKey(tableSchema.getDBName(), tableSchema.getName(), keyParts, keyPartTypes.size(),
        partitionId);
  }

  @Override
  public void cancelTask(LongRunningJobProgress progress) {
    synchronized (_cancelledDuringSleep) {
      _cancelledDuringSleep.notify();
    }
    while (!progress._future.isDone()) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        LOG.warn("Cancel task thread interrupted:" + e);
        // Bail out
        return;
      }
    }
    return;
  }
}
