package com.linkedin.espresso.storagenode.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.backuprestore.BackupPathResolver;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;
import com.linkedin.espresso.storagenode.cluster.BackupIndexMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.BackupMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.PartitionToProcessOnDemand;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTaskBase;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTaskClusterMessenger;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;
import com.linkedin.espresso.store.backuprestore.BackupRestorable;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;
import com.linkedin.espresso.store.backuprestore.BackupRestoreProgress;
import com.linkedin.helix.ClusterMessagingService;
import com.linkedin.helix.Criteria;
import com.linkedin.helix.InstanceType;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Main class of a Backup Task.
 */
public class BackupTask extends SchedulerTaskBase {
  public static final Logger LOG = Logger.getLogger(BackupTask.class.getName());

  private final BackupFileURIHandler _uriHandler;
  private final BackupPathResolver _pathResolver;
  private final BackupRestorable _backupRestorable;
  private final boolean _testInstance;
  private final StreamingHelper _streamingHelper;
  private SchedulerTaskClusterMessenger _schedulerClusterMessenger;
  private final long _blockingTimeOnPipe;
  private final long _minSecondsBetweenScheduledExecutionsPerPartition;

  /**
   * Constructor for use in production mode.
   * 
   * @param config
   *          Static configuration of the backup task handler
   * @param resolver
   *          Resolves paths used for backups per store per partition
   * @param uriHandler
   *          Handles getting and setting of current newest backup URI for a given partition and
   *          store in ZK
   * @param store
   *          Store object implementing backup related functionality
   * @param streamingHelper
   *          Producer and Consumer for MySQL and Indexes backup
   * @param minSecondsBetweenScheduledExecutionsPerPartition
   *          The minimum time since a backup was last started for this partition before it will be backed up again.
   */
  public BackupTask(StaticConfig config, BackupPathResolver resolver, BackupFileURIHandler uriHandler,
                     BackupRestorable store, StreamingHelper streamingHelper,
                     long minSecondsBetweenScheduledExecutionsPerPartition) throws IOException {
    this(config, resolver, uriHandler, store, streamingHelper, minSecondsBetweenScheduledExecutionsPerPartition, false);
  }

  /**
   * Constructor shared by production and test mode.
   */
  private BackupTask(StaticConfig config, BackupPathResolver resolver, BackupFileURIHandler uriHandler,
                     BackupRestorable store, StreamingHelper streamingHelper,
                     long minSecondsBetweenScheduledExecutionsPerPartition, boolean testInstance) throws IOException {
    // The pool has no queue and no idle core threads. Every submit needs a free or new thread, and
    // a submit past the maximum is rejected with an exception that reaches the catch at the end of
    // runTask. Each backup takes two threads, a producer and a consumer, so the default
    // parallelism of 10 gives 30 threads, enough for 15 concurrent backups.
    super(store.getStoreType().name(),
        new ThreadPoolExecutor(/* corePoolSize */ 0,
                               /* maximumPoolSize */ config.getMaximumDegreeOfParallelism() * 3,
                               /* keepAliveTime */ 0L,
                               TimeUnit.MILLISECONDS,
                               new SynchronousQueue())
    );

    this._uriHandler = uriHandler;
    this._pathResolver = resolver;
    this._backupRestorable = store;
    this._streamingHelper = streamingHelper;
    this._blockingTimeOnPipe = config.getBlockingTimeOnPipe();
    // The store shares the base class's in-flight map, so both see the same progress entries for
    // running backups.
    this._backupRestorable.setInflightBackupRestoreMap(_taskStatusMap);
    this._minSecondsBetweenScheduledExecutionsPerPartition = minSecondsBetweenScheduledExecutionsPerPartition;
    this._testInstance = testInstance;
  }

  public void setMessagingService(
      ClusterMessagingService messagingService) {
    // A null messaging service disables the check for backups already running on other nodes.
    this._schedulerClusterMessenger = (messagingService != null) ?
        new SchedulerTaskClusterMessenger(messagingService, -1L) : null;
  }
  
  @Override
  public String getTaskType() {
    // For example, a MySQL store gives the task type "MySQLBackup".
    return _backupRestorable.getStoreType().name() + "Backup";
  }

