/*
 * Builds and wires the backup, archive and restore machinery for a storage node, for up to two
 * stores: the primary storage engine and the search index. For each store that implements
 * BackupRestorable, the constructor creates a backup task, an archive handler and a restore task,
 * puts each behind a scheduling engine, and gives each engine a QuartzTimer. It then registers the
 * engines with the scheduler queue manager and the cluster coordinator's message handlers. A store
 * that is not BackupRestorable leaves its whole group of fields null. Getters expose the parts,
 * and start and shutdownSynchronously drive only the timers that were built.
 */
package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.api.Startable;
import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.espresso.common.backuprestore.BackupPathResolver;
import com.linkedin.espresso.common.monitoring.CollectorRegistry;
import com.linkedin.espresso.common.monitoring.CollectorTagFilter;
import com.linkedin.espresso.common.monitoring.JmxReporter;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.container.impl.EspressoServerContainer;
import com.linkedin.espresso.storagenode.archiver.ArchiveHandler;
import com.linkedin.espresso.storagenode.backuprestore.ArchiveStatsCollector;
import com.linkedin.espresso.storagenode.backuprestore.BackupFileURIHandlerImpl;
import com.linkedin.espresso.storagenode.backuprestore.BackupStatsCollector;
import com.linkedin.espresso.storagenode.backuprestore.BackupTask;
import com.linkedin.espresso.storagenode.backuprestore.FileToBackupUriResolver;
import com.linkedin.espresso.storagenode.backuprestore.RestoreTask;
import com.linkedin.espresso.storagenode.backuprestore.StreamingHelper;
import com.linkedin.espresso.storagenode.backuprestore.StreamingHelperFactory;
import com.linkedin.espresso.storagenode.cluster.ArchiveIndexMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.ArchiveMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.BackupIndexMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.BackupMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.ClusterStateCoordinator;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.cluster.RestoreIndexMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.RestoreMessageHandlerFactory;
import com.linkedin.espresso.storagenode.cluster.SchedulerQueueManager;
import com.linkedin.espresso.storagenode.mbeans.RestoreStatsCollector;
import com.linkedin.espresso.storagenode.scheduler.EspressoSchedulingEngine;
import com.linkedin.espresso.storagenode.scheduler.QuartzTimer;
import com.linkedin.espresso.storagenode.scheduler.SchedulerStartStopMessageHandlerFactory;
import com.linkedin.espresso.storagenode.scheduler.SchedulerType;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerStatsCollector;
import com.linkedin.espresso.store.StorageEngine;
import com.linkedin.espresso.store.backuprestore.BackupRestorable;
import com.linkedin.espresso.store.index.SearchIndex;

import java.util.ArrayList;
import java.util.List;

// This is the Facade implementation for all
// Backup, Restore and Archive engines and
// timers
public class BackupRestoreEngine implements Startable, SyncShutdownable
{
  /**
   * Runs the primary store's backup task; null when the storage engine is not BackupRestorable,
   * like every other primary-side field.
   */
  private final EspressoSchedulingEngine<BackupStatsCollector> _backupScheduler;
  /**
   * Index-side counterpart of _backupScheduler; null when the search index is not
   * BackupRestorable.
   */
  private final EspressoSchedulingEngine<BackupStatsCollector> _backupIndexScheduler;
  /**
   * The only component built whatever the stores are, so it is never null after the public
   * constructor; all backup, archive and restore tasks share it.
   */
  private final BackupFileURIHandlerImpl _uriHandler;
  private final RestoreTask _partitionRestorer;
  private final RestoreTask _partitionIndexRestorer;
  /**
   * The six timers below trigger their engines; start and shutdownSynchronously act on whichever
   * of them are non-null.
   */
  private final QuartzTimer _backupTimer;
  private final QuartzTimer _archiveTimer;
  private final EspressoSchedulingEngine<ArchiveStatsCollector> _archiveEngine;
  private final EspressoSchedulingEngine<ArchiveStatsCollector> _archiveIndexEngine;
  private final QuartzTimer _archiveIndexTimer;
  private final QuartzTimer _indexBackupTimer;
  private final StatsNotifier<BackupStatsCollector> _backupStatsNotifier;
  private final StatsNotifier<BackupStatsCollector> _backupIndexStatsNotifier;
  private final StatsNotifier<ArchiveStatsCollector> _archiveStatsNotifier;
  private final StatsNotifier<ArchiveStatsCollector> _archiveIndexStatsNotifier;
  private final EspressoSchedulingEngine<UtilitySchedulerStatsCollector> _primaryRestoreEngine;
  private final EspressoSchedulingEngine<UtilitySchedulerStatsCollector> _indexRestoreEngine;
  private final QuartzTimer _restorePrimaryTimer;
  private final QuartzTimer _restoreIndexTimer;
  private final BackupTask _primaryBackupTask;
  private final BackupTask _indexBackupTask;

