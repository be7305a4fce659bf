package com.linkedin.espresso.storagenode.replication;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.cluster.ClusterManagerAdmin;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.annotation.NotThreadSafe;
import org.apache.log4j.Logger;

/**
 * Handler for the MySQL Replication Validation task.
 * This task asks the validator for the slave status and checks
 * if replication is setup correctly.
 */
@NotThreadSafe
public class MySQLReplicationValidationHandler implements SchedulerTask
{
  private static final String TYPE = "MySQLRplValidator";
  private static final  Logger LOG = Logger.getLogger(MySQLReplicationValidationHandler.class);
  private final MysqlReplicationSetupValidator _validator;
  private final String _zkAddress;
  private final String _clusterName;
  private final ExecutorService _threadpool;
  /**
   * Only the most recent submission is kept. getTaskStatus and stopTask read this field whatever
   * partition they are given.
   */
  private Future<TaskStatus> _future;
  private final boolean _testInstance;
  private final boolean _returnError;
  private final String _instanceName;

  public MySQLReplicationValidationHandler(ClusterManagerAdmin.StaticConfig config, String instance)
  {
    this(config, instance, false, false);
  }

  /**
   * When testInstance is true, _validator stays null, so runTask must check _testInstance before
   * it touches the validator.
   */
  private MySQLReplicationValidationHandler(ClusterManagerAdmin.StaticConfig config, String instance, boolean testInstance, boolean returnError)
  {
    _instanceName = instance;
    _clusterName = config.getClusterName();
    _zkAddress = config.getZkAddress();

    // a test instance has no validator
    _validator = testInstance ? null
            : new MysqlReplicationSetupValidator(_zkAddress, _clusterName, _instanceName);

    // single thread: only one validation runs at a time
    _threadpool = Executors.newFixedThreadPool(1);
    _testInstance = testInstance;
    _returnError = returnError;
  }


  /**
   * Builds a test instance that does not construct the validator.
   * @param config            config manager static config
   * @param instance          instance name
   * @param returnError       return error on mysql replication validation
   *
   * @return                  the test handler
   */
  public static MySQLReplicationValidationHandler buildTestInstance(ClusterManagerAdmin.StaticConfig config, String instance, boolean returnError)
  {
    return new MySQLReplicationValidationHandler(config, instance, true, returnError);
  }

  @Override
  public String getTaskType()
  {
    return TYPE;
  }

  /**
   * Starts a new MySQL Replication Validation task on this partition.
   * Submits to the threadpool the actual replication validation task.
   *
   * @param partition the partition on which replication validations is supposed to run
   * @return future of the validation task
   * @throws UtilityTaskException
   */
  @Override
  public Future<TaskStatus> startTaskAsynchronously(final Partition partition) throws UtilityTaskException
  {
    try
    {
      // With one worker thread, a second start while one is running queues behind it, and _future
      // then tracks the queued task.
      Future<TaskStatus> future = _threadpool.submit(new Callable<TaskStatus>()
      {

        @Override
        public TaskStatus call() throws Exception
        {
          return runTask(partition);
        }
      });
      LOG.info("startTaskAsynchronously: Done submitting archive task of partition " + partition.toString());

      // Set only after submit succeeds, so a rejected submission leaves the previous future in
      // place.
      _future = future;
      return future;

    }
    catch (Exception e)
    {
      TaskStatus s = new TaskStatus();
      s._message = "Cannot submit archiving task of partition " + partition.toString();
      s._statusCode = StatusCode.ERROR;
      throw new MySQLReplicationValidatorException(s, e);
    }

  }

  @Override
  public boolean stopTaskAsynchronously(Partition partition) throws UtilityTaskException
  {
    throw new UnsupportedOperationException("stopTaskAsynchronously is not supported in the MySQLRplValidator Handler.");
  }