  /**
   * Perform the backup task on behalf of the given partition and wait for it
   * to finish.
   *
   * @param partition
   *        Partition being backed up
   *
   * @return Status code
   */
  @Override
  public SchedulerTask.TaskStatus runTask(Partition partition) throws UtilityTaskException {
    LOG.debug("RunBackup: Start submitting backup of partition " + partition + " and store "
        + _backupRestorable.getStoreType());

    // This blocks until the asynchronous backup finishes. Failures are logged and swallowed, and
    // the outcome is read from the status map below, which also clears the entry if the task is
    // done.
    Future<SchedulerTask.TaskStatus> future = startTaskAsynchronously(partition);
    try {
      SchedulerTask.TaskStatus probe = future.get();
      LOG.debug("RunBackup (synchronous): obtained future probe " + probe + " on behalf of partition " + partition
          + " and store " + _backupRestorable.getStoreType());
    } catch (Exception e) {
      LOG.error(
          "RunBackup (synchronous): failed to obtain future on behalf of partition " + partition
          + " and store " + _backupRestorable.getStoreType()
              + " Exception: " + e);
    }

    return getTaskStatus(partition, SchedulerTask.StatusFetchOption.CLEAN_UP_IF_DONE);
  }

  /**
   * Streams the backup data relayed through the named pipe using the
   * streaming helper.
   *
   * @param partition
   *        Partition being backed up
   * @param scn
   *        Database's system change number
   * @param pipe
   *        Named pipe through which the data for the database is relayed
   *
   * @return URI of the written backup
   */
  private BackupFileURI streamAndWriteBackupUri(Partition partition, EspressoSCN scn, NamedPipe pipe)
                                                      throws Exception {
    LOG.debug("Attempting to extract SCN number from backup of database " + partition);


    // The current time is passed as the backup's start time when streaming begins.
    BackupFileURI backupUri = _streamingHelper.streamData(partition, pipe, scn, _blockingTimeOnPipe,
                                                          System.currentTimeMillis());
    return backupUri;
  }
  
  /**
   * Return the backup root path of a partition.
   * 
   * @param partition
   *          Partition being backed up
   *
   * @return Partition backup root path
   */
  @Override
  public String getPath(Partition partition) {
    return _pathResolver.getPartitionRootPath(partition);
  }

  /**
   * Construct and return the internal backup path. Unlike {@link #getPath}, this method
   * is only used internally. The internal path extends the external path with the storeType name,
   * e.g. "MySQL" or "Indexes".
   *
   * @param partition
   *          Partition being backed up
   *
   * @return Internal backup path, which is a combination of partition backup path and
   *         path that is specific to this backup and with an extra part for the storeType name.
   */
  public String getInternalPath(Partition partition) {
    return _pathResolver.getPartitionRootPath(partition) + "/" + _backupRestorable.getStoreType().name();
  }

  /**
   * Builds a task status and logs its message at a level chosen by the status code: error for
   * ERROR and STOP_ERROR, warn for STOP_COMPLETE, info for COMPLETE, and debug with the percentage
   * otherwise.
   */
  private static class ResultBuilder {
    private final SchedulerTask.TaskStatus _status = new SchedulerTask.TaskStatus();
    private Exception _exceptionToLog;

    public ResultBuilder() {
    }

    public ResultBuilder setStatusCode(SchedulerTask.StatusCode statusCode) {
      _status._statusCode = statusCode;
      return this;
    }

    public ResultBuilder setPercentageDone(double percentageDone) {
      _status._percentageDone = percentageDone;
      return this;
    }

    public ResultBuilder setTimeIntervalInSeconds(long timeIntervalInSeconds) {
      _status._timeIntervalInSeconds = timeIntervalInSeconds;
      return this;
    }

    public ResultBuilder setMessage(String message) {
      _status._message = message;
      return this;
    }

    public ResultBuilder setException(Exception e) {
      _exceptionToLog = e;
      return this;
    }

