package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.common.util.BashCommandExecutor;
import com.linkedin.espresso.storagenode.cluster.BackupIndexMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.BackupMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.cluster.RestoreMessagePartition;
import com.linkedin.espresso.storagenode.mbeans.RestoreStats;
import com.linkedin.espresso.storagenode.mbeans.RestoreStatsCollector;
import com.linkedin.espresso.storagenode.scheduler.SchedulerMessagingException;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTaskBase;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTaskClusterMessenger;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;
import com.linkedin.espresso.store.backuprestore.BackupRestorable;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.espresso.store.backuprestore.BackupRestoreProgress;
import com.linkedin.espresso.store.backuprestore.RestoreException;
import com.linkedin.helix.ClusterMessagingService;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.InstanceType;
import com.linkedin.helix.messaging.AsyncCallback;
import com.linkedin.helix.model.Message;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 *
 * Fetch backups of requested partition from stored backup locations and invoke
 * respective Backup-type-specific restore methods to perform the local restore.
 *
 * Workflow:
 * a) Get candidate backup URIs.
 * b) Keep them ordered in a sorted set.
 * c) Iterate in reverse order (newest to oldest), skipping backups that would be inconsistent, and for each:
 *   1. Download the backup packages into the local restore directory.
 *   2. Decompress them in place.
 *   3. Invoke the store-type specific restore handler.
 *   4. Verify the persisted SCN is not older than the backup.
 *   5. Clean up the restore directory and backup packages.
 * d) If no backup succeeded, request an on-demand backup (unless disabled) and restore from it.
 *
 */
public class RestoreTask extends SchedulerTaskBase {

  public static final Logger LOG = Logger.getLogger(RestoreTask.class.getName());

  private static final String REMOVE_RESTORE_DIRECTORY_BIN = "rm -rf ";
  private static final String REMOVE_BACKUPGROUP_PACKAGES_BIN = "rm -rf ";

  private final BackupRestorable _backupRestorable;
  private final BackupFileURIHandler _uriHandler;

  private final StatsNotifier<RestoreStatsCollector> _statsNotifier;

  private final String _restorePath;
  private final int _adminPort;

  private final int _sleepDurationInMillisecondsBetweenConnectivityRetries;
  private final int _maxRetriesOnConnectivityErrors;
  private final boolean _disableOnDemandBackups;
  private final int _onDemandBackupTimeoutMilliseconds;

  private SchedulerTaskClusterMessenger _schedulerClusterMessenger;

  private boolean _testInstance;
  private boolean _localBackupFetchForTestingOnly;
  private RestoreSteps _testMockTestFailure;
  private int _testMockTestFailureTryNumber;
  private int _testMockTestFailureCurrentTryNumber;

  private final StreamingHelper _streamer;

  private final ClusterStateViewer _clusterViewer;

  public enum RestoreSteps {
    STEP1_LOOKUP, STEP2_DOWNLOAD, STEP3_REMOVE, STEP4_UNTAR, STEP5_RESTORE, STEP6_REMOVE, STEP7_CLEANUP, STEP8_ONDEMAND, RESTORE
  }

  /**
   * Constructor.
   * @param config config
   * @param backupRestorable BackupRestorable instance
   * @param uriHandler BackupFileURIHandler instance
   * @param restoreStatsNotifier RestoreStats notifier
   * @param inflightBackupRestoreMap in-flight backup-restore map
   * @param streamer StreamingHelper instance
   * @param clusterViewer ClusterStateViewer instance
   */
  public RestoreTask(StaticConfig config, BackupRestorable backupRestorable, BackupFileURIHandler uriHandler,
      StatsNotifier<RestoreStatsCollector> restoreStatsNotifier,
      ConcurrentHashMap<Partition, LongRunningJobProgress> inflightBackupRestoreMap, StreamingHelper streamer,
      ClusterStateViewer clusterViewer) {
    // With a core size of 0 and a SynchronousQueue nothing is queued. At most
    // getMaximumDegreeOfParallelism() restores run at once (10 by default). Further submissions
    // are rejected by the executor's default policy while all threads are busy.
    super(backupRestorable.getStoreType().toString(),
        new ThreadPoolExecutor(0, config.getMaximumDegreeOfParallelism(), 0L, TimeUnit.MILLISECONDS,
            new SynchronousQueue<Runnable>()), inflightBackupRestoreMap);

    _restorePath = config.getRestorePath();
    _adminPort = config.getAdminPort();
    _sleepDurationInMillisecondsBetweenConnectivityRetries =
        config.getSleepDurationInMillisecondsBetweenConnectivityRetries();
    _maxRetriesOnConnectivityErrors = config.getMaxRetriesOnConnectivityErrors();
    _disableOnDemandBackups = config.getDisableOnDemandBackups();
    _onDemandBackupTimeoutMilliseconds = config.getOnDemandBackupTimeoutMilliseconds();

    _uriHandler = uriHandler;

    _backupRestorable = backupRestorable;
    // Hands the base class's task map to the store so both see the same in-flight restores.
    _backupRestorable.setInflightBackupRestoreMap(_taskStatusMap);

    _testInstance = false;

    _statsNotifier = restoreStatsNotifier;

    _streamer = streamer;

    _clusterViewer = clusterViewer;
  }

