/*
 * Runs at most one utility task at a time, choosing partitions from two FIFO queues: an on-demand
 * priority queue that is always drained first, and a regular queue that is rotated round-robin.
 * checkAndScheduleJob is meant to be called repeatedly. Each call first settles the running task
 * through handleCurrentJob: it polls the handler, applies the failure policy, records history and
 * requeues the partition. Only then does it start the next partition through the SchedulerTask
 * handler. All queues, history, deletion marks and the running-task field are shared state guarded
 * by one read-write lock. Each state change is reported through the StatsNotifier.
 */
package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.monitoring.MonitoringUnit;
import com.linkedin.espresso.common.monitoring.StatsNotifier;
import com.linkedin.espresso.common.util.Pair;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

/**
 * Utility Scheduling Engine
 * @param<T> Scheduler Statistics
 */
public class EspressoSchedulingEngine<T extends UtilitySchedulerStatsCollector> implements SchedulerEngine {

  public static final Logger LOG = Logger.getLogger(EspressoSchedulingEngine.class.getName());

  public static final String LAST_STATUS_FOR_THIS_PARTITION = "Last Status for this partition ";

  private SchedulerTask _taskHandler;
  /**
   * Per-partition record of finished runs, created lazily by updateTaskHistory; read for last
   * start time, the error flag and the retry count.
   */
  private final Map<Partition, JobTaskHistory> _taskHistory = new HashMap<Partition, JobTaskHistory>();
  /**
   * Regular round-robin queue: completed runs are appended at the tail, while runs stopped by
   * force or retried go back at the head.
   */
  private final Queue<Partition> _scheduledTaskQueue = new LinkedList<Partition>();
  /**
   * On-demand queue, always served before the regular queue; entries are not deduplicated.
   */
  private final Queue<Partition> _priorityTaskQueue = new LinkedList<Partition>();
  /**
   * Null when idle; otherwise holds the partition, its start time in milliseconds and whether it
   * was started on demand.
   */
  private JobInstanceInfo _currentlyRunningTask;
  /**
   * Partitions that must not be put back into the regular queue when their current run ends;
   * addJobSchedule and rescheduleTask clear the mark.
   */
  private Set<Partition> _markedForDeletion = new HashSet<Partition>();
  /**
   * Mutating methods take the write lock and queries take the read lock; being reentrant, it lets
   * stopOnDemandJobNow call stopCurrentJob while already holding the write lock.
   */
  private final ReadWriteLock _lock = new ReentrantReadWriteLock();
  /**
   * Source of the timeout, the minimum gap between runs, the failure action and the maximum retry
   * count.
   */
  private final TaskConfigPolicy _taskPolicy;
  private final StatsNotifier<T> _statsNotifier;
  private SchedulerType _type;

  public EspressoSchedulingEngine(SchedulerType type, TaskConfigPolicy.StaticConfig taskPolicyConfig,
      StatsNotifier<T> statsNotifier, SchedulerTask taskHandler) {
    _type = type;
    _statsNotifier = statsNotifier;
    _taskHandler = taskHandler;
    _currentlyRunningTask = null;
    // The assert only fires when assertions are enabled; otherwise a null notifier surfaces later
    // at the first notify call.
    _taskPolicy = new TaskConfigPolicy(taskPolicyConfig);
    assert (_statsNotifier != null) : "StatsNotifier cannot be null here";
  }