    /**
     * Both the message and the status code must be set. If either is missing, this logs an error
     * and returns null instead of a status.
     */
    public SchedulerTask.TaskStatus log() {
      if (null == _status._message) {
        LOG.error("Missing human-readable message in backup status.");
        return null;
      }

      if (null == _status._statusCode) {
        LOG.error("Missing status code in backup status.");
        return null;
      }

      switch (_status._statusCode) {
        case ERROR:
        case STOP_ERROR:
          if (_exceptionToLog != null) {
            LOG.error(_status._message, _exceptionToLog);
          } else {
            LOG.error(_status._message);
          }
          break;
        case STOP_COMPLETE:
          LOG.warn(_status._message);
          break;
        case COMPLETE:
          LOG.info(_status._message);
          break;
        default:
          LOG.debug(_status._message + " progress " + _status._percentageDone + "%");
          break;
      }

      return _status;
    }
  }

  /**
   * Perform the backup of files for a given database and partition on local disk.
   *
   * @param progress
   *        Partition to be backed up and details
   */
  @Override
  public SchedulerTask.TaskStatus runTask(LongRunningJobProgress progress) {
    Partition partition = progress._partition;

    // An unbackupable partition is reported as COMPLETE at 100%, so the scheduler treats it as
    // done rather than failed.
    if (!_backupRestorable.isBackupable(partition)) {
      // Elapsed time is truncated to whole seconds, for example 2999 ms becomes 2 s.
      return new ResultBuilder()
          .setStatusCode(SchedulerTask.StatusCode.COMPLETE)
          .setPercentageDone(100.0)
          .setMessage("Skipping backup of unbackupable partition " + partition + " and store "
              + _backupRestorable.getStoreType())
          .setTimeIntervalInSeconds((System.currentTimeMillis() - progress._startTime) / 1000)
          .log();
    }
    
    NamedPipe pipe = null;
    Future<Void> backupProducerThread = null;
    Future<BackupFileURI> backupConsumerThread = null;
    
    try {
      LOG.info("RunBackup: Looking up newest backup URI for partition " + partition
          + " and store " + _backupRestorable.getStoreType().name());
      BackupFileURI backupUri = _uriHandler.getBackupURI(partition, _backupRestorable.getStoreType());
      LOG.info("RunBackup: Newest backup URI for partition " + partition + " and store "
          + _backupRestorable.getStoreType().name() + ": " + backupUri);

      String backupParentDirectory = getPath(partition);

      EspressoSCN scn = _backupRestorable.getPersistedSCN(partition);
      LOG.info("RunBackup: Read SCN for partition " + partition + " and store "
          + _backupRestorable.getStoreType().name() + ": "
          + scn);

      // A missing or invalid SCN fails the backup before any directory, pipe or thread is created.
      if (scn == null || !scn.isValidSCN()) {
        return backupError("FAILED to back up partition " + partition + " and store "
            + _backupRestorable.getStoreType().name()
            + " because persisted SCN returned by store is invalid: " + scn);
      }

      // The cancel flag is checked first so that a cancel during the earlier, possibly slow
      // lookups skips the remote query. An existing backup is needed to skip at all. On-demand
      // partitions are always backed up, even when a recent backup exists or another node is busy
      // with them.
      if (!progress._cancelled &&  // Check cancel here in case earlier step takes time
          (backupUri != null &&
              !(partition instanceof PartitionToProcessOnDemand) &&
              (isNewestBackupNewEnough(partition, scn, backupUri) ||
                  isAnotherStorageNodeAlreadyBackingUpThisPartition(partition)))) {
        // In production this is always true. A test instance proceeds with the backup anyway
        // unless the check was turned on.
        if (makeRedundantBackupCheck()) {
          return new ResultBuilder()
              .setStatusCode(SchedulerTask.StatusCode.COMPLETE)
              .setPercentageDone(100.0)
              .setMessage("Skipping backup of partition " + partition + " and store "
                  + _backupRestorable.getStoreType().name() + ". Current database SCN is "
                  + scn + " compared to newest backup SCN " + backupUri.getBackupSCN())
              .setTimeIntervalInSeconds((System.currentTimeMillis() - progress._startTime) / 1000)
              .log();
        }
      }

      // The directory is created only when the task is still running.
      if (!progress._cancelled) {
        ensureDirectoryExists(backupParentDirectory);
      }

      LOG.info("RunBackup: Prerequisites good. About to start backup of partition "
          + partition + " and store " + _backupRestorable.getStoreType().name()
          + " with SCN " + scn);

      // The pipe is closed in the finally block on every path out of this method, including cancel
      // and error.
      pipe = new NamedPipe(backupParentDirectory, _backupRestorable.getStoreType().name());
      if (!progress._cancelled) {
        // Start the backup producer and consumer

        backupProducerThread = _threadpool.submit(
            new BackupProducerThread(partition, pipe, backupParentDirectory));

        backupConsumerThread = _threadpool.submit(new BackupConsumerThread(partition, scn, pipe));
      }

      boolean producerRunning = true;
      boolean consumerRunning = true;

      // This loop polls every 5 ms until both futures are done, the task is cancelled, or one of
      // them fails. It only returns from inside; there is no exit by iteration count.
      for (int iterations = 0; ; ++iterations) {
        // Poll producer and consumer until both are done or the task is cancelled.
        // Implementations that don't support cancel simply pass through until they are done.
        boolean isUriPublished = false;
        Exception ex = null;
        try {
          // isRunning calls get() on a finished future, so a producer or consumer failure surfaces
          // here as an ExecutionException instead of going unnoticed.
          producerRunning = isRunning(backupProducerThread);
          consumerRunning = isRunning(backupConsumerThread);
        } catch (Exception e) {
            ex = e;
              return backupError("Error while performing backup for partition " + partition.toString(), e);
        } finally {
          // The finally block runs before the return in the catch takes effect, so on a failure
          // both futures are cancelled with interruption before the error status is returned.
          if (progress._cancelled || ex != null) {
            if (backupProducerThread != null) backupProducerThread.cancel(true);
            producerRunning = false;
            if (backupConsumerThread != null) backupConsumerThread.cancel(true);
            consumerRunning = false;
          }
        }
       
        // The futures were already cancelled in the finally above. This reports the stop with 0%
        // done, whatever progress was actually made.
        if (progress._cancelled) {
          return new ResultBuilder()
              .setStatusCode(SchedulerTask.StatusCode.STOP_COMPLETE)
              .setPercentageDone(0)
              .setTimeIntervalInSeconds((System.currentTimeMillis() - progress._startTime) / 1000)
              .setMessage("Cancelled backup of partition " + partition + " and store "
                  + _backupRestorable.getStoreType() + " per scheduler request.")
              .log();
        }
        
        if (iterations % 100 == 0 && LOG.isDebugEnabled()) {
          LOG.debug("Number of iterations: " + iterations + ". Producer is"
              + (producerRunning ? "" : " not") + " running and consumer is " + (consumerRunning ? "" : " not") + " running."
              + " Backup for partition " + partition + " and store "
              + _backupRestorable.getStoreType().name() + " is not cancelled.");
        }

        // Both futures are done and neither threw, so this get() returns at once with the
        // consumer's URI.
        if (!producerRunning && !consumerRunning) {
          LOG.debug("Producer, Consumer is not running. Will try to publish the backup URI for " + partition.toString() + " now.");

          // Backup complete. Publish the backup URI to ZK.
          BackupFileURI uriToPublishZK = backupConsumerThread.get();
          if (uriToPublishZK != null) {
            LOG.info("Publishing backup URI: \"" + uriToPublishZK + "\"");

            _uriHandler.setBackupURI(partition, _backupRestorable.getStoreType(),
                                     uriToPublishZK);
            isUriPublished = true;
          }

          if (isUriPublished) {
            return new ResultBuilder()
                .setStatusCode(SchedulerTask.StatusCode.COMPLETE)
                .setPercentageDone(100.0)
                .setMessage("Completed backup on behalf of partition " + partition
                    + " and store " + _backupRestorable.getStoreType())
                .setTimeIntervalInSeconds((System.currentTimeMillis() - progress._startTime) / 1000)
                .log();
          } else {
            // No backup URI was produced, so there is no status to report
            return null;
          }
        }

        Thread.sleep(5L); // Sleep five milliseconds to give other threads a chance.
      }

    } catch (Exception e) {
      return backupError("Backup FAILED on behalf of partition " + partition
          + " and store " + _backupRestorable.getStoreType()
          + " with exception " + e.getMessage(), e);
    } finally {
      // A failure to close the pipe is only logged. It never changes the status being returned.
      try {
        if (pipe != null)   pipe.close();
      } catch (IOException e) {
        LOG.warn("Exception closing the named pipe " + pipe.getFullPath(), e);
      }
    }

  }