  /**
   * For hermetic unit testing.
   * @param config config
   * @param backupRestorable BackupRestorable instance
   * @param uriHandler BackupFileURIHandler instance
   * @param restoreStatsNotifier RestoreStats notifier
   * @param inflightBackupRestoreMap in-flight backup-restore map
   * @param streamer StreamingHelper instance
   * @param clusterStateViewer ClusterViewer instance
   * @param testInstance whether test
   */
  @SuppressWarnings("unused")
  private RestoreTask(StaticConfig config, BackupRestorable backupRestorable, BackupFileURIHandler uriHandler,
      StatsNotifier<RestoreStatsCollector> restoreStatsNotifier,
      ConcurrentHashMap<Partition, LongRunningJobProgress> inflightBackupRestoreMap, StreamingHelper streamer,
      ClusterStateViewer clusterStateViewer, boolean testInstance) {
    // Private and only called from buildTestInstance, which is why the unused warning is
    // suppressed.
    this(config, backupRestorable, uriHandler, restoreStatsNotifier, inflightBackupRestoreMap, streamer,
        clusterStateViewer);

    _testInstance = true;
  }

  public void setMessagingService(ClusterMessagingService messagingService) {
    // A null messaging service clears the messenger. Any later on-demand backup then fails with a
    // configuration error.
    _schedulerClusterMessenger =
        (messagingService != null) ? new SchedulerTaskClusterMessenger(messagingService,
            _onDemandBackupTimeoutMilliseconds) : null;
  }

  /**
   * @brief Context data for an individual partition restore flow.
   */
  private class RestoreContext {

    public final BackupRestoreProgress _progress;
    public final RestoreStats _restoreStats;

    public String _state;
    public boolean _inCleanup;

    public RestoreContext(BackupRestoreProgress progress, RestoreStats restoreStats) {
      _progress = progress;
      _restoreStats = restoreStats;
    }

    private void enterState(String state, RestoreSteps ordinal) throws InterruptedException {
      Partition partition = _progress._partition;

      _restoreStats.recordState(ordinal);

      String trace =
          "Starting " + state + " of " + "partition " + partition + " store "
              + RestoreTask.this._backupRestorable.getStoreType();
      LOG.info(trace);
      _state = state;
      proceedUnlessCancelled();

      // Test hook counted per step entry. The counter only advances when the step matches, because
      // && short-circuits, so try number N fails the Nth entry into that step. _state is set first
      // so the failure is recorded against the step.
      if (RestoreTask.this._testInstance && ordinal == RestoreTask.this._testMockTestFailure
          && RestoreTask.this._testMockTestFailureTryNumber == RestoreTask.this._testMockTestFailureCurrentTryNumber++) {
        String injectedFailure = "PartitionRestorer test hook: About to inject failure at " + _state + " try number "
            + RestoreTask.this._testMockTestFailureTryNumber;
        LOG.info(injectedFailure);
        throw new InterruptedException(injectedFailure);
      }
    }

    private String getPartitionRestorePath() {
      Partition partition = _progress._partition;
      // Layout is <restorePath>/<db>/<partitionId>, for example "/restore/db1/3". getRestorePath
      // adds the store type, as in "/restore/db1/3/MySQL".
      return RestoreTask.this._restorePath + "/" + partition.getDbName() + "/" + partition.getPartitionId();
    }

    private String getRestorePath() {
      return getPartitionRestorePath() + "/" + RestoreTask.this._backupRestorable.getStoreType();
    }

    /**
     * Cancellation is ignored while cleaning up so the finally block in runRestore can finish both
     * removals. Each refused step counts as one cancellation in the stats.
     */
    private void proceedUnlessCancelled() throws InterruptedException {
      if (!_inCleanup && _progress._cancelled) {
        ++_restoreStats._cancellations;
        throw new InterruptedException("RestoreTask cancelled for " + "partition " + _progress._partition
            + " and store " + RestoreTask.this._backupRestorable.getStoreType() + " during state " + _state);
      }
    }
  }

  @Override
  public SchedulerTask.TaskStatus runTask(final LongRunningJobProgress progress) {
    Partition partition = progress._partition;

    // The cast holds because buildTaskProgress always creates a BackupRestoreProgress.
    RestoreContext context = new RestoreContext((BackupRestoreProgress) progress, new RestoreStats(partition));

    RestoreException restoreException = null;
    // Unrestorable partitions return a complete status and send no stats.
    if (!_backupRestorable.isRestorable(partition)) {
      return SchedulerTask.TaskStatus.buildCompleteStatus("Restore skipped for unrestorable " + "partition " + partition
          + " and store " + _backupRestorable.getStoreType(), context._restoreStats._startTicks);
    }
    try {
      restorePartition(context);
      context._restoreStats._success = true;
    } catch (RestoreException e) {
      context._restoreStats._success = false;
      context._restoreStats._lastErrorState = context._state;
      context._restoreStats._lastError = e.getMessage();
      restoreException = e;
    }

    // Stats are sent on both success and failure.
    if (_statsNotifier != null) {
      // SCN is not tracked here; pass null.
      _statsNotifier.notify(context._restoreStats.compute(), new MonitoringUnit(partition.getDbName(), partition
          .getPartitionId(), null));
    }

    return (restoreException != null) ? SchedulerTask.TaskStatus.buildErrorStatus("RestoreTask FAILED with RestoreException "
        + restoreException) : SchedulerTask.TaskStatus.buildCompleteStatus("RestoreTask succeeded for " + "partition " + partition
        + " and store " + _backupRestorable.getStoreType(), context._restoreStats._startTicks);
  }