  /**
   * Both resolvers are built from a backup path in config plus the store type's enum name, one per
   * store.
   */
  private final BackupPathResolver _primaryBackupPathResolver;
  private final BackupPathResolver _indexBackupPathResolver;

  /**
   * Leaves every field null, so no handler is registered and start and shutdownSynchronously do
   * nothing, because all six timers are skipped.
   */
  protected BackupRestoreEngine()
  {
    _backupScheduler = null;
    _backupIndexScheduler = null;
    _uriHandler = null;
    _partitionRestorer = null;
    _partitionIndexRestorer = null;
    _backupTimer = null;
    _archiveTimer = null;
    _archiveEngine = null;
    _indexBackupTimer = null;
    _backupStatsNotifier = null;
    _backupIndexStatsNotifier = null;
    _archiveStatsNotifier = null;
    _archiveIndexEngine = null;
    _archiveIndexStatsNotifier = null;
    _archiveIndexTimer = null;
    _primaryRestoreEngine = null;
    _indexRestoreEngine = null;
    _restorePrimaryTimer = null;
    _restoreIndexTimer = null;
    _primaryBackupTask = null;
    _indexBackupTask = null;
    _primaryBackupPathResolver = null;
    _indexBackupPathResolver = null;
  }

  /**
   * Every field is final, so each branch below must assign every field of its group, either to a
   * built component or to null.
   */
  public BackupRestoreEngine(EspressoServerContainer.StaticConfig containerConfig,
      StorageNode.StaticConfig config,
      StorageEngine storageEngine,
      SearchIndex searchIndex,
      SchedulerQueueManager schedulerRegistry,
      ClusterStateCoordinator clusterCoordinator,
      ClusterStateViewer clusterViewer) throws Exception
  {
    // Collects each timer as it is created so that one start/stop message handler can control all
    // of them at the end; it holds between zero and six entries.
    List<QuartzTimer> timers = new ArrayList<QuartzTimer>();
    _uriHandler = new BackupFileURIHandlerImpl(config.getBackupURIHandler(),
                                               config.getClusterManagerAdmin());
    // An instanceof test is false for null, so a null storage engine takes the else branch and
    // leaves the primary group null.
    if (storageEngine instanceof BackupRestorable)
    {
      _backupStatsNotifier =
          new StatsNotifier("Backup", new CollectorRegistry<BackupStatsCollector>(BackupStatsCollector.class,
                                                                                  config.getMonitoringWindowSize()));
      BackupRestorable backupRestorable = (BackupRestorable) storageEngine;

      // path resolver for primary backups
      _primaryBackupPathResolver = new BackupPathResolver(config.getBackupTask().getBackupPath(), backupRestorable.getStoreType().name());

      // One streaming helper is built for the primary store and passed to both the primary backup
      // task and the primary restore task.
      StreamingHelper streamer = StreamingHelperFactory.getStreamingHelper(config, containerConfig, clusterCoordinator, _primaryBackupPathResolver);

      // The last argument is the per-partition minimum gap between scheduled runs, read from the
      // backup task config policy; the index backup task reads the same value.
      _primaryBackupTask = new BackupTask(config.getBackupTask(), _primaryBackupPathResolver, _uriHandler, backupRestorable, streamer, config.getBackupTaskConfigPolicy().getMinSecondsBetweenScheduledExecutionsPerPartition());

      // create a scheduling engine for running backup tasks
      _backupScheduler = new EspressoSchedulingEngine<BackupStatsCollector>(SchedulerType.Backup,
                          config.getBackupTaskConfigPolicy(),
                          _backupStatsNotifier,
                          _primaryBackupTask);
      // Timer settings come from config.getBackupTimer(), unlike the restore timers further down,
      // which use a default config.
      _backupTimer = new QuartzTimer(_backupScheduler, config.getBackupTimer());
      timers.add(_backupTimer);

      // Create a scheduling engine for running archive tasks
      _archiveStatsNotifier =
              new StatsNotifier("Archive", new CollectorRegistry<ArchiveStatsCollector>(
                      ArchiveStatsCollector.class, config.getMonitoringWindowSize()));

      // The archive resolver's root depends on getNfsBackups(): when it is true, the NFS root path
      // is used; when it is false, the backup task's own backup path is used.
      _archiveEngine =
              new EspressoSchedulingEngine<ArchiveStatsCollector>(SchedulerType.ArchiveBackup,
              config.getArchiveTaskConfigPolicy(),
              _archiveStatsNotifier,
              new ArchiveHandler(config.getArchiveHandler(),
                      new FileToBackupUriResolver(
                              config.getNfsBackups() ? config.getNfsConfig().getNfsRootPath() :
                        config.getBackupTask().getBackupPath(),
                              backupRestorable.getStoreType()),
                      _uriHandler,
                      ArchiveHandler.PRIMARY_BACKUP_TYPE,
                      _archiveStatsNotifier));

      // create a quartz timer for triggering the archive tasks
      _archiveTimer = new QuartzTimer(_archiveEngine, config.getArchiveTimer());
      // At this point the list holds the backup timer and the archive timer.
      timers.add(_archiveTimer);

      // create stats notifiers for the restore task and the restore scheduling engine
      StatsNotifier<RestoreStatsCollector> restoreCollector = new StatsNotifier("Restore",
          new CollectorRegistry<RestoreStatsCollector>(RestoreStatsCollector.class,
                                                       config.getMonitoringWindowSize()));
      // Restore uses two notifiers: restoreCollector goes into the RestoreTask, and this one feeds
      // the scheduling engine that runs it.
      StatsNotifier<UtilitySchedulerStatsCollector> restoreSchedulerCollector = new StatsNotifier("Restore",
          new CollectorRegistry<UtilitySchedulerStatsCollector>(UtilitySchedulerStatsCollector.class,
                                                       config.getMonitoringWindowSize()));
      // The restore task receives the map returned by the primary backup task's
      // getInflightBackupRestoreMap, so the primary backup task must be built before this line.
      _partitionRestorer = new RestoreTask(config.getPartitionRestorer(),
          backupRestorable,
          _uriHandler,
          restoreCollector,
          _primaryBackupTask.getInflightBackupRestoreMap(),
          streamer,
          clusterViewer);
      // create a scheduling engine for running restore task
      _primaryRestoreEngine = new EspressoSchedulingEngine<UtilitySchedulerStatsCollector>(SchedulerType.RestorePrimary,
          config.getRestoreTaskConfigPolicy(),
          restoreSchedulerCollector,
          _partitionRestorer);
      // create a quartz timer with a default config for the restore engine
      _restorePrimaryTimer = new QuartzTimer(_primaryRestoreEngine, new QuartzTimer.Config().build());
      // The primary branch adds three timers to the list: backup, archive and restore.
      timers.add(_restorePrimaryTimer);

      // Adding Listeners to JMX Reporter, so that archive and restore stats
      // are published through JMX.
      JmxReporter<ArchiveStatsCollector> archiveJmxReporter =
              new JmxReporter<ArchiveStatsCollector>("EspressoStorageNode_Archive_Stats");
      // The archive reporter gets two tag filters; the backup reporter below gets only the first
      // of them.
      archiveJmxReporter.addTagFilter(CollectorTagFilter.fromString(""));
      archiveJmxReporter.addTagFilter(CollectorTagFilter.fromString("RequestType=*"));
      // Attaching the reporter as a listener on the notifier's monitors is what publishes archive
      // stats through JMX.
      _archiveStatsNotifier.getMonitors().addListener(archiveJmxReporter);

      JmxReporter<RestoreStatsCollector> restoreJmxReporter =
          new JmxReporter<RestoreStatsCollector>("EspressoStorageNode_Restore_Stats");
      restoreJmxReporter.addTagFilter(CollectorTagFilter.fromString(""));
      restoreJmxReporter.addTagFilter(CollectorTagFilter.fromString("RequestType=*"));
      // The listener goes on the notifier that the restore task returns from
      // getRestoreStatsNotifier, not on restoreSchedulerCollector, so the scheduler-side restore
      // stats get no JMX reporter here.
      _partitionRestorer.getRestoreStatsNotifier().getMonitors().addListener(restoreJmxReporter);
      // the primary backups' stats are published through JMX too
      JmxReporter<BackupStatsCollector> backupJmxReporter =
          new JmxReporter<BackupStatsCollector>("EspressoStorageNode_Backup_Stats");
      // Only one filter is added, so backup stats are reported without the RequestType filter that
      // archive and restore have.
      backupJmxReporter.addTagFilter(CollectorTagFilter.fromString(""));
      // This reporter is attached only in the primary branch; the index branch creates no JMX
      // reporters.
      _backupStatsNotifier.getMonitors().addListener(backupJmxReporter);
    }
    else
    {
      // Nulls every primary-side field so the final fields are assigned; the matching getters then
      // return null.
      _backupStatsNotifier = null;
      _backupScheduler = null;
      _backupTimer = null;
      _partitionRestorer = null;
      _archiveTimer = null;
      _archiveStatsNotifier = null;
      _archiveEngine = null;
      _primaryRestoreEngine = null;
      _restorePrimaryTimer = null;
      _primaryBackupTask = null;
      _primaryBackupPathResolver = null;
    }

    // Same shape as the primary branch, applied to the search index; as above, a null search index
    // fails the instanceof test.
    if (searchIndex instanceof BackupRestorable)
    {
      // create a backup stats notifier, index backup engine and restore task
      // these components help in creating backup and restore tasks of type index files.
      // also create a quartz timer to trigger backup periodically. Create another stats notifier, engine and
      // timer for backup and restore of index files.
      BackupRestorable searchIndexBackupRestorable = (BackupRestorable) searchIndex;
      _backupIndexStatsNotifier =
          new StatsNotifier("Backup Index", new CollectorRegistry<BackupStatsCollector>(BackupStatsCollector.class,
                                                                                  config.getMonitoringWindowSize()));

      // path resolver for backups of index files
      _indexBackupPathResolver = new BackupPathResolver(config.getBackupIndexTask().getBackupPath(), searchIndexBackupRestorable.getStoreType().name());
      // A separate streaming helper, built from the index path resolver, is shared by the index
      // backup task and the index restore task.
      StreamingHelper streamer = StreamingHelperFactory.getStreamingHelper(config, containerConfig, clusterCoordinator, _indexBackupPathResolver);

      // Gets the search index itself, while the archive and restore pieces below use the cast
      // reference; both name the same object.
      _indexBackupTask = new BackupTask(config.getBackupIndexTask(),
                                          _indexBackupPathResolver,
                                          _uriHandler,
                                          searchIndex, streamer, config.getBackupTaskConfigPolicy().getMinSecondsBetweenScheduledExecutionsPerPartition());

      _backupIndexScheduler = new EspressoSchedulingEngine<BackupStatsCollector>(SchedulerType.BackupIndex,
          config.getBackupTaskConfigPolicy(),
          _backupIndexStatsNotifier,
          _indexBackupTask);
      // Timer settings come from config.getIndexBackupTimer().
      _indexBackupTimer = new QuartzTimer(_backupIndexScheduler, config.getIndexBackupTimer());
      timers.add(_indexBackupTimer);

      // Archive engine for index files based on index file URI handle.
      _archiveIndexStatsNotifier =
                  new StatsNotifier("Archive Index", new CollectorRegistry<ArchiveStatsCollector>(
                          ArchiveStatsCollector.class, config.getMonitoringWindowSize()));

      // The root path is chosen by the same NFS test as the primary archive engine, but it falls
      // back to the index backup task's path and is tagged INDEX_BACKUP_TYPE.
      _archiveIndexEngine =
                  new EspressoSchedulingEngine<ArchiveStatsCollector>(SchedulerType.ArchiveIndexBackup,
                  config.getArchiveTaskConfigPolicy(),
                  _archiveIndexStatsNotifier,
                  new ArchiveHandler(config.getArchiveIndexHandler(),
                          new FileToBackupUriResolver(
                                  config.getNfsBackups() ? config.getNfsConfig().getNfsRootPath() :
                                      config.getBackupIndexTask().getBackupPath(),
                                  searchIndexBackupRestorable.getStoreType()),
                          _uriHandler,
                          ArchiveHandler.INDEX_BACKUP_TYPE,
                          _archiveIndexStatsNotifier));

      // Timer settings come from config.getArchiveIndexTimer().
      _archiveIndexTimer = new QuartzTimer(_archiveIndexEngine, config.getArchiveIndexTimer());
      timers.add(_archiveIndexTimer);

      // create stats notifier for restore
      StatsNotifier<UtilitySchedulerStatsCollector> restoreIndexSchedulerCollector = new StatsNotifier("RestoreIndex",
          new CollectorRegistry<UtilitySchedulerStatsCollector>(UtilitySchedulerStatsCollector.class,
                                                       config.getMonitoringWindowSize()));
      // Uses the same getPartitionRestorer() config as the primary restore task. Its
      // RestoreStatsCollector notifier is created inline and kept in no field.
      _partitionIndexRestorer = new RestoreTask(config.getPartitionRestorer(),
          searchIndexBackupRestorable,
          _uriHandler,
          new StatsNotifier("RestoreIndex",
                            new CollectorRegistry<RestoreStatsCollector>(RestoreStatsCollector.class,
                                                         config.getMonitoringWindowSize())),
          _indexBackupTask.getInflightBackupRestoreMap(),
          streamer,
          clusterViewer);
      // create a scheduling engine for running restore task of type index.
      _indexRestoreEngine = new EspressoSchedulingEngine<UtilitySchedulerStatsCollector>(SchedulerType.RestoreIndex,
          config.getRestoreTaskConfigPolicy(),
          restoreIndexSchedulerCollector,
          _partitionIndexRestorer);
      // create a quartz timer with a default config for the index restore engine
      _restoreIndexTimer = new QuartzTimer(_indexRestoreEngine, new QuartzTimer.Config().build());
      // With both stores backup-restorable, the list now holds six timers.
      timers.add(_restoreIndexTimer);
    } else
    {
      // Nulls every index-side field so the final fields are assigned; the index getters then
      // return null.
      _backupIndexStatsNotifier = null;
      _backupIndexScheduler = null;
      _partitionIndexRestorer = null;
      _archiveIndexEngine = null;
      _indexBackupTimer = null;
      _archiveIndexStatsNotifier = null;
      _archiveIndexTimer = null;
      _indexRestoreEngine = null;
      _restoreIndexTimer = null;
      _indexBackupPathResolver = null;
      _indexBackupTask = null;
    }
    // Passes the two backup schedulers and the two archive engines, null or not; the two restore
    // engines are not passed here.
    schedulerRegistry.registerScheduler(_backupScheduler,
                                        _backupIndexScheduler,
                                        _archiveEngine,
                                        _archiveIndexEngine);

    // register message handlers for backup, restore and archive commands
    if (null != _backupScheduler)
    {
      clusterCoordinator.registerMessageHandler(BackupMessageHandlerFactory.MSG_TYPE,
                                                new BackupMessageHandlerFactory(_backupScheduler));
      // Gives the primary backup task the cluster manager's messaging service.
      _primaryBackupTask.setMessagingService(
              clusterCoordinator.getClusterManager().getMessagingService()
      );
    }
    if (null != _backupIndexScheduler)
    {
      clusterCoordinator.registerMessageHandler(BackupIndexMessageHandlerFactory.MSG_TYPE,
                                                new BackupIndexMessageHandlerFactory(_backupIndexScheduler));
      // Gives the index backup task the same messaging service.
      _indexBackupTask.setMessagingService(
              clusterCoordinator.getClusterManager().getMessagingService()
      );
    }
    if (null != _archiveEngine)
    {
      // Registers archive commands for the primary store; the handler does not touch the archive
      // handler directly.
      clusterCoordinator.registerMessageHandler(ArchiveMessageHandlerFactory.MSG_TYPE,
                                                new ArchiveMessageHandlerFactory(_archiveEngine));
    }
    if (null != _archiveIndexEngine)
    {
      clusterCoordinator.registerMessageHandler(ArchiveIndexMessageHandlerFactory.MSG_TYPE,
                                                new ArchiveIndexMessageHandlerFactory(_archiveIndexEngine));
    }
    // Restore tasks also get the messaging service, but only once their engine exists.
    if (null != _primaryRestoreEngine)
    {
      clusterCoordinator.registerMessageHandler(RestoreMessageHandlerFactory.MSG_TYPE,
                                                new RestoreMessageHandlerFactory(_primaryRestoreEngine));
      _partitionRestorer.setMessagingService(clusterCoordinator.getClusterManager().getMessagingService());
    }
    if (null != _indexRestoreEngine)
    {
      clusterCoordinator.registerMessageHandler(RestoreIndexMessageHandlerFactory.MSG_TYPE,
                                                new RestoreIndexMessageHandlerFactory(_indexRestoreEngine));
      _partitionIndexRestorer.setMessagingService(clusterCoordinator.getClusterManager().getMessagingService());
    }

    // register start stop handler for QuartzTimer
    if (timers.size() > 0)
    {
      // The array is sized exactly, so toArray fills it and returns that same array.
      QuartzTimer[] timerArr = new QuartzTimer[timers.size()];
      // A single handler under the literal type "startStopScheduler" receives every timer built
      // above.
      clusterCoordinator.registerMessageHandler("startStopScheduler",
          new SchedulerStartStopMessageHandlerFactory(timers.toArray(timerArr)));
    }
  }