  /**
   * Return true if the backup thread is running, otherwise reports completion, raising
   * an exception if it failed.
   *
   *
   * @param thread
   */
  private boolean isRunning(Future<?> thread) throws InterruptedException, ExecutionException {
    // A null future counts as finished. When cancellation stopped the threads from being
    // submitted, the loop therefore sees both as stopped.
    if (thread == null) {
      return false;
    }
    boolean isRunning = !thread.isDone();
    if (!isRunning) {
      thread.get();
    }
    return isRunning;
  }

  /**
   * Implementations can cancel inflight backup, if they choose to. If not implemented,
   * cancel is ignored and backup continues to completion.
   *
   * @param progress
   *        Partition to stop backup and details
   */
  @Override
  public void cancelTask(LongRunningJobProgress progress) {
    Partition partition = progress._partition;
    LOG.info("CancelBackup: Proceeding to stop backup of partition " + partition
        + " and store " + _backupRestorable.getStoreType());
    _backupRestorable.cancelBackup(partition);
  }

  public ConcurrentHashMap<Partition, LongRunningJobProgress> getInflightBackupRestoreMap() {
    return _taskStatusMap;
  }

  @Override
  protected LongRunningJobProgress buildTaskProgress(Partition partition) {
    return new BackupRestoreProgress(partition, BackupRestoreProgress.OperationType.BACKUP);
  }