  /**
   * @brief Orchestrates restore of a single partition from an as-recent-as-possible backup.
   *
   * For details, see class comment.
   *
   * @param partition partition to restore
   *
   * @raises UtilityTaskException if anything doesn't go right
   */
  @Override
  public SchedulerTask.TaskStatus runTask(Partition partition) throws UtilityTaskException {
    // A restore only starts when this host holds the partition as neither master nor slave.
    // Otherwise an ERROR status naming the current state is returned.
    if (!_clusterViewer.isMasterForPartition(partition.getDbName(), partition.getPartitionId())
        && !_clusterViewer.isSlaveForPartition(partition.getDbName(), partition.getPartitionId())) {
      LOG.debug("RunRestore: Start submitting restore of " + "partition " + partition + " and store "
          + _backupRestorable.getStoreType());
      Future<SchedulerTask.TaskStatus> future = startTaskAsynchronously(partition);
      try {
        // Wait for the restore to finish.
        SchedulerTask.TaskStatus probe = future.get();
        LOG.debug("RunRestore (synchronous): obtained future probe " + probe + " on behalf of " + "partition "
            + partition + " and store " + _backupRestorable.getStoreType());
      } catch (Exception e) {
        LOG.error("RunRestore (synchronous): failed to obtain future on behalf of " + "partition " + partition
            + " and store " + _backupRestorable.getStoreType() + " Exception: " + e);
      }
      return getTaskStatus(partition, SchedulerTask.StatusFetchOption.CLEAN_UP_IF_DONE);
    } else {
      SchedulerTask.TaskStatus status = new SchedulerTask.TaskStatus();
      status._message =
          "Cannot Start Restore on a partition in "
              + _clusterViewer.getPartitionState(partition.getDbName(), partition.getPartitionId());
      status._statusCode = SchedulerTask.StatusCode.ERROR;
      return status;
    }
  }

  @Override
  public void cancelTask(LongRunningJobProgress progress) {
    try {
      // Asks the store to stop, then waits for the running task to end. Errors while waiting are
      // logged only.
      _backupRestorable.cancelRestore(progress._partition);
      progress._future.get();
    } catch (InterruptedException e) {
      LOG.warn("RestoreTask FAILED while waiting for cancellation of " + "partition " + progress._partition
          + " and store " + _backupRestorable.getStoreType(), e);
    } catch (ExecutionException e) {
      LOG.warn("RestoreTask FAILED while waiting for cancellation of " + "partition " + progress._partition
          + " and store " + _backupRestorable.getStoreType(), e);
    }
  }

  /**
   * @brief Orchestrates restore of a single partition from an as-recent-as-possible backup.
   *
   * For details, see class comment.
   *
   * @param context restore context
   * @throws RestoreException if no backup could be restored
   */
  private void restorePartition(RestoreContext context) throws RestoreException {
    Partition partition = context._progress._partition;
    RestoreException firstException = null;
    String bkpPath = null;

    // A partition carrying an explicit backup path is restored from that backup only. The lookup,
    // the consistency and age checks, and the on-demand fallback are all skipped, and its failure
    // propagates directly.
    if (partition instanceof RestoreMessagePartition) {
      RestoreMessagePartition rmPartition = (RestoreMessagePartition) partition;
      bkpPath = rmPartition._backupFilePath;
      if (bkpPath != null) {
        LOG.info("Using backup Index " + bkpPath + " to restore the " + "partition");
        BackupFileURI uri = new BackupFileURI(bkpPath);
        runRestore(context, uri);
        return;
      }
    }
    final SortedSet<BackupFileURI> uriSet =
        (SortedSet<BackupFileURI>) retry(context, new Callable<Object>() {

          @Override
          public Object call() throws Exception {
            return _uriHandler.getBackupURISet(partition, _backupRestorable.getStoreType());
          }
        }, "1. Looking up newest backups", RestoreSteps.STEP1_LOOKUP);

    int size = ((uriSet != null) ? uriSet.size() : 0);
    BackupFileURI newestNonOnDemandBackupURI = null;
    LOG.debug("Found the following number of backups: " + size);

    if (size != 0) {
      // Sort backups newest first.
      final TreeSet<BackupFileURI> reverseSet = new TreeSet<BackupFileURI>(uriSet);
      final Iterator<BackupFileURI> revIterator = reverseSet.descendingIterator();

      while (revIterator.hasNext()) {
        BackupFileURI uri = revIterator.next();
        // Records the newest URI even if it is skipped below. The on-demand backup is later
        // accepted only if it is strictly newer than this one.
        if (newestNonOnDemandBackupURI == null) {
          newestNonOnDemandBackupURI = uri;
        }

        // Skip backups that would leave the partition in an inconsistent state.
        EspressoSCN minScnAfterRestore = uri.getBackupSCN();
        if (!_clusterViewer.isStateConsistent(partition.getDbName(), partition.getPartitionId(), minScnAfterRestore,
            minScnAfterRestore.getGeneration(), minScnAfterRestore.getGeneration())) {
          LOG.warn(new StringBuilder().append("Restoring to Backup URI ").append(uri.toString())
              .append(" will cause consistency check failure. ").append("Proceeding to the next backup in the list.")
              .toString());
          // Skipped backups leave firstException untouched. If every backup is skipped, the
          // disabled-on-demand path builds its own error message.
          continue;
        }

        if (minScnAfterRestore.getSCN() < getDatabusRelayMinSCN()) {
          // This and all older backups are older than the relay's minimum SCN, so stop here.
          LOG.info("URI TOO OLD: " + uri);
          break;
        }

        try {
          runRestore(context, uri);
          return; // SUCCESS!
        } catch (RestoreException e) {
          // Squelch it, move on to the next URI, we will rethrow if total failure
          if (firstException == null) {
            // Only the first failure is kept. It is the one reported, or chained with the
            // on-demand failure.
            firstException = e;
          }
        } // Out of retries of one URI, moving onto next.
      } // Reached end of list
    } else {
      // This means the URI set returned by the URIHandler was empty
      firstException = restoreError("FAILED to find any backup URIs for " + "partition " + partition + " store "
          + _backupRestorable.getStoreType());
    }

    // With on-demand backups disabled, the task fails here with the first error. No message is
    // sent to other hosts.
    if (_disableOnDemandBackups) {
      if (firstException == null) {
        firstException = restoreError("FAILED to find a usable backup for " + "partition " + partition + " store "
            + _backupRestorable.getStoreType());
      }
      LOG.error("FAILED to restore " + "partition " + partition + " store " + _backupRestorable.getStoreType()
          + " using originally available backups. On-demand backups are disabled.", firstException);
      throw firstException;
    }

    // If we get here, it means that all the originally available backups have failed for some reason.
    // We will send a message to the host running the master partition to go and take a fresh backup
    // after which we will try the restore one more time.
    try {
      invokeRemoteOnDemandBackup(context);

      // Fetch the BackupFileURI corresponding to the on-demand backup
      final BackupFileURI onDemandBackupURI =
          (BackupFileURI) retry(context, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
              return _uriHandler.getBackupURI(partition, _backupRestorable.getStoreType());
            }
          }, "1. Looking up on-demand backup", RestoreSteps.STEP1_LOOKUP);
      // retry returns null when every lookup found nothing without throwing.
      if (onDemandBackupURI == null) {
        throw restoreError("FAILED to locate remote on-demand backup URI in spite of "
            + "successful rpc return result on behalf of database es_" + partition);
      }

