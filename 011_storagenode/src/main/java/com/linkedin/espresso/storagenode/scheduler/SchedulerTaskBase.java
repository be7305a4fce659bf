/*
 * Runs one background job per partition on a shared thread pool and tracks each job in a map from
 * partition to its progress handle. startTaskAsynchronously registers the handle and then submits
 * a callable that calls the subclass's runTask(progress). It then stores the resulting Future on
 * that handle. getTaskStatus and stopTask look the handle up by partition, read or cancel the job
 * through its Future, and remove the entry once the job is finished or stopped. The map is what
 * stops the same task from running twice for one partition, so a submission that fails after
 * registration removes its entry again.
 */
package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.common.impl.LongRunningJobProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;

public abstract class SchedulerTaskBase implements SchedulerTask
{
  /**
   * Task type label, used here only in log and exception text and returned by getTaskType.
   */
  protected String _type;
  protected final ExecutorService _threadpool;
  public static final Logger LOG = Logger.getLogger(SchedulerTaskBase.class.getName());
  /**
   * A present entry means a job was registered for that partition and not yet cleaned up. With the
   * three-argument constructor the map can be shared, so each instance rejects a partition the
   * other has registered.
   */
  protected final ConcurrentHashMap<Partition, LongRunningJobProgress> _taskStatusMap;

  public SchedulerTaskBase(String type, ExecutorService threadpool)
  {
    this(type, threadpool,  new ConcurrentHashMap<Partition, LongRunningJobProgress>());
  }

  public SchedulerTaskBase(String type, ExecutorService threadpool, final ConcurrentHashMap<Partition, LongRunningJobProgress> taskStatusMap)
  {
    _type = type;
    _threadpool = threadpool;
    _taskStatusMap = taskStatusMap;
  }

  public String getTaskType()
  {
    return _type;
  }


  /**
   * OVERRIDE THIS !!!
   * Runs the task for the given progress handle; executed on the thread pool.
   */
  abstract public TaskStatus runTask(LongRunningJobProgress progress) throws UtilityTaskException;

  public Future<TaskStatus> startTaskAsynchronously(final Partition partition) throws UtilityTaskException
  {
    LOG.debug("StartTaskAsynchronously: Start submitting task " + _type + " of partition " + partition);
    final LongRunningJobProgress progress;
    try 
    {
      // Handle is built before registration; subclasses may override buildTaskProgress to supply
      // their own subtype.
      progress = buildTaskProgress(partition);
      // putIfAbsent checks and inserts in one atomic step, so only one of two concurrent callers
      // for the same partition proceeds; the other gets a SchedulerTaskException, which the outer
      // catch wraps again.
      if (_taskStatusMap.putIfAbsent(partition, progress ) != null) 
      {
        throw new SchedulerTaskException("Task type " + _type + " already in progress for partition " + partition);
      }

      final Future<TaskStatus> future;
      try
      {
      future = _threadpool.submit(new Callable<TaskStatus>()
      {

        @Override
        public TaskStatus call() throws Exception
        {
          LOG.info("Started background thread for type " + _type + " and partition " + partition + ".");
          TaskStatus status = null;
          try
          {
            status = runTask(progress);
          }
          catch ( Exception e )
          {
            LOG.error("FAILED background thread for type " + _type + " and partition " + partition + ".", e);
            // Rethrown so the Future completes exceptionally and a later get() in getTaskStatus or
            // stopTask sees the failure.
            throw e;
          }
          LOG.info("Completed background thread for type " + _type + " and partition " + partition + " and status " + (status != null? status._statusCode : "null") + ".");
          return status;
        }
      });
      }
      catch (RuntimeException e)
      {
        // The two-argument remove deletes the entry only if it still maps to this handle, undoing
        // the registration when submit throws.
        _taskStatusMap.remove(partition, progress);
        throw e;
      }

      LOG.debug("startTaskAsynchronously: Done submitting " + _type + " task for partition " + partition.toString());
      // The Future is attached only after submit returns, so until this line the registered handle
      // has a null _future; the asserts in stopTask and getTaskStatus expect it to be set.
      progress._future = future;
      return future;
    }
    catch (Exception e)
    {
      // Every failure above, including the duplicate-partition case, ends here and is rethrown as
      // SchedulerTaskException with the registered partitions listed.
      String error = "Cannot submit "+_type+" task of partition " + partition
              + ". In-flight partition task(s): " + getInflightTaskPartitionNames();
      LOG.error(error, e);
      throw new SchedulerTaskException(error, e);
    }
  }

  /**
   * Space-separated list of the partitions in the map; returns null when the map is empty, which
   * then appears as "null" in the error text.
   */
  private String getInflightTaskPartitionNames()
  {
    StringBuilder sb = null;
    for(Partition p : _taskStatusMap.keySet())
    {
      if(sb == null)
      {
        sb = new StringBuilder();
      }
      else
      {
        sb.append(" ");
      }
      sb.append(p);
    }
    return sb != null ? sb.toString() : null;
  }