  /**
   * Get the backup progress of the input partition from the store.
   *
   * @param partition
   *        Partition being backed up
   * @return Backup progress reported by the store
   */
  @Override
  protected double getTaskProgress(Partition partition) {
    return _backupRestorable.getBackupProgress(partition);
  }

  /**
   * The backup is new enough if it holds exactly the current SCN, or if it started within the
   * minimum interval. A start time of 0 or less is treated as unknown and fails the time test. For
   * example, with 3600 seconds and a backup started 1800 s ago, 1,800,000 ms is below 3,600,000
   * ms, so it returns true.
   */
  private boolean isNewestBackupNewEnough(Partition partition, EspressoSCN currentSCN,
                                          BackupFileURI newestBackup) {
    if (newestBackup == null || currentSCN == null) {
      return false;
    }

    if (newestBackup.getBackupSCN().compareTo(currentSCN) == 0) {
      return true;
    }

    File file = new File(newestBackup.getBackupFilePath());
    // This holds the backup's start timestamp in UTC millis, derived from the backup file name,
    // not an age.
    long ageOfNewestBackupInUtcMillis =
        _pathResolver.getBackupStartedTimeUtcMillis(partition, file.getName());
    long now = System.currentTimeMillis();

    // Test instances pass 0 seconds, so only an equal SCN makes the newest backup new enough,
    // unless the start time lies ahead of now.
    if (ageOfNewestBackupInUtcMillis > 0 &&
        now - ageOfNewestBackupInUtcMillis < _minSecondsBetweenScheduledExecutionsPerPartition * 1000) {
      LOG.info("Newest backup URI new enough by time; now=\"" + now + "\" uri=\"" + newestBackup + "\"");
      return true;
    }
    return false;
  }

