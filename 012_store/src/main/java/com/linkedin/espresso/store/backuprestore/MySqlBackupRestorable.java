/*
 * Backs up and restores one partition's MySQL database by running a backup wrapper through bash.
 * backupPartition streams a tar archive, rate-limited by pv, into a named pipe. restorePartition
 * first drops any existing database of the same name, then unpacks a local copy. Both need a
 * BackupRestoreProgress record for the partition, placed in the shared map by the caller
 * beforehand; the record holds the child process, a cancel callback, latches and an output-line
 * count used for progress estimates. cancelBackup and cancelRestore run on other threads against
 * that same record. getPersistedSCN reads the stored watermark over plain JDBC, and Config builds
 * the immutable StaticConfig that the constructor reads.
 */
package com.linkedin.espresso.store.backuprestore;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.backuprestore.NamedPipe;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;
import com.linkedin.espresso.common.util.BashCommandExecutor;
import com.linkedin.espresso.store.MySqlStatementFactory;
import com.linkedin.espresso.store.connection.MySQLConnectionUtils;
import com.linkedin.espresso.store.index.MySqlIndexAdmin;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class MySqlBackupRestorable implements BackupRestorable
{
  public static final Logger LOG = Logger.getLogger(MySqlBackupRestorable.class.getName());

  /**
   * Concatenated directly with the database name in ensureDatabaseDoesNotExist, so the trailing
   * space is required.
   */
  private static final String DROP_DATABASE_SQL = "drop database if exists ";
  /**
   * Used when the defaults file has no line starting with "port=".
   */
  private static final int MYSQL_DEFAULT_PORT = 3306;

  private final BackupRestorableType _storeType;
  private final MySQLConfig _mysqlConfig;
  private final MySQLConnectionUtils _connectionUtils;
  private final int _backupIopsThrottleLimit;
  private final int _restoreIopsThrottleLimit;
  private final int _innoDbCrashRecoveryMemoryLimitInMegabytes;
  private final boolean _lockTablesDuringBackup;
  private final boolean _testInstance;
  /**
   * Only stored on test instances. The mock command is passed through String.format with the pipe
   * path, so it must hold a matching format specifier to receive it.
   */
  private String _backupMockCommandForTestingOnly;
  private String _restoreMockCommandForTestingOnly;
  /**
   * Shared with whoever calls setInflightBackupRestoreMap and null until then. Every backup,
   * restore, cancel and progress method reads this map.
   */
  private ConcurrentHashMap<Partition, LongRunningJobProgress> _inflightBackupsAndRestores;

  public static class MySQLConfig
  {
    public final String _defaultsFile;
    public final int _port;

    /**
     * Keeps the defaults file path, which is passed verbatim to --defaults-file, and the port used
     * to build the JDBC URL in getPersistedSCN.
     */
    MySQLConfig(String defaultsFile, int port) throws IOException {
      _defaultsFile = defaultsFile;
      _port = port;
    }
  }
  /**
   * Always builds a non-test instance, so setBackupMockCommand and setRestoreMockCommand have no
   * effect on it.
   */
  public MySqlBackupRestorable(StaticConfig config, MySQLConnectionUtils utils, BackupRestorableType storeType) throws IOException {
    this(config, utils, storeType, false);
  }

  private MySqlBackupRestorable(StaticConfig config, MySQLConnectionUtils utils, BackupRestorableType storeType, boolean testInstance) throws IOException {
    // The defaults file is parsed first; a missing or malformed file throws IOException, so the
    // object is never built.
    _mysqlConfig = loadMySQLConfigFromDefaultsFile(utils.getDefaultsFile());
    _connectionUtils = utils;
    _backupIopsThrottleLimit = config.getBackupIopsThrottleLimit();
    _restoreIopsThrottleLimit = config.getRestoreIopsThrottleLimit();
    _innoDbCrashRecoveryMemoryLimitInMegabytes = config.getInnoDbCrashRecoveryMemoryLimitInMegabytes();
    _storeType = storeType;
    // When false, the backup command gets --no-lock.
    _lockTablesDuringBackup = config.getLockTablesDuringBackup();
    _testInstance = testInstance;
  }

  @Override
  public BackupRestorableType getStoreType()
  {
    return _storeType;
  }

  @Override
  public void setInflightBackupRestoreMap(
      ConcurrentHashMap<Partition, LongRunningJobProgress> inflightBackupRestoreMap) {
    _inflightBackupsAndRestores = inflightBackupRestoreMap;
  }

  @Override
  public void backupPartition(Partition partition, NamedPipe pipe, String backupParentDirectory) throws BackupException
  {
    String backup_bin = _connectionUtils.getXtraBackupWrapper();
    String ibbackup_bin = _connectionUtils.getXtraBackupPath();
    String mysql_bin = _connectionUtils.getMySQLClientPath();
    String tar4ibd_bin = _connectionUtils.getTar4IBDPath();

    // The caller must put a BackupRestoreProgress under this partition before calling. Any other
    // LongRunningJobProgress subtype fails the cast with ClassCastException.
    final BackupRestoreProgress inflightBackup = (BackupRestoreProgress)_inflightBackupsAndRestores.get(partition);
    if (inflightBackup == null) {
      throw new BackupException("FAILED to back up partition " + partition + " in store "+getStoreType()+". Caller FAILED to provide progress structure in inflight backup hashmap.");
    }

    // Staging directory is parent plus store type, e.g. "/data/bk" with MySQL gives
    // "/data/bk/MySQL". mkdirs returns false if the directory already exists, and that result is
    // only logged.
    File mysqlBackupDirectory = new File(backupParentDirectory + "/" + getStoreType());
    boolean wasCreated = mysqlBackupDirectory.mkdirs();
    LOG.info("Backup directory " + mysqlBackupDirectory + " creation result was " + wasCreated);

    String dbname = getDbname(partition);

    Exception nestedException = null;
    // Starts at -1 so that any path that never obtains an exit status ends as a failure.
    int xtraBackupExitValue = -1;

    // The wrapper writes stdout and stderr files into its working directory, so stale copies from
    // an earlier run are removed before starting.
    cleanUpXtraBackupLogfiles(backupParentDirectory);

    boolean killed = false;

    try {
      // The wrapper is run from the parent directory so that its log files land where
      // cleanUpXtraBackupLogfiles looks for them.
      String changeDirectoryToBackup = "cd " + shellQuote(backupParentDirectory) + " 2>&1 && ";
      // The wrapper streams a tar to stdout, and pv -q -L Nm caps the rate at N megabytes per
      // second on its way into the pipe. With the default 1000 this becomes "pv -q -L 1000m". When
      // the pipeline succeeds, "exit ${PIPESTATUS[0]}" makes bash return the wrapper's status
      // rather than pv's.
      String cmd[] = {"/bin/bash", "-c",  changeDirectoryToBackup + backup_bin + (_lockTablesDuringBackup ? "" : " --no-lock") +
                                      " --snapshot-database=" + shellQuote(dbname) +
                                     " --user=espresso --password=PASSWORD_PLACEHOLDER --defaults-file=" + _mysqlConfig._defaultsFile +
                                     " --stream=tar " +
                                     " --mysqlclient=" + mysql_bin +
                                     " --ibbackup=" + ibbackup_bin +
                                     " --tar4ibd=" + tar4ibd_bin + " " +
                                     shellQuote(mysqlBackupDirectory.getPath()) +
                                     " | pv -q -L " + _backupIopsThrottleLimit + "m > " + shellQuote(pipe.getFullPath()) +
                                     "&& exit ${PIPESTATUS[0]}"};

      // Mocking needs both a test instance and a mock command that was set.
      boolean isBackupMocked = _testInstance && _backupMockCommandForTestingOnly != null;
      if (isBackupMocked) {
        String backupMockCommand = String.format(_backupMockCommandForTestingOnly, pipe.getFullPath());
        // The real command line is echoed into invocation.txt in the backup parent directory, so a
        // test can inspect it, and then the formatted mock runs in its place.
        cmd[2] = changeDirectoryToBackup + "echo \"" + cmd[2] + "\" > invocation.txt && " + backupMockCommand;
      }

      Thread outputHandlers[] = new Thread[2];
      try {
        final Thread thisThread = Thread.currentThread();
        // The callback interrupts this thread, which is blocked in waitFor below. It is installed
        // before the started latch is released, so cancelBackup, which waits on that latch, finds
        // it in place.
        inflightBackup._cancelSignal = new Runnable()
                                        {
                                          @Override
                                          public void run()
                                          {
                                            LOG.info("Running cancel signal ");
                                            thisThread.interrupt();
                                          }
                                        };
        // Releases cancelBackup, which waits up to 30 seconds on this latch before cancelling.
        inflightBackup._startedLatch.countDown();

        LOG.info("About to launch backup via " + cmd[2]);
        inflightBackup._process = Runtime.getRuntime().exec(cmd);

        LOG.debug("Launched backup with process \"" + inflightBackup._process + "\"");

        // A real pipe won't be opened until the other side confirms it's ready to read.
        // We'll make that confirmation.  In contrast, mocked pipe will be created by a
        // mocked instance of xtrabackup-wrapper, so we don't want to wait and see if the
        // consumer is read to confirm the write side of the pipe. If we make that
        // confirmation _and_ fork off a thread to run xtrabackup-wrapper via mock script,
        // we'll get the "two producers, no consumers" error message.
        if (!isBackupMocked) {
          // For a real pipe, marks this side as the producer so that the open can complete once a
          // consumer is ready.
          pipe.setProducerReady();
        }

        // Start thread to grab lines from console and log them.
        Process process = inflightBackup._process;
        if (process != null) {
          // The stdout reader is a daemon thread and is never joined. The stderr reader drops
          // lines ending in "is skipped." and is joined in the finally block, so stderr is fully
          // drained before the method returns.
          outputHandlers[0] = new Thread(new BashCommandExecutor.SinkStream(process.getInputStream(), LOG));
          outputHandlers[1] = new Thread(new BashCommandExecutor.LogStream(process.getErrorStream(), new String[] {".* is skipped\\.$"}, LOG));
          outputHandlers[0].setDaemon(true);
          outputHandlers[0].start();
          outputHandlers[1].start();
        }

        // An interrupt raised by the cancel signal arrives here as InterruptedException.
        xtraBackupExitValue = process.waitFor();
        // Cleared after a normal exit so that a late cancel does not interrupt this thread while
        // it is doing something else.
        inflightBackup._cancelSignal = null;
      } catch (InterruptedException ex) {
        LOG.warn("Cancelling backup of database " + dbname + ". Killing xtrabackup-wrapper process.");
        try
        {
          // exitValue throws IllegalThreadStateException while the process is still running, which
          // tells an already finished run apart from one that must be destroyed.
          xtraBackupExitValue = inflightBackup._process.exitValue();
          LOG.warn("Cancel backup of database " + dbname + ". Process already exited.  No need to kill xtrabackup-wrapper process.");
        }
        catch (IllegalThreadStateException e)
        {
          inflightBackup._process.destroy();
          killed = true;
          LOG.warn("Cancelled backup of database " + dbname + ". Killed xtrabackup-wrapper process.");
          xtraBackupExitValue = -1;
        }
      } finally {
        if (outputHandlers[1] != null) {
          // Waits for the stderr logger to drain whatever the process wrote.
          outputHandlers[1].join();
        }
      }

      if (xtraBackupExitValue == 0) {
        LOG.info("Backup produced successfully for database "+dbname);
      }

    } catch (Exception e) {

      // Any failure is held here so that the cleanup below still runs; it is rethrown afterwards
      // as a BackupException.
      nestedException = e;

    } finally {

      // The log files and the staging directory are removed whatever the outcome.
      cleanUpXtraBackupLogfiles(backupParentDirectory);
      try {
        FileUtils.deleteDirectory(mysqlBackupDirectory);
      } catch (IOException e) {
        LOG.warn("Could not delete Mysql backup directory "+mysqlBackupDirectory, e);
      }

      // Only a run whose process was actually destroyed is marked cancelled and releases
      // cancelBackup's second wait.
      if (killed) {
        inflightBackup._cancelled = true;
        inflightBackup._cancelFinishedLatch.countDown();
      }

    }

    // A caught exception takes precedence over the exit code. A killed run reports "Exit code:
    // -1".
    if (nestedException != null) {
      throw backupError("FAILED to back up database "+dbname+".", nestedException);
    } else if (xtraBackupExitValue != 0) {
      throw backupError("FAILED to back up database "+dbname+". Exit code: "+xtraBackupExitValue+".");
    }
  }

  @Override
  public void cancelBackup(Partition partition)
  {
    // Returns at once when no record exists for the partition.
    final BackupRestoreProgress inflightBackup = (BackupRestoreProgress)_inflightBackupsAndRestores.get(partition);
    if (inflightBackup == null) {
      return;
    }
    try
    {
      // Gives the backup up to 30 seconds to install its cancel signal. The boolean result of each
      // await is ignored, so this method returns even when the start or the cancel was never
      // confirmed.
      inflightBackup._startedLatch.await(30, TimeUnit.SECONDS);
      if (inflightBackup != null && inflightBackup._backupOrRestore == BackupRestoreProgress.OperationType.BACKUP) {
        LOG.info("Waiting for the inflight backup to get cancelled for partition "+partition.toString());
        inflightBackup.cancel();
      }
      // Wait for upto 30 seconds for the cancel to actually finish
      LOG.info("Waiting for the Cancel Finished latch for partition "+partition.toString());
      inflightBackup._cancelFinishedLatch.await(30, TimeUnit.SECONDS);
    }
    catch (InterruptedException e)
    {
      // An interrupt of the cancelling thread is rethrown unchecked.
      throw new RuntimeException(e);
    }
  }

  @Override
  public double getBackupProgress(Partition partition)
  {
    final BackupRestoreProgress inflightBackup = (BackupRestoreProgress)_inflightBackupsAndRestores.get(partition);
    if (inflightBackup != null && inflightBackup._backupOrRestore == BackupRestoreProgress.OperationType.BACKUP) {
      // Progress is only reported for a BACKUP record; a restore record or a missing record gives
      // 0.0.
      return getPercentageCompletedViaLoggedOutputLines(inflightBackup._outputLines);
    } else {
      return 0.0;
    }
  }

  /**
   * Return estimate progress based on number of output lines seen on stdout and stderr.
   * Up to 100 lines map directly to a percentage; beyond that the estimate creeps
   * towards, but never reaches, 100%.
   */

  private double getPercentageCompletedViaLoggedOutputLines(int outputLines)
  {
    // Worked values: 50 lines give 50.0, 100 give 99.0001 and 150 give 99.0051. At 10099 lines the
    // formula reaches exactly 100.0, which is clamped to 99.9999.
    double progress = (double)outputLines;
    if (outputLines >= 100) {
      progress = 99.0 + 0.0001*(outputLines-99);
      if (progress >= 100.0) {
        progress = 99.9999;
      }
    }
    return progress;
  }

  @Override
  public void restorePartition(Partition partition, String restoreParentDirectory) throws RestoreException
  {
    String restore_bin = _connectionUtils.getXtraBackupWrapper();
    String ibbackup_bin = _connectionUtils.getXtraBackupPath();
    String mysql_bin = _connectionUtils.getMySQLClientPath();
    String tar4ibd_bin = _connectionUtils.getTar4IBDPath();

    // Same precondition as for backup: the caller must have placed the progress record in the map.
    final BackupRestoreProgress inflightRestore = (BackupRestoreProgress)_inflightBackupsAndRestores.get(partition);
    if (inflightRestore == null) {
      throw new RestoreException("FAILED to restore partition " + partition + " in store "+getStoreType()+". Caller FAILED to make available inflight backup/restore hashmap entry.");
    }

    // The working directory is the parent, so the wrapper's stdout and stderr files land where
    // cleanup expects them.
    String changeToWorkingDirectory = " cd " + shellQuote(restoreParentDirectory) + " 2>&1 && ";

    String dbname = getDbname(partition);
    // The directory the wrapper restores from with --local-restore, e.g. "/data/rs" with MySQL
    // gives "/data/rs/MySQL".
    String restoreMySQLDirectoryName = restoreParentDirectory + "/" + getStoreType();

    Exception nestedException = null;
    int xtraBackupExitValue = 0;

    // If the restore was already cancelled, the database drop and the log cleanup are skipped.
    // Otherwise any existing database is dropped before the wrapper runs.
    if (! inflightRestore._cancelled) {
      ensureDatabaseDoesNotExist(dbname);
      cleanUpXtraBackupLogfiles(restoreParentDirectory);
    }

    try {
      // --throttle gets the restore limit and --use-memory the crash-recovery memory in megabytes.
      // The trailing 2>&1 merges stderr into stdout, so all output arrives on the process input
      // stream.
      String cmd[] = {"/bin/bash", "-c",  changeToWorkingDirectory + restore_bin +
                                      " --snapshot-database=" + shellQuote(dbname) +
                                      " --user=espresso --password=PASSWORD_PLACEHOLDER --defaults-file=" + _mysqlConfig._defaultsFile +
                                      " --mysqlclient=" + mysql_bin +
                                      " --ibbackup=" + ibbackup_bin +
                                      " --tar4ibd=" + tar4ibd_bin +
                                      " --throttle=" + _restoreIopsThrottleLimit +
                                      " --use-memory=" + _innoDbCrashRecoveryMemoryLimitInMegabytes +
                                      " --local-restore " + shellQuote(restoreMySQLDirectoryName) + " 2>&1"};

      if (_testInstance && _restoreMockCommandForTestingOnly != null) {
        // The restore mock replaces the whole command and is not formatted, but it still runs from
        // the working directory.
        cmd[2] = changeToWorkingDirectory + _restoreMockCommandForTestingOnly;
      }

      if (! inflightRestore._cancelled) {
        // Only launch the restore process if it has not been cancelled already.
        LOG.info("About to launch restore via " + cmd[2]);
        inflightRestore._process = Runtime.getRuntime().exec(cmd);
        LOG.debug("Launched restore with process \"" + inflightRestore._process + "\"");
      }

      // XtraRestore yields a good amount of "noise" that the user must trivially wade through to identify true errors. Here,
      // we specifically filter out a couple of very common columns of noise. Note that we would rather pare down some noise
      // but not permit any false negatives at the expense of a few false positives.
      String logNoiseToFilterOut[] = new String[] {
          "[0-9: ]* InnoDB: Error: table .*",
          "^InnoDB: in InnoDB data dictionary has tablespace id [0-9]*,$",
          "^InnoDB: but tablespace with that id or name does not exist\\. It will be removed from data dictionary\\.$",
      };

      Thread outputHandlers[] = new Thread[2];

      // Start thread to grab lines from console and log them.
      Process process = inflightRestore._process;
      if (process != null) {
        // With 2>&1 in the command, the stderr stream gets little or nothing, so it goes to a
        // daemon sink. The merged stdout goes through the noise filter and is joined later.
        outputHandlers[0] = new Thread(new BashCommandExecutor.SinkStream(process.getErrorStream(), LOG));
        outputHandlers[1] = new Thread(new BashCommandExecutor.LogStream(process.getInputStream(), logNoiseToFilterOut, LOG));
        outputHandlers[0].setDaemon(true);
        outputHandlers[0].start();
        outputHandlers[1].start();
      }
      boolean killed = false;
      // The loop repeats only when an interrupt arrives without the cancelled flag set; every
      // other path reaches a break.
      for (;;) {
        if (process != null) {
          try {
            final Thread thisThread = Thread.currentThread();
            // Reinstalled on each pass so that a cancel always interrupts the thread that is
            // currently waiting.
            inflightRestore._cancelSignal = new Runnable() {
              @Override
              public void run() {
                thisThread.interrupt();
              }
            };
            xtraBackupExitValue = process.waitFor();
            inflightRestore._cancelSignal = null;
          } catch (InterruptedException ex) {
            // An interrupt that did not come from a cancel just resumes waiting on the same
            // process.
            if (! inflightRestore._cancelled)
              continue; // Continue waiting if we weren't actually cancelled.
          }

          // Once the cancelled flag is seen, the process is destroyed and the run is treated as
          // killed, which forces the exit value to -1 below.
          if (inflightRestore._cancelled) {
            LOG.warn("Cancelling restore of database " + dbname + ". Killing xtrabackup-wrapper process.");
            process.destroy();
            killed = true;
            LOG.warn("Cancelled restore of database " + dbname + ". Killed xtrabackup-wrapper process.");
          }
          // Waits for the stdout logger so that all wrapper output is logged before the result is
          // decided.
          outputHandlers[1].join();
        }

        if (inflightRestore._cancelled && process == null) {
          LOG.warn("Cancel restore of database " + dbname + ". Process hadn'd started yet.  No need to kill xtrabackup-wrapper process.");
        } else if (inflightRestore._cancelled && ! killed) {
          LOG.warn("Cancel restore of database " + dbname + ". Process already exited.  No need to kill xtrabackup-wrapper process.");
        }
        // A run that was not killed keeps its exit value. Only a zero exit value moves the binlog
        // info files out of the restored directory.
        if (! killed) {
          if (xtraBackupExitValue == 0) {
            LOG.info("XtraRestore "+dbname+" succeeded");
            // TODO : Take care of this also in SECONDARY
            LOG.info("For Espresso 0.8 only, copying EspressoSCN binlog_group_info* files out of tarball so that they survive restore and can be used by restore catchup script.");
            preserveEspresso08BinlogInfoFiles(restoreParentDirectory);
          }
          break;
        }

        // A killed restore always fails with exit value -1.
        xtraBackupExitValue = -1;
        break;
      }
    } catch (Exception e) {

      nestedException = e;

    } finally {

      // Log files are removed on every outcome, including exceptions.
      cleanUpXtraBackupLogfiles(restoreParentDirectory);

    }

    if (nestedException != null) {
      // A caught exception takes precedence over a non-zero exit code.
      throw restoreError("FAILED to restore database "+dbname+". Exception: ", nestedException);
    } else if (xtraBackupExitValue != 0) {
      throw restoreError("FAILED to restore database "+dbname+" Exit code: "+xtraBackupExitValue);
    }
  }

  @Override
  public void cancelRestore(Partition partition)
  {
    // Unlike cancelBackup, this does not wait. The running restore notices the cancel through its
    // interrupted wait or the cancelled flag.
    final BackupRestoreProgress inflightRestore = (BackupRestoreProgress)_inflightBackupsAndRestores.get(partition);
    if (inflightRestore != null && inflightRestore._backupOrRestore == BackupRestoreProgress.OperationType.RESTORE) {
      inflightRestore.cancel();
    }
  }

  @Override
  public double getRestoreProgress(Partition partition)
  {
    final BackupRestoreProgress inflightRestore = (BackupRestoreProgress)_inflightBackupsAndRestores.get(partition);
    if (inflightRestore != null && inflightRestore._backupOrRestore == BackupRestoreProgress.OperationType.RESTORE) {
      return getPercentageCompletedViaLoggedOutputLines(inflightRestore._outputLines);
    } else {
      return 0.0;
    }
  }

  @Override
  public boolean isBackupable(Partition partition)
  {
    // MySQL is always assumed to be backup-able
    return true;
  }

  @Override
  public boolean isRestorable(Partition partition)
  {
    // MySQL is always assumed to be restorable
    return true;
  }

  private static String shellQuote(Object value)
  {
    // Wraps the value in single quotes and replaces each embedded quote with '\'' (close the
    // quote, add an escaped quote, reopen). For example, a'b becomes 'a'\''b'. A null value
    // becomes 'null' through String.valueOf.
    return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
  }

  private void cleanUpXtraBackupLogfiles(final String directory )
  {
    // xtrabackup-wrapper writes logs to a hardcoded location and reports error via exit code
    deleteFileIgnoringFailures(new File(directory + "/stdout"));
    // Both names are relative to the directory the wrapper was run from.
    deleteFileIgnoringFailures(new File(directory + "/stderr"));
  }

  /**
   * The boolean returned by delete is ignored; only a thrown exception gets logged.
   */
  private void deleteFileIgnoringFailures(final File fileToDelete)
  {
    try {
      if (fileToDelete.exists())
        fileToDelete.delete();
    } catch (Exception e) {
      LOG.warn("Failed to delete \""+fileToDelete.getName()+"\" log file.");
    }
  }

  private void preserveEspresso08BinlogInfoFiles(String directory) {

    // Only the primary MySQL store moves these files; SecondaryMySQL returns without moving
    // anything.
    if (getStoreType() != BackupRestorableType.MySQL) return;

    String mysqlDirectory = directory + "/" + getStoreType();
    // Each file is moved from the restored store directory up into the parent. An existing target
    // is deleted first, because commons-io moveFile refuses to overwrite an existing file. A
    // missing source file is skipped.
    File[] filesToMove = new File[] { new File(mysqlDirectory + "/xtrabackup_binlog_info"), new File(mysqlDirectory + "/xtrabackup_binlog_info_after_espresso08_backup") };

    for (File fileInOldLocation : filesToMove) {
      File fileInNewLocation = new File(directory, fileInOldLocation.getName());
      if (fileInNewLocation.exists())
        FileUtils.deleteQuietly(fileInNewLocation);
      if (fileInOldLocation.exists()) {
        try {
          FileUtils.moveFile(fileInOldLocation, fileInNewLocation);
        } catch (IOException e) {
          LOG.warn("FAILED to preserve binlog info file: "+fileInOldLocation.getAbsolutePath(), e);
        }
      }
    }
  }

  /**
   * Existence is tested by connecting with the catalog set to dbname and no SQL. Success means the
   * database exists; any SQLException is taken to mean it does not.
   */
  private void ensureDatabaseDoesNotExist(String dbname) throws RestoreException {

    // The test below expects a failure, i.e. that the database does not exist. If it does exist, don't re-use it; rather,
    // replace it with the restored version.
    String noSqlToExecuteOnlyConnectToDatabase = null;
    String noDatabase = null;
    boolean databaseAlreadyExists = false;
    try {
      LOG.debug("Checking to make sure database "+dbname+" does not already exist prior to restore.");
      executeMySqlNotConnectionPooled(_connectionUtils, dbname, noSqlToExecuteOnlyConnectToDatabase, Mode.DONT_WRITE_TO_BINLOG);
      LOG.warn("Database "+dbname+" exists, but expected database to not already exist before the restore operation.");
      databaseAlreadyExists = true;
    } catch (SQLException e) {
      LOG.debug("Expected to not be able to connect to database "+dbname+" and indeed seeing expected exception: " + e.getMessage());
    }

    if (databaseAlreadyExists) {
      try {
        LOG.warn("Dropping database "+dbname+" prior to restore.");
        // Runs with no catalog selected and with binary logging turned off for this session, so
        // the drop is not recorded in the binlog.
        executeMySqlNotConnectionPooled(_connectionUtils, noDatabase, DROP_DATABASE_SQL + dbname + ";", Mode.DONT_WRITE_TO_BINLOG);
        LOG.warn("Dropped database "+dbname+" prior to restore.");
      } catch (SQLException e) {
        // A failed drop stops the restore before the wrapper is launched.
        throw restoreError("Database "+dbname+" already existed prior to restore operation and unable to drop database "+dbname+". Exception: " + e.getMessage());
      }
    }
  }

  /**
   * Each error helper logs at error level and returns the exception, so callers write "throw
   * backupError(...)" or "throw restoreError(...)".
   */
  private BackupException backupError(String message)
  {
    LOG.error(message);
    return new BackupException(message);
  }

  private BackupException backupError(String message, Throwable cause)
  {
    LOG.error(message, cause);
    return new BackupException(message, cause);
  }

  private RestoreException restoreError(String message)
  {
    LOG.error(message);
    return new RestoreException(message);
  }

  private RestoreException restoreError(String message, Throwable cause)
  {
    LOG.error(message, cause);
    return new RestoreException(message, cause);
  }

  /**
   * Has no effect unless the instance was built by buildTestInstance.
   */
  public void setBackupMockCommand(String mockCommand) {
    if (_testInstance) {
      _backupMockCommandForTestingOnly = mockCommand;
    }
  }

  public void setRestoreMockCommand(String mockCommand) {
    if (_testInstance) {
      _restoreMockCommandForTestingOnly = mockCommand;
    }
  }

  /**
   * Builds the StaticConfig from the builder's current values and creates an instance whose mock
   * setters take effect.
   */
  public static MySqlBackupRestorable buildTestInstance(Config config, MySQLConnectionUtils utils, BackupRestorableType storeType) throws IOException {
    boolean testInstance = true;
    return new MySqlBackupRestorable(config.build(), utils, storeType, true);
  }

  /**
   * Chooses whether executeMySqlNotConnectionPooled sends "SET sql_log_bin = 0" before its
   * statement; WRITE_TO_BINLOG skips that step.
   */
  private static enum Mode {
    WRITE_TO_BINLOG,
    DONT_WRITE_TO_BINLOG,
  };

  /**
   * Only lines starting exactly with "port=" and having text after it count, and the last such
   * line wins. For example, "port=3307" gives 3307, while " port=3307" is ignored because indexOf
   * returns 1. A missing file or a non-numeric value ends up as an IOException.
   */
  public static MySQLConfig loadMySQLConfigFromDefaultsFile(String defaultsFile) throws IOException {

    int port = MYSQL_DEFAULT_PORT;
    try {
      File file = new File(defaultsFile);
      List<String> lines = FileUtils.readLines(file);
      for (String line : lines) {
        int portNumberIndex = line.indexOf("port=");
        if (portNumberIndex == 0 && line.length() > portNumberIndex + "port=".length()) {
          String portAsString = line.substring(portNumberIndex + "port=".length(), line.length()).trim();
          port = Integer.valueOf(portAsString);
        }
      }
    } catch (Exception e) {
      String error = "FAILED to read mysql config at \"" + defaultsFile + "\". Exception: " + e.getMessage();
      LOG.warn(error);
      throw new IOException(error, e);
    }
    return new MySQLConfig(defaultsFile, port);
  }

  /**
   * Opens its own connection from utils on each call and closes it in finally. Autocommit is
   * forced on. With a null sql it only connects and sets the catalog, which is how
   * ensureDatabaseDoesNotExist tests whether the database exists.
   */
  private static void executeMySqlNotConnectionPooled(MySQLConnectionUtils utils, String dbname, String sql, Mode mode) throws SQLException
  {
    Connection conn = null;
    try {
      conn = utils.getConnection();
      if (dbname != null)
        conn.setCatalog(dbname);
      if (! conn.getAutoCommit())
        conn.setAutoCommit(true);
      if (sql != null) {
        if (mode == Mode.DONT_WRITE_TO_BINLOG) {
          // sql_log_bin is a session setting, so it must run on the same connection before the
          // real statement.
          PreparedStatement dontBinlog = conn.prepareStatement("SET sql_log_bin = 0;");
          dontBinlog.execute();
        }
        PreparedStatement stmt = null;
        stmt = conn.prepareStatement(sql);
        stmt.execute();
      }
    } finally {
      if (conn != null) conn.close();
    }
  }

  @Override
  public EspressoSCN getPersistedSCN(Partition partition) throws EspressoException
  {
    Connection conn = null;
    try {
      // Connects straight to localhost on the port read from the defaults file, rather than
      // through the connection utilities.
      String connectString = "jdbc:mysql://localhost:" + _mysqlConfig._port + "/";
      conn = DriverManager.getConnection(connectString, "espresso", "espresso");
      if (! conn.getAutoCommit())
        conn.setAutoCommit(true);
      PreparedStatement stmt;
      // Primary MySQL reads the watermark from the partition database. SecondaryMySQL first
      // switches the catalog to the separate index database. Any other store type returns null.
      switch (_storeType) {
        case MySQL:
          // generate statement for getting SCN from MySql
          stmt = MySqlStatementFactory.generateGetWatermark(conn, partition.getDbName(), partition.getPartitionId());
          break;
        case SecondaryMySQL:
          // set catalog to the index database and generate statement for getting SCN from MySqlIndex
          String dbName = MySqlIndexAdmin.getSeparateIndexMysqlDBName(partition.getDbName(), partition.getPartitionId());
          conn.setCatalog(dbName);
          stmt = MySqlIndexAdmin.generateGetIndexSCN(conn, partition.getDbName(), partition.getPartitionId());
          break;
        default: // unknown new store type?
          return null;
      }

      ResultSet rs = stmt.executeQuery();
      // An empty result gives null. Otherwise the first two columns of the first row are read as
      // ints to build the EspressoSCN.
      if (! rs.next())
        return null;
      EspressoSCN scn = new EspressoSCN(rs.getInt(1), rs.getInt(2));   // TODO: May need SCN version here
      return scn;
    } catch (SQLException e) {
      String error = "FAILED to read SCN high watermark on behalf of partition "+partition;
      LOG.warn(error, e);
      // SQL failures are logged and wrapped; a failure while closing is only logged, so it never
      // hides the result or the wrapped error.
      throw new EspressoException(error, e);
    } finally {
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException e) {
          LOG.warn("Could not close connection used to read SCN high watermark of partition " + partition, e);
        }
      }
    }
  }

  /**
   * Uses the same naming as getPersistedSCN, so backup, restore and the watermark read all refer
   * to the same database. Store types other than MySQL and SecondaryMySQL give null.
   */
  public String getDbname(Partition partition) {
    switch (_storeType) {
      case MySQL:
        return MySqlStatementFactory.getDBName(partition.getDbName(), partition.getPartitionId());
      case SecondaryMySQL:
        return MySqlIndexAdmin.getSeparateIndexMysqlDBName(partition.getDbName(), partition.getPartitionId());
      default: // unknown
        return null;
    }
  }

  /**
   * Immutable snapshot of the tuning values, built by Config and read once by the constructor.
   */
  public static class StaticConfig {

    private final int _backupIopsThrottleLimit;
    private final int _restoreIopsThrottleLimit;
    private final int _innoDbCrashRecoveryMemoryLimitInMegabytes;
    private final boolean _lockTablesDuringBackup;

    public StaticConfig(int backupIopsThrottleLimit, int restoreIopsThrottleLimit, int innoDbCrashRecoveryMemoryLimitInMegabytes, boolean lockTablesDuringBackup) {
      _backupIopsThrottleLimit = backupIopsThrottleLimit;
      _restoreIopsThrottleLimit = restoreIopsThrottleLimit;
      _innoDbCrashRecoveryMemoryLimitInMegabytes = innoDbCrashRecoveryMemoryLimitInMegabytes;
      _lockTablesDuringBackup = lockTablesDuringBackup;
    }

    public int getBackupIopsThrottleLimit() {
      return _backupIopsThrottleLimit;
    }

    public int getRestoreIopsThrottleLimit() {
      return _restoreIopsThrottleLimit;
    }

    public int getInnoDbCrashRecoveryMemoryLimitInMegabytes() {
      return _innoDbCrashRecoveryMemoryLimitInMegabytes;
    }

    public boolean getLockTablesDuringBackup() {return _lockTablesDuringBackup; }

  }

  /**
   * The defaults are a backup limit of 1000 (passed to pv as 1000m), a restore throttle of 1000,
   * 100 MB of crash-recovery memory and no table locking. build copies the current values, so
   * later setter calls do not change an already built StaticConfig.
   */
  public static class Config implements ConfigBuilder<StaticConfig> {

    private int _backupIopsThrottleLimit = 1000;
    private int _restoreIopsThrottleLimit = 1000;
    private int _innoDbCrashRecoveryMemoryLimitInMegabytes = 100;
    private boolean _lockTablesDuringBackup = false;

    public Config() {
      _backupIopsThrottleLimit = 1000;
    }

    @Override
    public StaticConfig build() {
      return new StaticConfig(_backupIopsThrottleLimit, _restoreIopsThrottleLimit, _innoDbCrashRecoveryMemoryLimitInMegabytes, _lockTablesDuringBackup);
    }

    public int getBackupIopsThrottleLimit() {
      return _backupIopsThrottleLimit;
    }

    public void setBackupIopsThrottleLimit(int backupIopsThrottleLimit) {
      _backupIopsThrottleLimit = backupIopsThrottleLimit;
    }

    public int getRestoreIopsThrottleLimit() {
      return _restoreIopsThrottleLimit;
    }

    public void setRestoreIopsThrottleLimit(int restoreIopsThrottleLimit) {
      _restoreIopsThrottleLimit = restoreIopsThrottleLimit;
    }

    public int getInnoDbCrashRecoveryMemoryLimitInMegabytes() {
      return _innoDbCrashRecoveryMemoryLimitInMegabytes;
    }

    public void setInnoDbCrashRecoveryMemoryLimitInMegabytes(int innoDbCrashRecoveryMemoryLimitInMegabytes) {
      _innoDbCrashRecoveryMemoryLimitInMegabytes = innoDbCrashRecoveryMemoryLimitInMegabytes;
    }

    public boolean getLockTablesDuringBackup() {return _lockTablesDuringBackup; }

    public void setLockTablesDuringBackup(boolean lockTablesDuringBackup) {_lockTablesDuringBackup = lockTablesDuringBackup;}

  }

}