  /**
   *  Called by stop. subclass implements this method if the Task is able to handle cancel
   *  @param progress 
   */
  public abstract void cancelTask(LongRunningJobProgress progress);

  public boolean stopTaskAsynchronously(Partition partition) throws UtilityTaskException
  {
    throw new UnsupportedOperationException("Async stop not supported in" + _type + "Handler");
  }

  public TaskStatus stopTask(Partition partition) throws UtilityTaskException
  {
    LOG.info("Received a stop task signal for partition " + partition);
    TaskStatus status = null;

    // With no entry for the partition, whether never started or already cleaned up, stopping fails
    // with NoSuchTaskException.
    final LongRunningJobProgress progress = _taskStatusMap.get(partition);
    if (progress == null) 
    {
      throw new NoSuchTaskException("FAILED to stop task " + _type
              + " of partition " + partition + " because " + _type + "Handler has no record of it.");
    }
    Future<TaskStatus> future = progress._future;
    assert (future != null) : "Null Future handle when stopping " + _type + ":" + partition.toString(); 
    
    try 
    {
      // A finished job reports its own status, and get() returns at once. An unfinished one is
      // cancelled through the subclass and reported as STOP_COMPLETE without waiting on its
      // Future.
      if(future.isDone()) 
      {
        LOG.info("The Future is done for Partition " + partition.toString());
        status = future.get(); 
      } 
      else 
      {
        LOG.info("Starting cancel for Partition " + partition.toString());
        cancelTask(progress);
        LOG.info("Finished cancel for Partition " + partition.toString());
        status = new TaskStatus();
        status._statusCode = StatusCode.STOP_COMPLETE;
      }
      //Need to clean up if the Future task is done
      _taskStatusMap.remove(partition);
      return status;
    } 
    catch (Exception e) 
    {
      status = new TaskStatus();
      status._statusCode = StatusCode.ERROR;
      // The entry is dropped only if the job has finished, so a job whose cancelTask threw stays
      // registered and can be stopped again.
      if (future.isDone())
      {
        _taskStatusMap.remove(partition, progress);
      }
      throw new SchedulerTaskException(status, e);
    }
  }

  public String getPath(Partition p) 
  {
    throw new UnsupportedOperationException("getPath not supported in " + _type + "Handler");
  }

  /**
   * Must wait for completion. Subclasses should override this method
   * @throws UtilityTaskException
   */
  public TaskStatus runTask (Partition p) throws UtilityTaskException
  {
    throw new UnsupportedOperationException("runTask not supported in " + _type + "Handler");
  }

  /**
   * With CLEAN_UP_IF_DONE, a finished job's entry is removed, so a second call for the same
   * partition throws NoSuchTaskException; other options leave it in place.
   */
  public TaskStatus getTaskStatus(Partition partition, StatusFetchOption fetchOption) throws NoSuchTaskException
  {
    LOG.debug("GetTaskStatus start for type " + _type + " of partition " + partition + ".");

    final LongRunningJobProgress progress = _taskStatusMap.get(partition);
    if (progress == null)
    {
      LOG.debug("No task " + _type + " of partition " + partition + " running.");
      throw new NoSuchTaskException("Calling getTaskStatus on a task not previously started or already stopped and forgotten " +
              	"is not supported. Task type: " + _type + " partition " + partition);
    }
    
    TaskStatus status = null;
    Future<TaskStatus> future = progress._future;
    assert (future != null) : "Null Future handle for " + _type + ":" + partition.toString();//NOSONAR
    
    try 
    {
      if(future.isDone()) 
      {
        // A job that threw makes get() throw, which lands in the catch below and is reported as
        // ERROR.
        status = future.get();
        if (fetchOption == StatusFetchOption.CLEAN_UP_IF_DONE)
        {
          // Need to clean up if the Future task is done
          _taskStatusMap.remove(partition);
        }
      }
    } 
    catch (Exception e) 
    {
      status = new TaskStatus();
      status._statusCode = StatusCode.ERROR;
      LOG.error("Exception while accessing the future for partition " + partition, e);
      if (fetchOption == StatusFetchOption.CLEAN_UP_IF_DONE)
      {
        _taskStatusMap.remove(partition, progress);
      }
    }

    // Still null only when the Future is not done, so the job is reported INPROGRESS with the
    // percentage from getTaskProgress.
    if (status == null) 
    {
      status = new TaskStatus();
      status._percentageDone = getTaskProgress(partition);
      status._statusCode = StatusCode.INPROGRESS;
    }
    
    LOG.debug("GetTaskStatus for type " + _type  + " of partition " + partition + " is: " + (status != null? status._statusCode : "null"));
    return status;
  }

  protected LongRunningJobProgress buildTaskProgress(Partition p)
  {
    return new LongRunningJobProgress(p);
  }

  /**
   * The default reports a constant 50.0 for every partition; subclasses override it to report real
   * progress.
   */
  protected double getTaskProgress(Partition p)
  {
    return 50.0;
  }

}