  /**
   * Without a messaging service this always reports false, and the remote check never prevents a
   * backup.
   */
  private boolean isAnotherStorageNodeAlreadyBackingUpThisPartition(Partition partition) {
    if (_schedulerClusterMessenger == null) {
      return false;
    }

    BackupRestorableType storeType = _backupRestorable.getStoreType();
    // The assert only runs with assertions enabled. Otherwise any store type other than MySQL
    // falls through to the index message type.
    assert (storeType.equals(BackupRestorableType.MySQL) || storeType.equals(BackupRestorableType.Indexes));
    String messageType = storeType.equals(BackupRestorableType.MySQL) ?
        BackupMessageHandlerFactory.MSG_TYPE : BackupIndexMessageHandlerFactory.MSG_TYPE;

    return _schedulerClusterMessenger.isRemoteTaskInProgress(partition,
        getCriteria(partition, "SLAVE"), messageType);
  }

  /**
   * Selects every participant instance that holds this partition of the database in the given
   * state, in the current session, excluding this node.
   */
  private static Criteria getCriteria(Partition partition, String state) {
    Criteria recipientCriteria = new Criteria();
    recipientCriteria.setInstanceName("%");
    recipientCriteria.setRecipientInstanceType(InstanceType.PARTICIPANT);
    recipientCriteria.setResource(partition.getDbName());
    recipientCriteria.setPartition(partition.toString());
    recipientCriteria.setSessionSpecific(true);
    recipientCriteria.setPartitionState(state);
    recipientCriteria.setSelfExcluded(true);
    return recipientCriteria;
  }

  /**
   * @param directory
   *        Directory to be created if it does not exist.
   */
  public static void ensureDirectoryExists(String directory) throws IOException {
    File file = new File(directory);

    if (file.exists()) {
      LOG.debug("Backup directory " + directory + " exists.");
      return;
    }

    createDirectory(directory, file);

  }

  /**
   * mkdirs also returns false when the directory already exists. The second existence check
   * tolerates another thread or process creating it between the check and this call. Being static
   * and synchronized, it serialises creation only within this JVM.
   */
  private static synchronized void createDirectory(String directory, File file) throws IOException {
    if (!file.mkdirs()) {
      String errorMessage = "Failed to create directory " + directory + ". Checking if another backup or restore task handler's thread created the directory in the meantime (race condition).";
      LOG.warn(errorMessage);

      if (file.exists()) {
        LOG.warn("Backup directory " + directory + " exists after second check (after not existing initially)."
                + "Has another backup or restore task handler created the directory?");
      } else {
        throw new IOException(errorMessage);
      }
    }
  }

  private static SchedulerTask.TaskStatus backupError(String errorMessage, Exception innerException) {
    return new ResultBuilder()
        .setStatusCode(SchedulerTask.StatusCode.ERROR)
        .setMessage(errorMessage)
        .setException(innerException)
        .log();
  }

  private SchedulerTask.TaskStatus backupError(String errorMessage) {
    return new ResultBuilder()
        .setStatusCode(SchedulerTask.StatusCode.ERROR)
        .setMessage(errorMessage)
        .log();
  }

/*
 * Simple class describing the threads involved in backup
 */
  private class BackupProducerThread implements Callable<Void> {
    private final Partition _partition;
    private final String _backupParentDirectory;
    private final NamedPipe _pipe;

    public BackupProducerThread(Partition partition, NamedPipe pipe, String backupParentDirectory) {
      _partition = partition;
      _pipe = pipe;
      _backupParentDirectory = backupParentDirectory;
    }

    /**
     * Runs on the pool and hands the pipe to the store, which feeds the data that the consumer
     * streams out.
     */
    public Void call() throws Exception {
      _backupRestorable.backupPartition(_partition, _pipe, _backupParentDirectory);
      return null;
    }
  }
  private class BackupConsumerThread implements Callable<BackupFileURI> {
    private final Partition _partition;
    private final NamedPipe _pipe;
    private final EspressoSCN _scn;

    public BackupConsumerThread(Partition partition, EspressoSCN scn, NamedPipe pipe) {
      _partition = partition;
      _pipe = pipe;
      _scn = scn;
    }

    /**
     * Runs on the pool. Its result is the URI that is published once both threads finish.
     */
    public BackupFileURI call() throws Exception {
      return streamAndWriteBackupUri(_partition, _scn, _pipe);
    }
  }