  @Override
  public void setTaskHandler(SchedulerTask schedulerTask) {
    _lock.writeLock().lock();
    try {
      debug("Task Handler Type :" + schedulerTask.getTaskType() + " is set.");
      _taskHandler = schedulerTask;
    } finally {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public void checkAndScheduleJob(boolean onDemandJobOnly) throws UtilityTaskException {
    if (onDemandJobOnly) {
      debug("Only looking for OnDemand Utility Tasks to run.");
    }

    _lock.writeLock().lock();
    try {
      // handleCurrentJob(false) returns true only while the task is still in progress and not
      // timed out; in every other case it clears _currentlyRunningTask, so a new task can start
      // within this same call.
      if (_currentlyRunningTask != null) {
        boolean isStillRunning = handleCurrentJob(false);
        if (isStillRunning) {
          // The task is still running. Nothing to do here
          return;
        }
      }

      Partition partitionToRun = null;
      boolean isPartitionToRunOnDemand = false;
      // To avoid recently restarted jobs starving out other partitions, we keep track of the
      // last start time and ensure that a certain time period has passed before a job is begun
      if (!_priorityTaskQueue.isEmpty()) {
        partitionToRun = _priorityTaskQueue.poll();
        isPartitionToRunOnDemand = true;
      } else if (!onDemandJobOnly) {
        // The scan is capped at 500 candidates. Each one is polled, and one that started too
        // recently is re-appended, so if the queue is smaller than the cap and every entry is
        // skipped, the original order is fully restored.
        int numPartitionsToConsider = Math.min(500, _scheduledTaskQueue.size());

        for (int i = 0; i < numPartitionsToConsider; i++) {
          Partition candidatePartition = _scheduledTaskQueue.poll();

          // A partition with no history has never finished a run and is chosen at once.
          JobTaskHistory history = _taskHistory.get(candidatePartition);
          if (history != null) {
            long lastStart = history.getLastStartedTime();
            debug("Last Started time for this partition " + candidatePartition.toString() + " is " + lastStart);

            // Example: with a 60 s minimum gap, a partition last started 30 s ago that is not in
            // error is re-queued and the next candidate is tried; the same partition in error is
            // chosen immediately.
            if (System.currentTimeMillis() - lastStart < 1000L * _taskPolicy.getMinSecondsBetweenScheduledExecutionsPerPartition()
                && !history.isError()) { // there is an exception to the min seconds task for error partitions
              _scheduledTaskQueue.add(candidatePartition);
              continue;
            }
          }
          partitionToRun = candidatePartition;
          break; // Some partition was found to be run
        }
      }

      /* Could not find any suitable partition to run this round */
      if (partitionToRun == null) {
        debug("Could Not find any Utility Task to run.");
        return;
      }

      debug("Trying to schedule task " + partitionToRun.toString());

      // The start time is taken before the handler call; the timeout check and the history both
      // measure from this value.
      Long currentTime = System.currentTimeMillis();
      debug("Starting handler " + _taskHandler.getTaskType() + " for task " + partitionToRun.toString());

      /* Start a Utility Task for partition */
      _taskHandler.startTaskAsynchronously(partitionToRun);

      /* Remember */
      _currentlyRunningTask = new JobInstanceInfo(partitionToRun, currentTime, isPartitionToRunOnDemand);

      // Publishes an INPROGRESS status stamped with the start time, flagged as on demand when the
      // partition came from the priority queue.
      MonitoringUnit unit =
          new MonitoringUnit(_currentlyRunningTask.getPartition().getDbName(), _currentlyRunningTask.getPartition()
              .getPartitionId(), null);

      SchedulerStatistics stats = new SchedulerStatistics(_currentlyRunningTask.getPartition());
      SchedulerTask.TaskStatus status = new SchedulerTask.TaskStatus();
      status._statusCode = SchedulerTask.StatusCode.INPROGRESS;
      stats.reportJobStatus(status, currentTime);

      if (isPartitionToRunOnDemand) {
        // Report that this job ran on demand
        stats.setOnDemand();
      }

      _statsNotifier.notify(stats, unit);
      debug("Started UtilityScheduler Job for Partition " + _currentlyRunningTask.toString());

    } finally {
      _lock.writeLock().unlock();
    }
  }

  /**
   * handleCurrentJob checks if the current job is running, or finished and take appropriate actions.
   * @param forceStop true to force stopping the running task
   * @return true if the current task is still in progress and was left running
   */
  private boolean handleCurrentJob(boolean forceStop) throws UtilityTaskException {

    // Requires a non-null _currentlyRunningTask, which every caller checks first. Outcomes: left
    // running (returns true), or finished, errored or force-stopped, after which stats are sent
    // and the running slot is cleared (returns false).
    JobInstanceInfo lastCompletedPartitionTask = null;
    boolean isError = false;
    boolean isComplete = false;
    boolean inProgress = false;
    boolean isTimedOut = false;
    SchedulerTask.TaskStatus monitoringStatus = new SchedulerTask.TaskStatus();

    Map<String, String> taskMetrics = null;
    debug("A scheduled job is currently running " + _currentlyRunningTask.toString());

    /* A Task is currently running */
    int completionPerc = 0;
    // CLEAN_UP_IF_DONE lets the handler discard a finished task, which is why stopTask later
    // tolerates NoSuchTaskException.
    SchedulerTask.TaskStatus currentTaskStatus =
        _taskHandler.getTaskStatus(_currentlyRunningTask.getPartition(), SchedulerTask.StatusFetchOption.CLEAN_UP_IF_DONE);

    // A missing status counts as an error, so the failure policy runs and the task is stopped.
    if (currentTaskStatus == null) {
      LOG.warn("Current task status for partition " + _currentlyRunningTask.getPartition().toString() + " is null.");
      isError = true;
    } else {
      taskMetrics = currentTaskStatus._taskMetrics;
      completionPerc = (int) currentTaskStatus._percentageDone;
      debug("Task Status is " + currentTaskStatus._statusCode + " at " + currentTaskStatus._percentageDone
          + "% for partition " + _currentlyRunningTask.toString() + ". The task type is " + _taskHandler.getTaskType());

      // Maps the handler status onto three outcomes. Any code not listed sets no flag and is
      // treated like in-progress: it is left running unless forceStop is set.
      switch (currentTaskStatus._statusCode) {
        case INPROGRESS:
          debug("Task is currently running for partition " + _currentlyRunningTask.toString());
          // The timeout is only enforced while the handler still reports progress; an overrun is
          // converted into an error so that the stop and failure policy below apply.
          if (this.isCurrentTaskTimedOut()) {
            isTimedOut = true;
            isError = true;
            break;
          }
          inProgress = true;
          break;
        case STOP_COMPLETE:
        case COMPLETE:
          debug("Task status is " + currentTaskStatus._statusCode.toString() + " for partition "
              + _currentlyRunningTask.toString());
          isComplete = true;
          break;
        case ERROR:
        case STOP_ERROR:
          isError = true;
          // For statuses that already report an error, the timeout check only adds the timed-out
          // flag to the stats.
          if (this.isCurrentTaskTimedOut()) {
            isTimedOut = true;
          }
          error("Task is currently in error state for Partition " + _currentlyRunningTask.toString());
          break;
        default:
          break;
      }
    }

    MonitoringUnit unit =
        new MonitoringUnit(_currentlyRunningTask.getPartition().getDbName(), _currentlyRunningTask.getPartition()
            .getPartitionId(), null);
    SchedulerStatistics stats = new SchedulerStatistics(_currentlyRunningTask.getPartition());
    // The reported percentage is the handler's last value, truncated to an int.
    if (isError) {
      monitoringStatus._percentageDone = completionPerc;
      monitoringStatus._statusCode = SchedulerTask.StatusCode.ERROR;

      // Job status is error. Update task history
      boolean isRetried = handleError(_currentlyRunningTask, monitoringStatus);
      if (isRetried) {
        stats.setRetry();
      } else if (_taskPolicy.getFailureAction() != TaskConfigPolicy.FailureAction.ACTION_IGNORE_FAILURE) {
        stats.setDisabled();
      }
      if (isTimedOut) {
        stats.setTimedOut();
      }

      /* Stop the task whether or not it timed out */
      error("Stopping backup handler for partition " + _currentlyRunningTask.toString());
      // Stopping happens on every error path, including a null status or a handler-side ERROR, not
      // just on timeout.
      this.stopTask(_currentlyRunningTask.getPartition());
    } else if (isComplete) {
      debug("Task is complete for partition " + _currentlyRunningTask.toString());
      // Handler STOP_COMPLETE is reported as COMPLETE too, so rescheduleTask treats it as a
      // finished run.
      monitoringStatus._percentageDone = 100;
      monitoringStatus._statusCode = SchedulerTask.StatusCode.COMPLETE;
    } else {
      // A forced stop of a live task is reported as STOP_COMPLETE, which rescheduleTask treats as
      // incomplete, putting the partition back at the head of its queue.
      if (forceStop) {
        /* The task was still progressing but is being aborted by force */
        this.stopTask(_currentlyRunningTask.getPartition());
        monitoringStatus._statusCode = SchedulerTask.StatusCode.STOP_COMPLETE;
      } else {
        assert inProgress : "inProgress is not set to true. It has to be true here";
        /* The function is called just to check status */
        return true;
      }
    }

    /* There is no job that is progressing right now */
    lastCompletedPartitionTask = _currentlyRunningTask;

    monitoringStatus._taskMetrics = taskMetrics;
    // The status is stamped with the run's start time, not the time it ended.
    stats.reportJobStatus(monitoringStatus, lastCompletedPartitionTask.getStartedTime());
    _statsNotifier.notify(stats, unit);

    debug("Setting the currently running task to null for partition " + _currentlyRunningTask);
    // Only non-error outcomes get here: COMPLETE appends a regular partition at the tail, while a
    // forced STOP_COMPLETE puts it back at the head.
    if (lastCompletedPartitionTask != null && !isError) {
      updateTaskHistory(lastCompletedPartitionTask, monitoringStatus, false);
      rescheduleTask(lastCompletedPartitionTask, monitoringStatus._statusCode == SchedulerTask.StatusCode.COMPLETE);
    }
    // This must happen after rescheduleTask, because rescheduleTask uses isCurrentlyRunning and
    // the running task's on-demand flag to decide where the partition goes.
    _currentlyRunningTask = null;
    return false;
  }

  /**
   * NoSuchTaskException is ignored because the handler may already have cleaned the task up. Any
   * other UtilityTaskException is logged and rethrown, and it leaves handleCurrentJob before
   * _currentlyRunningTask is cleared.
   */
  private void stopTask(Partition p) throws UtilityTaskException {
    try {
      debug("Stopping backup handler taskType " + _taskHandler.getTaskType() + " for partition " + p.toString());
      _taskHandler.stopTask(p);
    } catch (NoSuchTaskException e) {
      LOG.debug("Trying to stop task for this Partition " + p.toString()
          + ". This task does not exist in the Handler because it might have been cleaned up");
    } catch (UtilityTaskException e) {
      error("Error Trying to stop task", e);
      throw e;
    }
  }

  private boolean isCurrentTaskTimedOut() {
    // Elapsed milliseconds are compared against the policy timeout, also in milliseconds, with a
    // strict greater-than. Example: with a 3600000 ms timeout, a task started 3600001 ms ago has
    // timed out, but one started exactly 3600000 ms ago has not.
    if (System.currentTimeMillis() - _currentlyRunningTask.getStartedTime() > _taskPolicy.getTimeout()) {
      error("The task has timed out for Partition " + _currentlyRunningTask.toString());
      return true;
    } else {
      return false;
    }
  }

  private void debug(String msg) {
    if (LOG.isDebugEnabled()) {
      // Every log line is prefixed with the scheduler type, so output from several engines can be
      // told apart.
      LOG.debug(_type + "SchedulingEngine : " + msg);
    }
  }

  private void info(String msg) {
    LOG.info(_type + "SchedulingEngine : " + msg);
  }

  private void warn(String msg) {
    LOG.warn(_type + "SchedulingEngine : " + msg);
  }

  private void error(String msg, Throwable t) {
    LOG.error(_type + "SchedulingEngine : " + msg, t);
  }

  private void error(String msg) {
    LOG.error(_type + "SchedulingEngine : " + msg);
  }

  @Override
  public void addJobSchedule(Partition partition) throws UtilityTaskException, UtilitySchedulerException {
    if (partition == null) {
      throw new UtilitySchedulerException("Cannot addJobSchedule for a null partition.");
    }

    // A running partition is not queued here; it returns to the regular queue through
    // rescheduleTask when its run ends. A newly queued partition has any deletion mark cleared so
    // that it keeps its schedule.
    _lock.writeLock().lock();
    try {
      if (this.isCurrentlyRunning(partition)) {
        info("Won't add Partition " + partition.toString() + " to the taskQueue. It is currently running.");
      } else if (_scheduledTaskQueue.contains(partition)) {
        info("Schedule already exists for " + partition.toString() + " in the Regular Scheduled Task Queue");
      } else {
        _markedForDeletion.remove(partition);
        _scheduledTaskQueue.add(partition);
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public void removeJobSchedule(Partition partition) throws UtilityTaskException, UtilitySchedulerException {
    if (partition == null) {
      throw new UtilitySchedulerException("Cannot removeJobSchedule for a null partition.");
    }
    _lock.writeLock().lock();
    try {
      debug("Removing schedule for partition " + partition.toString());
      // Removing a job means simply deleting the partition entry from the regular schedule.
      // The priority queue is left untouched.
      boolean wasScheduledTaskRemoved = _scheduledTaskQueue.remove(partition);

      if (wasScheduledTaskRemoved) {
        debug("Removed Utility Schedule for partition " + partition.toString());
      } else if (this.isCurrentlyRunning(partition)) {
        // The job is currently running. Mark it for deletion so that
        // the partition will not be re-added when it finishes.
        info("removeJobSchedule() Marking Currently running task for deletion " + partition.toString());
        // rescheduleTask checks this mark and will not re-append the partition once the running
        // job finishes.
        _markedForDeletion.add(partition);
      } else {
        info("Cannot remove schedule for " + partition.toString() + ". Schedule does not exist for it to be removed.");
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public void runJobNext(Partition partition) throws UtilityTaskException, UtilitySchedulerException {
    if (partition == null) {
      throw new UtilitySchedulerException("Cannot runJobNext for a null partition.");
    }

    _lock.writeLock().lock();
    try {
      // A partition that is neither running as a regular job nor in the regular queue is marked,
      // so that finishing or retrying the on-demand run never turns it into a regular schedule.
      if (!this.isRegularlyScheduledJob(partition)) {
        info("This OnDemand job " + partition.toString() + " does not exist in the Scheduler queue."
            + " Scheduling it anyway since it is OnDemand. Also marking it for deletion.");
        _markedForDeletion.add(partition);
      }
      // Appended even if already queued, so the partition runs once for each call.
      _priorityTaskQueue.add(partition);
      info("Promoted OnDemand for partition " + partition.toString() + " to run next");
    } finally {
      _lock.writeLock().unlock();
    }
  }

  private boolean isCurrentlyRunning(Partition partition) {
    return _currentlyRunningTask != null && _currentlyRunningTask.getPartition().equals(partition);
  }

  private boolean isRegularlyScheduledJob(Partition partition) {
    // Check if the partition is currently running and is a preconfigured background job
    return (isCurrentlyRunning(partition) && !_currentlyRunningTask.isOnDemand())
        ||
        // or exists in the configured job queue
        _scheduledTaskQueue.contains(partition);
  }

  private boolean isOnDemandJob(Partition partition) {
    // True when the partition is running on demand or waits anywhere in the priority queue.
    return (isCurrentlyRunning(partition) && _currentlyRunningTask.isOnDemand()) || _priorityTaskQueue.contains(partition);
  }

  @Override
  public void runJobNow(Partition partition) throws UtilityTaskException, UtilitySchedulerException {
    if (partition == null) {
      throw new UtilitySchedulerException("Cannot runJobNow for a null partition.");
    }
    info("Received an OnDemand runJobNow() for partition " + partition.toString());

    _lock.writeLock().lock();
    try {
      // The forced handling stops an in-progress task and requeues its partition at the head of
      // its own queue; a task that already finished or failed is processed normally.
      if (_currentlyRunningTask != null) {
        info("Need to stop task for partition " + _currentlyRunningTask.toString()
            + " because it is being preempted for an OnDemandJob runJobNow()");

        /* stop the current task by force */
        this.handleCurrentJob(true);
        /* Reset the state to not running now. */
        _currentlyRunningTask = null;
      }

      // Queue.remove drops only the first occurrence, so a partition queued several times by
      // runJobNext keeps its other entries.
      if (_priorityTaskQueue.remove(partition)) {
        // this partition already exists in the priority queue. Run it
        debug("This OnDemand job for partition " + partition.toString() + " exists the current OnDemand JobQueue."
            + "Promoting it and running it now.");
      }

      // Only the regular queue is checked here, unlike runJobNext, so a partition currently
      // running as a regular job is still marked if it is not queued.
      if (!_scheduledTaskQueue.contains(partition)) {
        // The partition is not regularly scheduled; mark it so it is not rescheduled after it runs.
        info("This OnDemand job does not exist in the Scheduler queue. "
            + "Scheduling it anyway since it is OnDemand.Marking it for deletion");
        _markedForDeletion.add(partition);
      }

      debug("Starting handler " + _taskHandler.getTaskType() + " for task " + partition.toString());
      // The new task is started while the write lock is held, so no concurrent checkAndScheduleJob
      // can start another task in between.
      long startTime = System.currentTimeMillis();

      /* Start an asynchronous task for this partition */
      _taskHandler.startTaskAsynchronously(partition);

      /* Remember */
      _currentlyRunningTask = new JobInstanceInfo(partition, startTime, true);
      info("Started UtilityScheduler task for partition " + partition.toString());

      MonitoringUnit unit =
          new MonitoringUnit(_currentlyRunningTask.getPartition().getDbName(), _currentlyRunningTask.getPartition()
              .getPartitionId(), null);

      SchedulerStatistics stats = new SchedulerStatistics(_currentlyRunningTask.getPartition());
      SchedulerTask.TaskStatus status = new SchedulerTask.TaskStatus();
      status._statusCode = SchedulerTask.StatusCode.INPROGRESS;

      // report that it was run on demand
      stats.setOnDemand();
      stats.reportJobStatus(status, startTime);
      _statsNotifier.notify(stats, unit);
    } finally {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public Partition getNextJob() {
    _lock.readLock().lock();
    try {
      // Priority tasks first, regular tasks next
      Partition p = _priorityTaskQueue.isEmpty() ? _scheduledTaskQueue.peek() : _priorityTaskQueue.peek();
      debug((p != null) ? "Next job is " + p.toString() : "The UtilityScheduler has no job to run next.");
      return p;
    } finally {
      _lock.readLock().unlock();
    }
  }

  @Override
  public SchedulerTask.TaskStatus getJobStatus(Partition p) {
    _lock.readLock().lock();
    try {
      SchedulerTask.TaskStatus status = new SchedulerTask.TaskStatus();
      status._taskMetrics = new HashMap<String, String>();
      // No task is currently running for this partition
      if (!this.isCurrentlyRunning(p)) {
        if (_taskHistory.containsKey(p)) {
          // STARTED_TIME is the last start time in epoch milliseconds, written as a decimal
          // string.
          status._taskMetrics.put("STARTED_TIME", "" + _taskHistory.get(p).getLastStartedTime());

          // Not currently running
          JobTaskHistory history = _taskHistory.get(p);
          status._message = LAST_STATUS_FOR_THIS_PARTITION + p.toString() + " was ";

          if (history.isError()) {
            status._message += "ERROR";
            debug(status._message);
            status._statusCode = SchedulerTask.StatusCode.ERROR;
            status._percentageDone = 0;
          } else {
            status._message += "COMPLETE";
            debug(status._message);
            // The last run's own status code and percentage are returned, while the message only
            // says COMPLETE or ERROR.
            SchedulerTask.TaskStatus stat = history.getLastRunTask().getJobStatus();
            status._statusCode = stat._statusCode;
            status._percentageDone = stat._percentageDone;
          }
          return status;
        } else if (!isRegularlyScheduledJob(p) && !isOnDemandJob(p)) {
          status = null;
          // The partition is not in our queue and is not running
          return status;
        } else {
          debug("Job for this partition " + p.toString() + " has never run before.");
          status._statusCode = SchedulerTask.StatusCode.NOT_STARTED;
          return status;
        }
      }

      // READ_ONLY asks the handler not to clean up, unlike the CLEAN_UP_IF_DONE poll in
      // handleCurrentJob.
      try {
        // Check status of the current running task
        status = _taskHandler.getTaskStatus(p, SchedulerTask.StatusFetchOption.READ_ONLY);
      } catch (NoSuchTaskException e) {
        // The Scheduler thinks this partition is running but the handler disagrees.
        error("The Handler has no record of this partition " + p.toString(), e);
        // The assignment above never completed, so status is still the fresh object built at the
        // top of the method, now marked as an error.
        status._statusCode = SchedulerTask.StatusCode.ERROR;
        return status;
      }

      if (status._taskMetrics == null) {
        status._taskMetrics = new HashMap<String, String>();
      }

      // For a running task, STARTED_TIME comes from the scheduler's own record rather than from
      // the handler.
      status._taskMetrics.put("STARTED_TIME", "" + _currentlyRunningTask.getStartedTime());
      debug("Last Status for this partition " + p.toString() + " was " + status._statusCode
          + "; Completion percentage was " + status._percentageDone);

      return status;
    } finally {
      _lock.readLock().unlock();
    }
  }

  @Override
  public Pair<Partition, SchedulerTask.TaskStatus> getCurrentJob() {
    _lock.readLock().lock();
    try {
      if (_currentlyRunningTask == null) {
        debug("getCurrentJob() called. There is no currently running job. ");
        // no partition found
        return null;
      }

      SchedulerTask.TaskStatus s;
      try {
        // The returned pair can carry a null status when the handler reports none; only a missing
        // task is replaced by an ERROR status.
        s = _taskHandler.getTaskStatus(_currentlyRunningTask.getPartition(), SchedulerTask.StatusFetchOption.READ_ONLY);
        if (s != null) {
          debug("getCurrentJob(). Status for handler " + _taskHandler.getTaskType() + " is " + s._statusCode);
        } else {
          warn("getCurrentJob(). Status for handler " + _taskHandler.getTaskType() + " is null.");
        }
      } catch (NoSuchTaskException e) { // The Scheduler thinks this partition is running but the handler disagrees.
        error("The Handler has no record of this partition " + _currentlyRunningTask.getPartition().toString(), e);
        s = new SchedulerTask.TaskStatus();
        s._statusCode = SchedulerTask.StatusCode.ERROR;
      }
      return new Pair<Partition, SchedulerTask.TaskStatus>(_currentlyRunningTask.getPartition(), s);
    } finally {
      _lock.readLock().unlock();
    }
  }

  private void rescheduleTask(JobInstanceInfo info, boolean wasTaskComplete) {
    Partition current = info.getPartition();
    if (wasTaskComplete) {
      // The task is still recorded as running here, so a regular run always counts as regular. An
      // on-demand run counts as regular only if its partition is also in the regular queue.
      // Example: runJobNow on an unqueued partition is pure on-demand, so its mark is cleared and
      // it is not requeued.
      boolean isPureOnDemand = !isRegularlyScheduledJob(current);
      if (isPureOnDemand) {
        // Previously put in OnDemand queue.
        // Since this task is complete, do not reschedule
        _markedForDeletion.remove(current);
      } else if (!_markedForDeletion.contains(current) && !_scheduledTaskQueue.contains(current)) {
        // Regularly scheduled job that was not removed: put it back at the end of the scheduled queue
        _scheduledTaskQueue.add(current);
      }
    } else {
      // Task was not complete. It might have been stopped by force.
      // Just add back to the head of the scheduling queue/priority queue
      if (this.isOnDemandJob(current)) {
        // The casts hold because both queues are constructed as LinkedList; addFirst gives the
        // interrupted partition the next turn.
        LinkedList<Partition> lList = (LinkedList<Partition>) _priorityTaskQueue;
        lList.addFirst(current);
        debug("Added this partition " + current.toString() + " to the head of the Priority Task Queue");
      } else if (!_markedForDeletion.contains(current)) {
        LinkedList<Partition> lList = (LinkedList<Partition>) _scheduledTaskQueue;
        lList.addFirst(current);
        debug("Added this partition " + current.toString() + " to head of the Scheduled Task Queue");
      }
    }
  }

  private void updateTaskHistory(JobInstanceInfo info, SchedulerTask.TaskStatus status, boolean disable) {
    // The history entry is created on first use. Passing disable true calls history.disable(), and
    // getJobStatus then reports that partition as ERROR.
    FinishedJobInfo fJInfo = new FinishedJobInfo(info, status);
    Partition current = info.getPartition();
    JobTaskHistory history;
    if (_taskHistory.containsKey(current)) {
      history = _taskHistory.get(current);
      history.reportFinishedJob(fJInfo);
    } else {
      history = new JobTaskHistory(info.getPartition());
      history.reportFinishedJob(fJInfo);
      _taskHistory.put(current, history);
    }

    if (disable) {
      history.disable();
    }
  }

  boolean handleError(JobInstanceInfo info, SchedulerTask.TaskStatus status) {
    Partition errPartition = info.getPartition();
    boolean isRetried = false;
    // Disabling also drops the partition from the regular queue; nothing here touches the priority
    // queue or any deletion mark.
    if (_taskPolicy.getFailureAction() == TaskConfigPolicy.FailureAction.ACTION_DISABLE_JOB) {
      updateTaskHistory(info, status, true);
      _scheduledTaskQueue.remove(errPartition);
      info("Disabling job " + _currentlyRunningTask.toString()
          + " since the error handling policy is ACTION_DISABLE_JOB");
    } else if (_taskPolicy.getFailureAction() == TaskConfigPolicy.FailureAction.ACTION_RETRY_IMMEDIATELY) {
      int numOfTimesRetried = 0;
      if (_taskHistory.containsKey(errPartition)) {
        // Get the number of times a partition has been retried before (if it exists in the task history)
        numOfTimesRetried = _taskHistory.get(errPartition).getCurrentRetryErrorCount();
      }

      // Example: with a maximum of 3 retries and a current count of 3, the job is disabled and
      // removed from the regular queue instead of being retried.
      if (numOfTimesRetried >= _taskPolicy.getMaxRetries()) {
        numOfTimesRetried = Integer.MAX_VALUE;
        updateTaskHistory(info, status, true);
        _scheduledTaskQueue.remove(errPartition);
        error("Max Retries reached " + _taskPolicy.getMaxRetries() + "Disabling job "
            + _currentlyRunningTask.toString());
      } else {
        info("Retrying job " + _currentlyRunningTask.toString()
            + " since the error handling policy is ACTION_RETRY_IMMEDIATELY");
        if (info.isOnDemand()) {
          // An on-demand retry goes to the tail of the priority queue, whereas a regular retry
          // goes to the head of the regular queue.
          _priorityTaskQueue.add(errPartition); // Put partition into the priority queue to schedule again
        } else {
          this.rescheduleTask(info, false); // Put partition into the scheduled queue to schedule again
        }
        // History is updated after requeuing; the retry count reported next time comes from
        // JobTaskHistory.
        updateTaskHistory(info, status, false); // Update task history
        isRetried = true;
      }
    } else if (_taskPolicy.getFailureAction() == TaskConfigPolicy.FailureAction.ACTION_IGNORE_FAILURE) {
      // Treated as a normal completion for queueing only. No history is written on this path, and
      // handleCurrentJob skips it for errors, so an ignored failure leaves the history unchanged.
      rescheduleTask(info, true); // Dont do anything just reschedule the task
      warn("Ignoring failure for " + _currentlyRunningTask.toString()
          + " since the error handling policy is " + " ACTION_IGNORE_FAILURE.");
    }
    return isRetried;
  }

  @Override
  public long getTimeout() {
    return _taskPolicy.getTimeout();
  }

  @Override
  public SchedulerType getSchedulerType() {
    return _type;
  }

  @Override
  public void start() {
    // Only publishes a running-state statistic, with no partition; the queues and the lock are
    // untouched.
    reportRunning(true);
  }

  @Override
  public void pause() {
    reportRunning(false);
  }

  @Override
  public void shutdown() throws UtilityTaskException, UtilitySchedulerException {
    // The running task is stopped through forced handling before shutdown is reported, so an
    // in-progress partition is put back at the head of its queue.
    stopCurrentJob();
    reportRunning(false);
  }

  private void reportRunning(boolean isRunning) {
    SchedulerStatistics stats = new SchedulerStatistics(null);
    stats.reportIsRunning(isRunning);
    MonitoringUnit unit = new MonitoringUnit(null);
    this._statsNotifier.notify(stats, unit);
  }

  /**
   * Stop the current job <b> on the node </b> by force.
   */
  @Override
  public void stopCurrentJob() throws UtilityTaskException, UtilitySchedulerException {
    _lock.writeLock().lock();
    try {
      if (_currentlyRunningTask != null) {
        // Forced handling stops an in-progress task; a task that already completed or failed is
        // settled as in a normal poll.
        this.handleCurrentJob(true);
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public void stopOnDemandJobNow(Partition p) throws UtilityTaskException, UtilitySchedulerException {
    _lock.writeLock().lock();
    try {
      if (this.isOnDemandJob(p)) {
        // Stopping an in-progress on-demand task puts it back at the head of the priority queue,
        // so the remove below takes away that very entry.
        if (this.isCurrentlyRunning(p)) {
          /* The partition is currently running. Stop it */
          this.stopCurrentJob();
        }
        // Only the first occurrence is removed; further entries added by repeated runJobNext calls
        // stay queued.
        _priorityTaskQueue.remove(p);
      } else {
        info("No such OnDemand job for partition " + p.toString() + " to remove.");
      }
    } finally {
      _lock.writeLock().unlock();
    }
  }

  @Override
  public Collection<Partition> getScheduledTaskQueue() {
    // Read-only views over the live queues, returned without taking the lock.
    return Collections.unmodifiableCollection(_scheduledTaskQueue);
  }

  @Override
  public Collection<Partition> getPriorityTaskQueue() {
    return Collections.unmodifiableCollection(_priorityTaskQueue);
  }

  public TaskConfigPolicy getTaskConfigPolicy() {
    // Returns the engine's own policy instance, built in the constructor.
    return _taskPolicy;
  }
}