      // Do a sanity check in order to determine if the newest URI we now have is newer
      // than the newest one we could find before the onDemand backup.
      if (newestNonOnDemandBackupURI == null
          || onDemandBackupURI.getBackupSCN().compareTo(newestNonOnDemandBackupURI.getBackupSCN()) > 0) {
        // SUCCESS!  Now restore from the new on-demand backup
        runRestore(context, onDemandBackupURI);
        return;
      }

      // If we get here, it means that we were unable to find a new on-demand backup so simply throw an exception
      throw restoreError("FAILED to locate a new remote on-demand backup URI newer than the newest, "
          + "originally available backups on behalf of database es_" + partition + ". Newest backup URI before "
          + "on-demand backup: " + newestNonOnDemandBackupURI + ". Newest backup URI after on-demand backup: "
          + onDemandBackupURI);
    } catch (Exception onDemandException) {
      // Every failure in the on-demand path is reported here together with the first failure from
      // the original backups. This includes a failed runRestore and the "not newer" error.
      throw restoreError("FAILED to restore " + "partition " + partition + " store "
          + _backupRestorable.getStoreType()
          + " using either originally available backups or a backup taken on demand. " + "Exception from first backup: "
          + firstException + ". Exception from on-demand backup: " + onDemandException, firstException,
          onDemandException);
    }
  }

  @Override
  protected LongRunningJobProgress buildTaskProgress(Partition partition) {
    return new BackupRestoreProgress(partition, BackupRestoreProgress.OperationType.RESTORE);
  }

  @Override
  protected double getTaskProgress(Partition partition) {
    return this._backupRestorable.getRestoreProgress(partition);
  }

  private long getDatabusRelayMinSCN() {
    // No relay lookup yet; every backup is accepted.
    return 0;
  }

  /**
   * Runs one step with up to _maxRetriesOnConnectivityErrors retries after the first attempt. With
   * the default of 3 that means up to 4 calls and 3 sleeps of 5 s each. A non-null result ends the
   * loop at once. The step's name becomes context._state, so error reports name it.
   */
  private Object retry(RestoreContext context, Callable<Object> functionToRetry, String state, RestoreSteps ordinal)
      throws RestoreException {
    Throwable nestedException = null;
    int retry = 0;

    try {
      context.enterState(state, ordinal);

      do {
        try {
          // Test hook counted per call of retry: it throws an IOException on the 1-based attempt
          // equal to the injected try number. That failure goes through the normal retry path. The
          // hook in enterState instead counts entries into the step across the whole task.
          if (_testInstance && ordinal == _testMockTestFailure && retry + 1 == _testMockTestFailureTryNumber) {
            String injectedFailure = "PartitionRestorer test hook: About to inject failure at " + context._state
                + " try number " + _testMockTestFailureTryNumber;
            LOG.info(injectedFailure);
            throw new IOException(injectedFailure);
          }
          context.proceedUnlessCancelled();
          Object result = functionToRetry.call();
          // A null result is not an exception, so the next attempt starts immediately, without the
          // sleep.
          if (result != null) {
            return result;
          }
        } catch (Exception e) {
          LOG.error(((retry == 0) ? "" : ("[Retry " + retry + "] ")) + "FAILED to " + state
              + " with Exception/AssertionError: " + e.getMessage(), e);

          nestedException = e;
          // No sleep after the last attempt, since the loop exits right after it. An interrupted
          // sleep is only logged and the next attempt still runs.
          if (retry < _maxRetriesOnConnectivityErrors) {
            try {
              Thread.sleep(_sleepDurationInMillisecondsBetweenConnectivityRetries);
            } catch (InterruptedException interrupted) {
              LOG.warn("Interrupted sleep between retries to " + state, interrupted);
            }
          }
        }
        // With a max of 3, attempts run at retry 0 through 3. After the fourth, retry becomes 4,
        // which is greater than 3, so the loop exits. It throws if any attempt threw, even when a
        // later attempt only returned null. It returns null only when no attempt threw.
        ++retry;
        if (retry > _maxRetriesOnConnectivityErrors) {
          if (nestedException != null) {
            throw restoreError("FAILED " + state + " after " + _maxRetriesOnConnectivityErrors + " retries. Exception: ",
                nestedException);
          } else {
            return null;
          }
        }
        ++context._restoreStats._retries;
      } while (true);
    } catch (final InterruptedException cancellation) {
      // Reached from enterState's cancellation check and test hook. Exceptions thrown inside the
      // loop body are taken by the inner catch and retried.
      throw restoreError("CANCELLED " + state + ". Exception: ", cancellation);
    }
  }

  /**
   * @brief Orchestrates restore using a specific backup URI.
   * @param context      restore context object
   * @param uri          the URI we'll be restoring from
   * @throws RestoreException on any failure, including cancellation
   */
  private void runRestore(RestoreContext context, final BackupFileURI uri) throws RestoreException {
    Partition partition = context._progress._partition;
    Throwable nestedException = null;
    String backupgroupPrefix = null;

    try {
      backupgroupPrefix = (String) retry(context, new Callable<Object>() {

        @Override
        public Object call() throws Exception {
          return downloadBackupPackages(context, uri);
        }
      }, "2. Downloading backup " + uri, RestoreSteps.STEP2_DOWNLOAD);

      // The restore directory is a store-type subdirectory of the partition restore path. The
      // downloaded packages sit one level up, so this clears leftovers of an earlier attempt
      // without touching the new packages.
      context.enterState("3. Removing restore directory", RestoreSteps.STEP3_REMOVE);
      removeRestoreDirectory(context);

      context.enterState("4. Decompressing and un-tarring individual backup packages", RestoreSteps.STEP4_UNTAR);
      unpackBackupPackages(context, backupgroupPrefix);

      context.enterState("5. Invoking backup-type specific restore handler - actual restore", RestoreSteps.STEP5_RESTORE);
      _backupRestorable.restorePartition(partition, context.getPartitionRestorePath());

      // Sanity check: make sure the restore left the partition at least as new as the backup.
      EspressoSCN scnAfterRestore = _backupRestorable.getPersistedSCN(partition);
      LOG.info("Persisted SCN After Restore for partition " + partition.toString() + " is " + scnAfterRestore.toString());

      // Equal SCNs pass. Only a persisted SCN older than the backup's SCN fails the restore.
      if (scnAfterRestore.compareTo(uri.getBackupSCN()) < 0) {
        // Err: recovered database too old relative to backup.
        throw (new RestoreException("Restore of partition " + partition + " and store "
            + _backupRestorable.getStoreType()
            + " FAILED by leaving partition in older state than expected. " + "Expected SCN: "
            + uri.getBackupSCN() + " or newer. Actual SCN: " + scnAfterRestore));
      }
    } catch (Exception e) {
      LOG.warn("Exception while " + context._state + ": " + e);
      nestedException = e;
    } finally {
      // Keep the failing step's name before the cleanup steps overwrite _state. The rethrown error
      // must name where the restore failed, not the cleanup.
      String savedState = context._state;
      // With _inCleanup set, enterState no longer throws on cancellation, so a cancelled restore
      // still removes its files.
      context._inCleanup = true;

      try {
        context.enterState("6. Remove restore directory", RestoreSteps.STEP6_REMOVE);
        removeRestoreDirectory(context);
      } catch (Exception e) {
        // Squelch rm errors, though if we are leaving garbage behind probably other things are wrong.
      }

      try {
        // A null prefix means the download step never returned one, so there are no packages known
        // to remove.
        if (backupgroupPrefix != null) {
          context.enterState("7. Remove backupgroup packages", RestoreSteps.STEP7_CLEANUP);
          removeBackupgroupPackages(context, backupgroupPrefix);
        }
      } catch (Exception e) {
        // Squelch rm errors, though if we are leaving garbage behind probably other things are wrong.
      }

      // Cleanup is not retried.
      context._inCleanup = false;

      // Rethrow the original failure; cleanup failures are ignored.
      if (nestedException != null) {
        // A RestoreException keeps its own message. Anything else is wrapped with the saved step
        // name.
        if (nestedException instanceof RestoreException) {
          throw (RestoreException) nestedException;
        } else {
          throw restoreError("Exception while " + savedState + ": ", nestedException);
        }
      }
    }
  }

  /**
   * @brief Fetches backup package files from remote or local URI location and stores them into the local
   * restore directory of the given Espresso partition.
   * @param context restore context
   * @param uri backup URI
   * @return a prefix for backupgroup file names to uniquely identify them
   * @throws Exception if anything goes down
   */
  private String downloadBackupPackages(RestoreContext context, BackupFileURI uri) throws Exception {
    // The prefix keeps everything before "generation_". For example,
    // "/bk/db/3/mysql_generation_12.tgz" gives "/bk/db/3/mysql_". A path without "generation_"
    // makes indexOf return -1 and substring throws, which retry treats as a failed attempt.
    String backupgroupPrefix = extractBackupgroupFilePrefix(uri.getBackupFilePath());
    BackupTask.ensureDirectoryExists(context.getPartitionRestorePath());

    // The "localhost" branch uses cp -n, which leaves same-named files already in the restore
    // directory in place.
    if ((_testInstance && _localBackupFetchForTestingOnly) || uri.getBackupHostName().equals("localhost")) {
      // Local copy for tests or backups on this host.
      BashCommandExecutor.executeShortBashCommand("cp -n " + shellQuote(backupgroupPrefix) + "* "
          + shellQuote(context.getPartitionRestorePath()), "test-copy local backup packages " + backupgroupPrefix,
          BashCommandExecutor.BashExecOption.LOG_OUTPUT, LOG, BashCommandExecutor.ProcessStream.OUTPUT);
    } else { // Remote: stream the packages through the admin port.
      BackupResponse response = null;
      Exception nestedException = null;
      try {
        response =
            _streamer.fetchStreamedData(uri, _adminPort, backupgroupPrefix + "*", new File(context.getPartitionRestorePath()));
      } catch (Exception e) {
        nestedException = e;
      } finally {
        if (nestedException != null) {
          throw restoreError("Unable to download backup " + uri.toString() + " using admin port " + _adminPort + ".",
              nestedException);
        } else {
          // An empty transfer counts as a failed download, so retry tries again like any other
          // exception.
          if (response == null || response.bytesRead <= 0) {
            throw restoreError("Unable to download backup " + uri.toString() + " using admin port " + _adminPort
                + ". Null or empty response.");
          }
        }
      }
    }

    // Build the local path prefix of the downloaded backupgroup package files,
    // for later removal at the end of the restore operation.
    String filePattern = backupgroupPrefix;
    // Returns the local counterpart of the prefix. "/bk/db/3/mysql_" becomes "<partition restore
    // path>/mysql_". Without any "/", lastIndexOf gives -1 + 1 = 0 and the prefix is kept whole.
    int relativeFilePortionIndex = filePattern.lastIndexOf("/") + 1;
    if (relativeFilePortionIndex > 0) {
      filePattern = filePattern.substring(relativeFilePortionIndex);
    }
    return context.getPartitionRestorePath() + "/" + filePattern;
  }

  public static String extractBackupgroupFilePrefix(String backupFilePath) throws Exception {
    return backupFilePath.substring(0, backupFilePath.indexOf("generation_"));
  }

  /**
   * Quotes a value as a single literal word for the shell; a glob suffix may follow it unquoted.
   */
  private static String shellQuote(String value) {
    // Wraps the value in single quotes and turns each embedded quote into '\''. For example, a'b
    // becomes 'a'\''b'. A following "*" stays outside the quotes so the shell still expands it.
    return "'" + value.replace("'", "'\\''") + "'";
  }

  /**
   * @brief Removes the personal restore directory for the requested partition under the main restore directory.
   */
  private void removeRestoreDirectory(final RestoreContext context) throws IOException {
    BashCommandExecutor.executeShortBashCommand(REMOVE_RESTORE_DIRECTORY_BIN + shellQuote(context.getRestorePath()),
        "remove restore directory of " + "partition " + context._progress._partition + " store "
            + _backupRestorable.getStoreType(), BashCommandExecutor.BashExecOption.LOG_OUTPUT, LOG,
        BashCommandExecutor.ProcessStream.OUTPUT);
  }

  private void removeBackupgroupPackages(final RestoreContext context, String backupgroupPrefix) throws IOException {
    // The glob only matches names ending in a dot plus a three-letter extension starting with t,
    // such as ".tgz" or ".tar". Other downloaded files stay.
    BashCommandExecutor.executeShortBashCommand(REMOVE_BACKUPGROUP_PACKAGES_BIN + shellQuote(backupgroupPrefix) + "*.t??",
        "remove restore packages of " + "partition " + context._progress._partition + " store "
            + _backupRestorable.getStoreType(), BashCommandExecutor.BashExecOption.LOG_OUTPUT, LOG,
        BashCommandExecutor.ProcessStream.OUTPUT);
  }

  /**
   * @brief Finds and decompresses all packages of the backupgroup, i.e. the files in the partition restore
   * directory whose path starts with the backupgroup prefix, into the local restore directory.
   *
   * @param context restore context
   * @param backupgroupPrefix backup ID prefix
   * @throws IOException if file IO has a problem
   * @throws InterruptedException if cancelled out
   */
  private void unpackBackupPackages(final RestoreContext context, final String backupgroupPrefix) throws IOException,
      InterruptedException {
    final String restoreDirectoryName = context.getRestorePath();
    final File backupgroupPackagesDirectory = new File(context.getPartitionRestorePath());
    final File restoreDirectory = new File(restoreDirectoryName);

    // Select all packages in dir yielded by initial download
    FilenameFilter backupgroupFilter = new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        // Matches against the prefix returned by downloadBackupPackages. The match relies on that
        // prefix having the same absolute form that getAbsolutePath gives, so the restore path
        // needs to be absolute.
        String absoluteName = dir.getAbsolutePath() + "/" + name;
        boolean match = absoluteName.startsWith(backupgroupPrefix);
        LOG.debug((match ? "Including" : "Filtering out") + " backup package \"" + absoluteName
            + "\" given backupgroupPrefix \"" + backupgroupPrefix + "\".");
        return match;
      }
    };

    // Decompress all partition packages that are in the backupgroup directory.
    for (String packagename : backupgroupPackagesDirectory.list(backupgroupFilter)) {
      context.proceedUnlessCancelled();

      LOG.info("Decompressing backup archive " + packagename);
      // mkdir returns false once the directory exists. Repeating it for each package is harmless.
      boolean mkdirResult = restoreDirectory.mkdir();
      LOG.debug("mkdir for " + restoreDirectory.getCanonicalPath() + " returned " + mkdirResult);

      PackageManagerViaBash.decompressAndExtractArchive(new File(context.getPartitionRestorePath() + '/' + packagename),
          restoreDirectory, true, LOG);
    }
  }

  /**
   * @brief Asynchronous message callback that collects the replies to an on-demand backup request;
   *        a timeout is recorded as a "Timeout" message.
   */
  public static class OnDemandBackupResponseHandler extends AsyncCallback {
    /**
     * Replies and timeouts are appended under the instance lock. getResponses hands out the live
     * list, not a snapshot.
     */
    private final List<AtomicReference<Message>> _references = new ArrayList<AtomicReference<Message>>();

    @Override
    public synchronized void onTimeOut() {
      // A timeout is stored as a synthetic message built from the string "Timeout", so callers see
      // it among the normal replies.
      _references.add(new AtomicReference<Message>(new Message(BackupMessageHandlerFactory.MSG_TYPE, "Timeout")));
      LOG.warn("Received timeout");
    }

    @Override
    public synchronized void onReplyMessage(Message message) {
      _references.add(new AtomicReference<Message>(message));
      LOG.info("Received Message: " + message);
    }

    public synchronized List<AtomicReference<Message>> getResponses() {
      return this._references;
    }
  }

  /**
   * @brief Asks the host owning the master of the partition to take a fresh backup; if no master
   *        can be reached, the request is sent to all slaves instead.
   * @throws InterruptedException if cancelled out
   */
  private void invokeRemoteOnDemandBackup(RestoreContext context) throws RestoreException, InterruptedException {
    Partition partition = context._progress._partition;
    try {
      // Entering the step first lets a cancellation stop the request before any message is sent.
      context.enterState("8. Taking on-demand backup", RestoreSteps.STEP8_ONDEMAND);
      // Request a backup from the master
      invokeRemoteOnDemandBackup(context, getCriteria(partition, "MASTER"));
    } catch (SchedulerMessagingException messagingException) {

      // We are not able to send a message to the master, ask all slaves to take a backup
      LOG.warn("Cannot find a Master partition for on-demand backup of " + "partition " + partition, messagingException);
      LOG.info("Will try to send on-demand backup request to all SLAVES " + "for partition " + partition + " and store "
          + _backupRestorable.getStoreType());
      try {
        // The slaves are asked only when sending to the master failed with
        // SchedulerMessagingException. Other errors propagate unchanged.
        invokeRemoteOnDemandBackup(context, getCriteria(partition, "SLAVE"));
      } catch (SchedulerMessagingException e) {
        throw restoreError("Error while sending OnDemand backup request to all SLAVES " + "for partition " + partition, e);
      }
    }
  }

  private static Criteria getCriteria(Partition partition, String state) {
    final Criteria recipientCriteria = new Criteria();
    // "%" matches any instance. setSelfExcluded(false) lets this host receive the request too if
    // it holds the partition in the requested state.
    recipientCriteria.setInstanceName("%"); // Any instance
    recipientCriteria.setRecipientInstanceType(InstanceType.PARTICIPANT);
    recipientCriteria.setResource(partition.getDbName());
    recipientCriteria.setPartition(partition.toString());
    recipientCriteria.setSessionSpecific(true);
    recipientCriteria.setPartitionState(state);
    recipientCriteria.setSelfExcluded(false);
    return recipientCriteria;
  }

  /**
   * @brief Sends a message that requests backup to be taken on every partition specified by
   *        given criteria.
   * @throws SchedulerMessagingException if the message cannot be sent
   */
  private void invokeRemoteOnDemandBackup(RestoreContext context, Criteria recipientCriteria) throws RestoreException,
      InterruptedException, SchedulerMessagingException {
    Partition partition = context._progress._partition;
    if (_schedulerClusterMessenger == null) {
      throw restoreError("FAILED to invoke a remote on-demand backup needed to restore " + "partition " + partition
          + " and store " + _backupRestorable.getStoreType() + " because message service config not set.");
    }
    // Recorded before the send, so the stats show an attempt even if sending fails.
    context._restoreStats._onDemandBackup = true;

    // Pick the message type matching the store type to back up.
    BackupRestorableType storeType = _backupRestorable.getStoreType();
    String messageType;
    if (storeType.equals(BackupRestorableType.MySQL)) {
      messageType = BackupMessageHandlerFactory.MSG_TYPE;
    } else if (storeType.equals(BackupRestorableType.Indexes)) {
      messageType = BackupIndexMessageHandlerFactory.MSG_TYPE;
    } else {
      // Only MySQL and Indexes stores have a backup message type. Other types fail before anything
      // is sent.
      throw new RestoreException("Don't know how to backup storeType " + storeType);
    }
    _schedulerClusterMessenger.sendUtilitySchedulerMessage(partition, recipientCriteria, messageType, true // run now: a queued job's status is its last run's
        );
  }

  private RestoreException restoreError(String message) {
    LOG.warn(message);
    return new RestoreException(message);
  }

  private RestoreException restoreError(String message, Throwable throwable) {
    LOG.warn(message, throwable);

    return new RestoreException(message, throwable);
  }

  private RestoreException restoreError(String message, Throwable throwable, Throwable throwable2) {
    LOG.warn(message, throwable);

    return new RestoreException(message, throwable, throwable2);
  }

  //
  // Hooks for unit-test-specific code
  //
  public static RestoreTask buildTestInstance(BackupFileURIHandler uriHandler,
      StatsNotifier<RestoreStatsCollector> notifier, String testRestorePath,
      ClusterMessagingService messagingService, BackupRestorable backupRestorable,
      ConcurrentHashMap<Partition, LongRunningJobProgress> inflightBackupRestoreMap, StreamingHelper streamer,
      ClusterStateViewer clusterStateViewer) throws IOException {
    boolean testInstance = true;
    Config config = new Config();
    config.setRestorePath(testRestorePath);
    // 100 ms between retries instead of 5 s keeps failure-injection tests short.
    config.setSleepDurationInMillisecondsBetweenConnectivityRetries(100);

    final RestoreTask partitionRestorer =
        new RestoreTask(config.build(), backupRestorable, uriHandler, notifier, inflightBackupRestoreMap, streamer,
            clusterStateViewer, testInstance);

    partitionRestorer.setMessagingService(messagingService);

    return partitionRestorer;
  }

  public void setLocalBackupFetchForTestingOnly(boolean localBackupFetch) {
    // Ignored unless this is a test instance, so production restores never take the local-copy
    // path.
    if (_testInstance) {
      _localBackupFetchForTestingOnly = localBackupFetch;
    }
  }

  public void setInjectTestFailure(RestoreSteps failStep, int tryNumber) {
    if (_testInstance) {
      _testMockTestFailure = failStep;
      _testMockTestFailureTryNumber = tryNumber;
      // Reset to 1 so the first entry into the step counts as try number 1.
      _testMockTestFailureCurrentTryNumber = 1;
    }
  }

  public StatsNotifier<RestoreStatsCollector> getRestoreStatsNotifier() {
    return _statsNotifier;
  }

  public BackupRestorable getBackupRestorable() {
    return _backupRestorable;
  }

  public static class StaticConfig {
    private final String _restorePath;
    private final int _adminPort;
    private final int _sleepDurationInMillisecondsBetweenConnectivityRetries;
    private final int _maxRetriesOnConnectivityErrors;
    private final boolean _disableOnDemandBackups;
    private final int _onDemandBackupTimeoutMilliseconds;
    private final int _monitoringWindowSize;
    private final int _maximumDegreeOfParallelism;

    public StaticConfig(String restorePath, int adminPort, int sleepDurationInMillisecondsBetweenConnectivityRetries,
        int maxRetriesOnConnectivityErrors, boolean disableOnDemandBackups, int onDemandBackupTimeoutMilliseconds,
        int monitoringWindowSize, int maximumDegreeOfParallelism) {
      _restorePath = restorePath;
      _adminPort = adminPort;
      _sleepDurationInMillisecondsBetweenConnectivityRetries = sleepDurationInMillisecondsBetweenConnectivityRetries;
      _maxRetriesOnConnectivityErrors = maxRetriesOnConnectivityErrors;
      _disableOnDemandBackups = disableOnDemandBackups;
      _onDemandBackupTimeoutMilliseconds = onDemandBackupTimeoutMilliseconds;
      _monitoringWindowSize = monitoringWindowSize;
      _maximumDegreeOfParallelism = maximumDegreeOfParallelism;
    }

    public String getRestorePath() {
      return _restorePath;
    }

    public int getAdminPort() {
      return _adminPort;
    }

    public int getSleepDurationInMillisecondsBetweenConnectivityRetries() {
      return _sleepDurationInMillisecondsBetweenConnectivityRetries;
    }

    public int getMaxRetriesOnConnectivityErrors() {
      return this._maxRetriesOnConnectivityErrors;
    }

    public int getOnDemandBackupTimeoutMilliseconds() {
      return this._onDemandBackupTimeoutMilliseconds;
    }

    public int getMonitoringWindowSize() {
      return _monitoringWindowSize;
    }

    public int getMaximumDegreeOfParallelism() {
      return _maximumDegreeOfParallelism;
    }

    public boolean getDisableOnDemandBackups() {
      return _disableOnDemandBackups;
    }
  }

  public static class Config implements ConfigBuilder<StaticConfig> {
    private String _restorePath;
    private int _adminPort = 12919;
    private int _sleepDurationInMillisecondsBetweenConnectivityRetries = 5 * 1000; // 5 secs
    /**
     * 3 retries means up to 4 attempts per step.
     */
    private int _maxRetriesOnConnectivityErrors = 3;
    private boolean _disableOnDemandBackups = false;
    private int _onDemandBackupTimeoutMilliseconds = 600000; // 10 minutes
    private int _monitoringWindowSize = 0;
    private int _maximumDegreeOfParallelism = 10;

    @Override
    public StaticConfig build() {
      return new StaticConfig(_restorePath, _adminPort, _sleepDurationInMillisecondsBetweenConnectivityRetries,
          _maxRetriesOnConnectivityErrors, _disableOnDemandBackups, _onDemandBackupTimeoutMilliseconds,
          _monitoringWindowSize, _maximumDegreeOfParallelism);
    }

    public String getRestorePath() {
      return this._restorePath;
    }

    public void setRestorePath(String restorePath) {
      this._restorePath = restorePath;
    }

    public int getAdminPort() {
      return this._adminPort;
    }

    public void setAdminPort(int adminPort) {
      this._adminPort = adminPort;
    }

    public int getSleepDurationInMillisecondsBetweenConnectivityRetries() {
      return this._sleepDurationInMillisecondsBetweenConnectivityRetries;
    }

    public void setSleepDurationInMillisecondsBetweenConnectivityRetries(
        int sleepDurationInMillisecondsBetweenConnectivityRetries) {
      this._sleepDurationInMillisecondsBetweenConnectivityRetries =
          sleepDurationInMillisecondsBetweenConnectivityRetries;
    }

    public int getMaxRetriesOnConnectivityErrors() {
      return this._maxRetriesOnConnectivityErrors;
    }

    public void setMaxRetriesOnConnectivityErrors(int maxRetriesOnConnectivityErrors) {
      this._maxRetriesOnConnectivityErrors = maxRetriesOnConnectivityErrors;
    }

    public int getOnDemandBackupTimeoutMilliseconds() {
      return this._onDemandBackupTimeoutMilliseconds;
    }

    public void setOnDemandBackupTimeoutMilliseconds(int onDemandBackupTimeoutMilliseconds) {
      this._onDemandBackupTimeoutMilliseconds = onDemandBackupTimeoutMilliseconds;
    }

    public int getMonitoringWindowSize() {
      return _monitoringWindowSize;
    }

    public void setMonitoringWindowSize(int monitoringWindowSize) {
      _monitoringWindowSize = monitoringWindowSize;
    }

    public int getMaximumDegreeOfParallelism() {
      return _maximumDegreeOfParallelism;
    }

    public void setMaximumDegreeOfParallelism(int maximumDegreeOfParallelism) {
      _maximumDegreeOfParallelism = maximumDegreeOfParallelism;
    }

    public boolean isDisableOnDemandBackups() {
      return _disableOnDemandBackups;
    }

    public void setDisableOnDemandBackups(boolean disableOnDemandBackups) {
      _disableOnDemandBackups = disableOnDemandBackups;
    }
  }

}