  /**
   * In a test instance, makeRedundantBackupCheck returns this value; in
   * production it always returns true.
   */
  private boolean _makeRedundantBackupCheckTestInstance = false;
  public void makeRedundantBackupCheckInTestInstance(boolean makeCheck) {
    _makeRedundantBackupCheckTestInstance = makeCheck;
  }

  private boolean makeRedundantBackupCheck() {
    if (!_testInstance) {
      // In non-test mode
      return true;
    }
    return _makeRedundantBackupCheckTestInstance;
  }

  /*
   * Utility class to supply backup configuration prior to instance instantiation
   */
  public static class StaticConfig {
    private final String _backupPath;
    private final int _maximumDegreeOfParallelism;
    private final long _blockingTimeOnPipe;

    public StaticConfig(String backupPath, int maximumDegreeOfParallelism, long blockingTimeOnPipe) {
      _backupPath = backupPath;
      _maximumDegreeOfParallelism = maximumDegreeOfParallelism;
      _blockingTimeOnPipe = blockingTimeOnPipe;
    }

    public String getBackupPath() {
      return _backupPath;
    }

    public int getMaximumDegreeOfParallelism() {
      return _maximumDegreeOfParallelism;
    }

    public long getBlockingTimeOnPipe() { return _blockingTimeOnPipe; }
  }

  /**
   * Build a test instance of BackupTask.
   *
   * @param config
   *          backup config
   * @param uriHandler
   *          handles getting and setting of current newest backup URI for a given partition and
   *          store in ZK
   * @param store
   *          store abstraction for MySQL
   */
  public static BackupTask buildTestInstance(BackupTask.Config config, BackupFileURIHandler uriHandler, BackupRestorable store) throws IOException {

    // Test instances use a minimum interval of 0 seconds, so only SCN equality can skip a backup.
    BackupTask.StaticConfig staticConfig = config.build();

    BackupPathResolver resolver = new BackupPathResolver(staticConfig.getBackupPath(), store.getStoreType().name());
    StreamingHelper helper = new SingleNodeStreamer(resolver, 2);

    boolean testInstance = true;
    return new BackupTask(staticConfig, resolver, uriHandler, store,
        helper, 0L, testInstance);
  }


  /**
   * Build a test instance of BackupTask.
   *
   * @param config
   *          backup config
   * @param uriHandler
   *          handles getting and setting of current newest backup URI for a given partition and
   *          store in ZK
   * @param store
   *          store abstraction for MySQL for indexes
   * @param helper
   *          a producer and consumer for MySQL and Indexes related backup
   */
  public static BackupTask buildTestInstance(BackupTask.Config config, BackupFileURIHandler uriHandler, BackupRestorable store, StreamingHelper helper) throws IOException {

    BackupTask.StaticConfig staticConfig = config.build();
    BackupPathResolver resolver = new BackupPathResolver(staticConfig.getBackupPath(), store.getStoreType().name());

    boolean testInstance = true;
    return new BackupTask(staticConfig, resolver, uriHandler, store,
        helper, 0L, testInstance);
  }

  /**
   * Config class for backup util constructor use cases.
   */
  public static class Config implements ConfigBuilder<BackupTask.StaticConfig> {

    // Mandatory with no default value
    private String _backupPath;

    /**
     * Defaults apply unless set. The backup path stays null until setBackupPath is called and is
     * passed unchanged to the path resolver.
     */
    private int _maximumDegreeOfParallelism = 10;
    private long _blockingTime = 100000L;
    @Override
    public BackupTask.StaticConfig build() {
      return new BackupTask.StaticConfig(_backupPath, _maximumDegreeOfParallelism, _blockingTime);
    }

    public String getBackupPath(){ return _backupPath; }
    public void setBackupPath(String backupPath) {
      _backupPath = backupPath;
    }

    public int getMaximumDegreeOfParallelism() { return _maximumDegreeOfParallelism; }
    public void setMaximumDegreeOfParallelism(int maximumDegreeOfParallelism) { _maximumDegreeOfParallelism = maximumDegreeOfParallelism; }
    public void setBlockingTimeOnPipe(long blockingTime) {_blockingTime = blockingTime; }
    public long getBlockingTimeOnPipe() { return _blockingTime; }

  }
}