  /**
   * Null unless the storage engine was BackupRestorable.
   */
  public EspressoSchedulingEngine<BackupStatsCollector> getBackupScheduler()
  {
    return _backupScheduler;
  }

  /**
   * Null unless the search index was BackupRestorable.
   */
  public EspressoSchedulingEngine<BackupStatsCollector> getBackupIndexScheduler()
  {
    return _backupIndexScheduler;
  }

  /**
   * Non-null after the public constructor; null only after the protected no-argument constructor.
   */
  public BackupFileURIHandlerImpl getUriHandler()
  {
    return _uriHandler;
  }

  /**
   * The primary restore task; null under the same condition as getBackupScheduler.
   */
  public RestoreTask getPartitionRestorer()
  {
    return _partitionRestorer;
  }

  /**
   * The index restore task; null under the same condition as getBackupIndexScheduler.
   */
  public RestoreTask getPartitionIndexRestorer()
  {
    return _partitionIndexRestorer;
  }

  /**
   * Also registered with the scheduler queue manager and the archive message handler.
   */
  public EspressoSchedulingEngine<ArchiveStatsCollector> getArchiveEngine()
  {
    return _archiveEngine;
  }

  public EspressoSchedulingEngine<ArchiveStatsCollector> getArchiveIndexEngine()
  {
    return _archiveIndexEngine;
  }
  /**
   * No JMX reporter is attached to this notifier in this class.
   */
  public StatsNotifier<BackupStatsCollector> getBackupIndexStatsNotifier()
  {
    return _backupIndexStatsNotifier;
  }

