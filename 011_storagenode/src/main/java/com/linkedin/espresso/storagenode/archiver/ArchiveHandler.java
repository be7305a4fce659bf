/*
 * Runs archive jobs that, for one partition, keep the newest configured number of viable backups
 * in the partition's root directory and delete and un-register the rest. startTaskAsynchronously
 * submits runTask to a fixed-size pool and records the Future per partition in _taskStatusMap,
 * which getTaskStatus and stopTask read later. runTask gets a sorted set of backups from
 * getAllBackupFilesForPartition, which also reports the start time of the newest backup to the
 * stats notifier. runTask then picks which URIs to trim and, in its finally block, deletes them
 * with SimpleArchiver and removes them from the URI handler. Failures are thrown as
 * ArchiveTaskException carrying a TaskStatus with ERROR.
 */
package com.linkedin.espresso.storagenode.archiver;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.storagenode.backuprestore.ArchiveStatsCollector;
import com.linkedin.espresso.storagenode.backuprestore.BackupFileURI;
import com.linkedin.espresso.storagenode.backuprestore.BackupFileURIHandler;
import com.linkedin.espresso.storagenode.backuprestore.FileToBackupUriResolver;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.annotation.NotThreadSafe;
import org.apache.log4j.Logger;
import org.jboss.netty.util.internal.ConcurrentHashMap;

/**
 * This is the class that decides if an archive job needs to be done on a database on this node and if so, submits a job
 * to archive the database directory.
 *
 * It allows setting a threshold to limit the number of backups for a database on this node. The number of backup
 * copies per database is a static number across all databases.
 *
 */
@NotThreadSafe
public class ArchiveHandler implements SchedulerTask
{
  public static final Logger LOG = Logger.getLogger(ArchiveHandler.class);
  public static final BackupRestorableType PRIMARY_BACKUP_TYPE = BackupRestorableType.MySQL;

  public static final BackupRestorableType INDEX_BACKUP_TYPE = BackupRestorableType.Indexes;

  /**
   * 86,400,000 ms; a "_tmp" backup started longer ago than this is treated as timed out and
   * trimmed.
   */
  public static final long ONE_DAY_IN_MILLISECONDS = 24 * 60 * 60 * 1000;

  private static final String TYPE="Archive";
  private final int _maxRetainedBackups;
  private final BackupFileURIHandler _uriHandler;
  private final ExecutorService _threadpool;
  private final BackupRestorableType _backupType;
  /**
   * One future per partition; submitting the same partition again replaces the earlier entry.
   */
  private final Map<Partition,Future<TaskStatus>> _taskStatusMap = new ConcurrentHashMap<Partition,Future<TaskStatus>>();
  private final SimpleArchiver _archiver = new SimpleArchiver();
  private final StatsNotifier<ArchiveStatsCollector> _archiveStatsNotifier;
  private final FileToBackupUriResolver _resolver;

  public ArchiveHandler(StaticConfig config,
                        FileToBackupUriResolver resolver,
                        BackupFileURIHandler uriHandler,
                        BackupRestorableType backupType,
                        StatsNotifier<ArchiveStatsCollector> statsNotifier)
  {
    _maxRetainedBackups = config.getMaxRetainedBackups();
    _resolver = resolver;
    _uriHandler = uriHandler;
    // newFixedThreadPool throws IllegalArgumentException if the configured concurrency is zero or
    // negative.
    _threadpool = Executors.newFixedThreadPool(config.getMaxConcurrentArchivers());
    _backupType = backupType;
    _archiveStatsNotifier = statsNotifier;
  }


  @Override
  public String getTaskType()
  {
    return TYPE;
  }

  @Override
  public Future<TaskStatus> startTaskAsynchronously(final Partition partition) throws UtilityTaskException
  {

    try
    {
      // If submission throws, the map is left unchanged and the caller gets an
      // ArchiveTaskException with ERROR status.
      Future<TaskStatus> future = _threadpool.submit(new Callable<TaskStatus>()
      {
        @Override
        public TaskStatus call() throws Exception
        {
          return ArchiveHandler.this.runTask(partition);
        }
      });

      LOG.info("startTaskAsynchronously: Done submitting archive task of partition "+partition.toString());
      // The future is stored only after submit returns, and a finished task stays recorded until
      // the partition is submitted again.
      _taskStatusMap.put(partition,future);
      return future;
    }
    catch(Exception e)
    {
      TaskStatus s = new TaskStatus();
      s._message = "Cannot submit archiving task of partition " + partition.toString();
      s._statusCode = StatusCode.ERROR;
      throw new ArchiveTaskException(s,e);
    }
  }