  /**
   * Runs the MySQL Replication validation task and returns the status.
   *
   * @param partition the partition on which replication validation is supposed to run
   * @return Status of task, including success/error, slave lag metrics and the replication setup result.
   */
  @Override
  public TaskStatus runTask(Partition partition) throws UtilityTaskException
  {

    TaskStatus s = new TaskStatus();
    s._taskMetrics = new HashMap<String,String>();

    boolean isValid;
    if (_testInstance)
    {
      // do not send the query to the database. Return the test value instead.
      isValid = !_returnError;
    }
    else
    {
      Map<String, String> statusMap = null;
      // The setup check runs before the slave status is fetched. If that fetch fails, this result
      // is discarded and only ERROR is returned.
      isValid = _validator.verifyMysql();

      try
      {
        // A null map fails on the next line and ends in the catch below as ERROR.
        statusMap = _validator.getSlaveStatus(_instanceName);

        String slaveLag = statusMap.get("Seconds_Behind_Master");
        if(slaveLag != null) {
          // The literal "NULL" becomes "-1" so the metric stays numeric, e.g. "NULL" -> "-1", "42"
          // -> "42".
          if(slaveLag.equals("NULL")){
            //MySQL reports NULL instead of -1
            slaveLag = "-1";
          }
          LOG.debug("Slave lag is " + slaveLag);
          //Send slave lag metric
          s._taskMetrics.put("Seconds_Behind_Master",slaveLag);
        }
        
        String slaveReadLag = statusMap.get("Slave_Read_Seconds_Behind_Master");
        // The other three metrics are stored only when read lag is present. They may still be
        // stored as null values.
        if(slaveReadLag != null)
        {
            String slaveExecLag = statusMap.get("Slave_Exec_Seconds_Behind_Master");
            String slaveReadCatchup = statusMap.get("Slave_Read_Catchup_Second");
            String slaveExecCatchup = statusMap.get("Slave_Exec_Catchup_Second");
            //Send metrics
            s._taskMetrics.put("Slave_Read_Seconds_Behind_Master",slaveReadLag);
            s._taskMetrics.put("Slave_Exec_Seconds_Behind_Master",slaveExecLag);
            s._taskMetrics.put("Slave_Read_Catchup_Second",slaveReadCatchup);
            s._taskMetrics.put("Slave_Exec_Catchup_Second",slaveExecCatchup);
        }
      }
      catch (Exception e)
      {
        LOG.error("Exception while getting Slave status", e);
        s._statusCode = StatusCode.ERROR;
        return s;
      }
    }
    // Both outcomes are COMPLETE. An incorrect setup shows only in the message and in
    // replicationSetupError.
    s._statusCode = StatusCode.COMPLETE;
    s._percentageDone = 100;

    if (isValid)
    {
      LOG.info("MySQLReplication is correctly setup for Cluster " + _clusterName  + " ; ZKAddress "  + _zkAddress);
      s._message = "MySQL Replication is setup correctly";
      s._taskMetrics.put("replicationSetupError","false");
    }
    else
    {
      LOG.error("MySQLReplication is incorrectly setup.");
      s._message = "MySQL Replication is not setup correctly";
      s._taskMetrics.put("replicationSetupError","true");
    }

    return s;

  }

  /**
   * getTaskStatus() returns the current status of the replication validation as a TaskStatus tuple.
   *
   * @param partition      the partition on which replication validation is supposed to run
   * @param fetchOption    option to return metadata of task
   * @return TaskStatus   The value of the TaskStatus statuscode can be one of these:
   *    StatusCode.NOT_STARTED : not started yet
   *    StatusCode.INPROGRESS : running and not done
   *    StatusCode.COMPLETE : done and complete
   *    StatusCode.ERROR : task status can not be determined
   */
  @Override
  public TaskStatus getTaskStatus(Partition partition, StatusFetchOption fetchOption)
  {
    // Read the field once so the checks and get() below use the same future.
    Future<TaskStatus> future = _future;
    TaskStatus status = new TaskStatus();

    if (future != null)
    {
      try
      {
        // get() is only called once the future is done, so status polling never blocks.
        if (future.isDone())
        {
          status = future.get();
          if (status == null)
          {
            future.cancel(true);
            status = new TaskStatus();
            status._statusCode = StatusCode.ERROR;
            status._message = "Status is null after the future is complete.";
            LOG.error("getTaskStatus() error. " + status._message);
          }
        }
        else
        {
          status._statusCode = StatusCode.INPROGRESS;
        }
      }
      catch (Exception e)
      {
        status._statusCode = StatusCode.ERROR;
        LOG.error("Exception while accessing the future for partition " + partition, e);
      }
    }
    else
    {
      // NOT_STARTED means nothing was ever submitted to this handler, not only on this partition.
      status._statusCode = StatusCode.NOT_STARTED;
    }
    return status;
  }

  /**
   * Stops the validation task.
   * Returns the task's status if it is already done, otherwise cancels it.
   * @return Status of the finished task, or STOP_COMPLETE if it was cancelled.
   */
  @Override
  public TaskStatus stopTask(Partition partition) throws UtilityTaskException
  {
    // If no task was ever started, this is null, so the call below fails and becomes an ERROR
    // exception.
    Future<TaskStatus> future = _future;

    try
    {
      TaskStatus status;
      if (future.isDone())
      {
        // A finished task returns its own status, which may itself be ERROR.
        status = future.get();
        return status;
      }
      else
      {
        // Interrupts the worker if the task is running. A task still queued never runs.
        future.cancel(true);
        status = new TaskStatus();
        status._statusCode = StatusCode.STOP_COMPLETE;
        return status;
      }
    }
    catch (Exception e)
    {
      TaskStatus status = new TaskStatus();
      status._statusCode = StatusCode.ERROR;
      throw new MySQLReplicationValidatorException(status, e);
    }
  }

  /**
   * Not a file-related task
   */
  @Override
  public String getPath(Partition partition)
  {
    throw new UnsupportedOperationException("getPath is not supported in the MySQLRplValidator Handler. " +
                                            "It does not write anything to disk.");
  }
}