  /**
   * This notifier has the archive JMX reporter attached, and it is also passed into the primary
   * ArchiveHandler.
   */
  public StatsNotifier<ArchiveStatsCollector> getArchiveStatsNotifier()
  {
    return _archiveStatsNotifier;
  }

  @Override
  public void start() throws Exception
  {
    // The order here (backups, archives, then index and primary restore) differs from the order of
    // creation. Null entries come from a store that was not BackupRestorable and are skipped.
    Startable[] startables = {_backupTimer, _indexBackupTimer, _archiveTimer, _archiveIndexTimer,
                              _restoreIndexTimer, _restorePrimaryTimer };
    for (Startable s : startables)
    {
      if (s != null)
      {
        // If one start throws, the exception propagates and the timers later in the array are not
        // started.
        s.start();
      }
    }
  }

  @Override
  public void shutdownSynchronously()
  {
    // Same array order as start, not reversed, so the backup timers stop before the archive and
    // restore timers.
    SyncShutdownable[] shutdownables = {_backupTimer, _indexBackupTimer, _archiveTimer, _archiveIndexTimer,
                                        _restoreIndexTimer, _restorePrimaryTimer };
    for (SyncShutdownable s : shutdownables)
    {
      if (s != null)
      {
        // Each timer's shutdown completes before the next is called, since each call is
        // synchronous.
        s.shutdownSynchronously();
      }
    }
  }