  @Override
  public TaskStatus runTask(final  Partition partition) throws UtilityTaskException
  {
    SortedSet<BackupFileURI> backupFiles = null;
    // Created before the try so the finally block can archive whatever was selected, even when the
    // try throws.
    SortedSet<BackupFileURI> uriToTrim = new TreeSet<BackupFileURI>();

     try
     {

      backupFiles = getAllBackupFilesForPartition(partition);

      int viableBackupsFound = 0;
      if (backupFiles != null && !backupFiles.isEmpty())
      {
        // The copy gives a descendingIterator over BackupFileURI's natural order, which this loop
        // treats as newest first.
        TreeSet<BackupFileURI> reverseSet = new TreeSet<BackupFileURI>(backupFiles);
        Iterator<BackupFileURI> iteratorNewestToOldest = reverseSet.descendingIterator();

        while (iteratorNewestToOldest.hasNext())
        {
          BackupFileURI uri  = iteratorNewestToOldest.next();
          // Here we decide what to keep and what to archive.
          // Keep the most recent 'maxRetainedBackups', provided they have not timed out.
          //
          if (viableBackupsFound >= _maxRetainedBackups)
          {
            uriToTrim.add(uri);  // We have already found enough backups
          }
          else
          {
            // Only "_tmp" paths are age-checked; their start time comes from the resolver using
            // the file name alone.
            if (uri.getBackupFilePath().endsWith("_tmp"))
            {
              File file = new File(uri.getBackupFilePath());
              if (_resolver.getBackupStartedTimeUtcMillis(partition, file.getName())
                  < System.currentTimeMillis() - ONE_DAY_IN_MILLISECONDS)
              {
                uriToTrim.add(uri); // This backup has timed out.
                continue;
              }
            }
            viableBackupsFound++;  // This backup has not timed out
          }
        }
      }

      TaskStatus t = new TaskStatus();
      t._statusCode = StatusCode.COMPLETE;
      t._percentageDone=100.0;
      t._taskMetrics = new HashMap<String, String>();
      // Each URI is either viable or added to uriToTrim, so total minus viable equals the number
      // trimmed, for example 5 - 2 = 3; it is 0 when backupFiles is null.
      t._taskMetrics.put(ArchiverConstants.ARCHIVED_COPYCOUNT,
                         String.valueOf((backupFiles !=null ? backupFiles.size() : 0 ) - viableBackupsFound));
      LOG.info("Complete Archiver task for Partition " + partition.toString() +". " + t._taskMetrics.toString());
      return t;
    }
    catch(Exception e)
     {
      TaskStatus t = new TaskStatus();
      t._statusCode = StatusCode.ERROR;
      t._message = "Cannot get URI Set for the partition " + partition.toString();
      throw new ArchiveTaskException(t,e);
    } finally
    {
      // Runs after both the return and the throw; if trimming fails, its ArchiveTaskException
      // replaces the returned status or the earlier exception. Files are deleted before their URIs
      // are trimmed.
      if (uriToTrim.size() > 0)
      {
        try
        {
          _archiver.archiveFiles(uriToTrim);
          _uriHandler.trimBackupURI(partition, _backupType, uriToTrim);
        }
        catch (Exception e)
        {
          TaskStatus t = new TaskStatus();
          t._statusCode = StatusCode.ERROR;
          t._message = "Cannot trim URI Set for the partition " + partition.toString();
          throw new ArchiveTaskException(t,e);
        }
      }
    }
  }

  /**
   * Returns null, meaning nothing to archive, or the sorted set of backup and "_tmp" URIs. When a
   * notifier is set, it first reports the newest backup start time.
   */
  private SortedSet<BackupFileURI> getAllBackupFilesForPartition(Partition partition) throws Exception
  {
    String path = _resolver.getPartitionRootPath(partition);
    File rootDir = new File(path);

    LOG.debug("path is "+ path + " for db " + partition.getDbName()+ " for partition " + partition.getPartitionId());
    // Evaluated only when assertions are enabled.
    assert(rootDir.isAbsolute()) : "Root Path is a directory";

    // listFiles returns null if the path is not a directory or cannot be read; both later uses
    // check for that.
    File[] files = rootDir.listFiles();

    if (_archiveStatsNotifier != null)
    {
      // Iterate through the backup files in the directory and report how old the most recent backup is.
      //
      long latestBackupUtc = 0;
      if (files != null)
      {
        for (File file : files)
        {
          if (_resolver.isBackupFile(partition, file))
          {
            long backupUtc = _resolver.getBackupStartedTimeUtcMillis(partition, file.getName());
            if (latestBackupUtc < backupUtc)
            {
              latestBackupUtc = backupUtc;  // This backup is more recent
            }
          }
        }
      }
      ArchiveStatsCollector.BackupTimeRecord timeRec =
          new ArchiveStatsCollector.BackupTimeRecord(partition, latestBackupUtc);
      MonitoringUnit unit = new MonitoringUnit(partition.getDbName(),partition.getPartitionId(), null);
      _archiveStatsNotifier.notify(timeRec, unit);
    }

    // Counts all directory entries, not just backups; for example, with max 2 and one entry,
    // nothing is listed and runTask trims nothing.
    if (files == null || files.length < _maxRetainedBackups)
    {
      return null;
    }
    else
    {
      SortedSet<BackupFileURI> backupFiles = new TreeSet<BackupFileURI>();
      for (File file : files)
      {
        // "_tmp" names are included even when the resolver does not class them as backup files, so
        // timed-out ones can be trimmed.
        if (_resolver.isBackupFile(partition, file) ||
            file.getName().endsWith("_tmp"))
        {
          backupFiles.add(_resolver.filePathToBackupURI(partition, file));
        }
      }
      return backupFiles;
    }
  }