  /**
   * Has the backup JMX reporter attached; null when the storage engine was not BackupRestorable.
   */
  public StatsNotifier<BackupStatsCollector> getBackupStatsNotifier()
  {
    return _backupStatsNotifier;
  }

  /**
   * Built from the backup task's path and the primary store type; it is passed to both the primary
   * streaming helper and the primary backup task.
   */
  public BackupPathResolver getPrimaryBackupPathResolver() {
    return _primaryBackupPathResolver;
  }

  /**
   * The index counterpart, built from the index backup task's path and the search index store
   * type.
   */
  public BackupPathResolver getIndexBackupPathResolver() {
    return _indexBackupPathResolver;
  }

  /**
   * Its timer uses a default QuartzTimer config, and it is not passed to the scheduler queue
   * manager.
   */
  public EspressoSchedulingEngine<UtilitySchedulerStatsCollector> getPrimaryRestoreEngine() {
    return _primaryRestoreEngine;
  }

  public EspressoSchedulingEngine<UtilitySchedulerStatsCollector> getIndexRestoreEngine() {
    return _indexRestoreEngine;
  }

  /**
   * This task's in-flight map was handed to the primary restore task at construction.
   */
  public BackupTask getPrimaryBackupTask() {
    return _primaryBackupTask;
  }

  /**
   * This task's in-flight map was handed to the index restore task; it is null when the search
   * index was not BackupRestorable.
   */
  public BackupTask getIndexBackupTask() {
    return _indexBackupTask;
  }
}