  @Override
  public TaskStatus getTaskStatus(Partition partition, StatusFetchOption fetchOption)
  {
    // A partition with no recorded future, or whose future is not done, falls through to
    // INPROGRESS at 50 percent.
    Future<TaskStatus> future = _taskStatusMap.get(partition);
    TaskStatus status = null;
    if (future != null)
    {
      try
      {
        if (future.isDone())
        {
          // If the task threw, get throws ExecutionException, which is reported as ERROR with no
          // message.
          status = future.get();
        }
      } catch(Exception e)
      {
        status = new TaskStatus();
        status._statusCode = StatusCode.ERROR;
        LOG.error("Exception while accessing the future for partition " + partition, e);
      }
    }
    if (status == null)
    {
      status = new TaskStatus();
      status._percentageDone=50.0;
      status._statusCode=StatusCode.INPROGRESS;
    }
    return status;
  }

  @Override
  public boolean stopTaskAsynchronously(Partition partition) throws UtilityTaskException
  {
    TaskStatus status = stopTask(partition);
    // True only for COMPLETE or STOP_COMPLETE; a finished task's own status passes through from
    // stopTask.
    return status._statusCode.equals(StatusCode.COMPLETE) ||
        status._statusCode.equals(StatusCode.STOP_COMPLETE);
  }

  @Override
  public TaskStatus stopTask(Partition partition) throws UtilityTaskException
  {
    /*
     *  Cancel the partition's future (in this class, every partition gets one future).
     */
    Future<TaskStatus> future = _taskStatusMap.get(partition);
    TaskStatus status;

    try
    {
      if (future.isDone())
      {
        // A task that threw makes get throw here, which also ends in the catch block.
        status = future.get();  // Get should not block
      }
      else
      {
        // true asks the pool to interrupt the thread if the task is already running; the return
        // value of cancel is not checked.
        future.cancel(true);
        status = new TaskStatus();
        status._statusCode = StatusCode.STOP_COMPLETE;
      }
    }
    catch(Exception e)
    {
      status = new TaskStatus();
      status._statusCode = StatusCode.ERROR;
      throw new ArchiveTaskException(status,e);
    }

    return status;
  }

  @Override
  public String getPath(Partition partition)
  {
    // Always throws for any partition.
    throw new UnsupportedOperationException("getPath is not supported in the Archive Handler. It does not write " +
        "anything to disk.");
  }

  /**
   * Static config - max number of retained backups and max number of concurrent archivers
   *
   */
  public static class StaticConfig
  {
    private final int _maxRetainedBackups;
    private final int _maxConcurrentArchivers;

    public StaticConfig(int maxRetainedBackups, int maxConcurrentArchivers)
    {
      _maxRetainedBackups = maxRetainedBackups;
      _maxConcurrentArchivers = maxConcurrentArchivers;
    }

    public int getMaxConcurrentArchivers()
    {
      return _maxConcurrentArchivers;
    }

    public int getMaxRetainedBackups()
    {
      return _maxRetainedBackups;
    }
  }

  /**
   * ConfigBuilder for StaticConfig
   */
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    /**
     * Default of 2 for both values, used by build unless a setter is called; build does not
     * validate them.
     */
    private int _maxRetainedBackups = 2;
    private int _maxConcurrentArchivers = 2;

    @Override
    public StaticConfig build() throws InvalidConfigException
    {
      return new StaticConfig(_maxRetainedBackups, _maxConcurrentArchivers);
    }

    public int getMaxRetainedBackups()
    {
      return _maxRetainedBackups;
    }

    public void setMaxRetainedBackups(int maxRetainedBackups)
    {
      _maxRetainedBackups = maxRetainedBackups;
    }


    public int getMaxConcurrentArchivers()
    {
      return _maxConcurrentArchivers;
    }

    public void setMaxConcurrentArchivers(int _maxConcurrentArchivers)
    {
      this._maxConcurrentArchivers = _maxConcurrentArchivers;
    }
  }

}
