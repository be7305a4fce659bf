/*
 * Runs one Helix message that asks the scheduler engine to start a job now, queue it next, cancel
 * it, or report its status, for the partition named in the message. handleMessage checks the
 * message subtype and parses the partition name into a Partition. It then makes the matching
 * engine call and packs the outcome into a HelixTaskResult. A status query fills the result map
 * with completion percentage and status code, and reports an in-progress job that has run past the
 * engine's timeout as ERROR. Engine exceptions are logged and turned into a failed result with
 * their message.
 */
package com.linkedin.espresso.storagenode.cluster;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerMessagingException;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.storagenode.scheduler.UtilitySchedulerException;
import com.linkedin.espresso.storagenode.scheduler.UtilityTaskException;
import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.HelixTaskResult;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.model.Message;

import java.util.Map;

import org.apache.log4j.Logger;

public class SchedulerTaskMessageHandler extends MessageHandler
{
  private final SchedulerEngine _engine;
  private static final Logger LOG =
      Logger.getLogger(SchedulerTaskMessageHandler.class);
  
  /**
   * Accepted message subtypes. The last two constants are the keys of the status query's result
   * map.
   */
  public static final String RUN_NOW = "scheduleNow";
  public static final String RUN_NEXT= "scheduleNext";
  public static final String CANCEL_NOW= "cancelNow";
  public static final String GET_STATUS = "getStatus";
  public static final String STATUS_CODE = "StatusCode";
  public static final String COMPLETION_PERCENTAGE = "CompletionPercentage";
  
  public static final String BOOTSTRAP_PARTITION = "BOOTSTRAP_PARTITION";
  public static final String ARCHIVE_PARTITION = "ARCHIVE_PARTITION";
  
  public SchedulerTaskMessageHandler(SchedulerEngine engine, Message message, NotificationContext context)
  {
    super(message, context);
    _engine = engine;
  }

  @Override
  public HelixTaskResult handleMessage() throws InterruptedException
  {
    if (LOG.isDebugEnabled()) LOG.debug("Received the message " + _message.getMsgId());
    HelixTaskResult result = new HelixTaskResult();
	  
	String msgSubType = _message.getMsgSubType();
	String msg = null;
	// Starts as failure, so every path that does not explicitly clear it reports an unsuccessful
	// result.
	boolean error = true;
    if (msgSubType != null && 
    	  (msgSubType.equals(RUN_NOW) || msgSubType.equals(RUN_NEXT) || msgSubType.equals(GET_STATUS) || msgSubType.equals(CANCEL_NOW)))
    {
      Partition p = null;
      try
      {
        p = buildPartition(_message);
      }
      catch (SchedulerMessagingException e)
      {
        msg = e.getMessage();
        LOG.error("Error Scheduling an On Demand Job " + msgSubType, e);
      }
      // If the partition name could not be parsed, p stays null and no engine call is made. The
      // result then fails with the parse exception's text.
      if(p != null)
      {
        try
        {
          if(msgSubType.equals(RUN_NEXT))
          {
            _engine.runJobNext(p);
            error = false;
          }
          else if(msgSubType.equals(RUN_NOW))
          {
            _engine.runJobNow(p);
            error = false;
          }
          else if(msgSubType.equals(CANCEL_NOW))
          {
            _engine.stopOnDemandJobNow(p);
            error = false;
          }
          else 
          {
        	// If getStatus throws, this freshly built TaskStatus is what gets reported in the
        	// result map.
        	SchedulerTask.TaskStatus status = new SchedulerTask.TaskStatus();
        	try
        	{
      	      status = getStatus(p);
        	  msg = status._message;
        	}
    		catch (Exception e) 
    		{
    		  LOG.error("Error while waiting for the task to finish for partition " + p, e);
  		      msg = e.getMessage();
  		    }
    		    
    		Map<String, String> resultMap = result.getTaskResultMap();
    		resultMap.put(COMPLETION_PERCENTAGE, String.valueOf(status._percentageDone));
    		resultMap.put(STATUS_CODE,status._statusCode.toString());
    		// A status query succeeds for COMPLETE, INPROGRESS or NOT_STARTED, and fails for any
    		// other code, including the ERROR produced by a timeout.
    		if (status._statusCode == SchedulerTask.StatusCode.COMPLETE || status._statusCode == SchedulerTask.StatusCode.INPROGRESS || status._statusCode == SchedulerTask.StatusCode.NOT_STARTED)
    		  error = false;
    		}
        }
        catch (UtilityTaskException e)
        {
          msg = e.getMessage();
          LOG.error("Error Scheduling an On Demand Job " + msgSubType + " for " + p.toString(), e);
        }
        catch (UtilitySchedulerException e)
        {
          msg = e.getMessage();
          LOG.error("Error Scheduling an On Demand Job " + msgSubType + " for " + p.toString(), e);
        }
      }
    }
    else
    {
      msg = "Incorrect msgSubType "+msgSubType+". Must be "+RUN_NOW+", "+RUN_NEXT+" or "+GET_STATUS+" .";
      LOG.warn(msg);
    }
    
    if(msg != null)
    {
      result.setMessage(msg);
    }
    result.setSuccess(!error);
    
    return result;
  
  }

  /**
   * Splits the message's partition name into database name and partition id using ClusterUtils. A
   * name it cannot parse surfaces as SchedulerMessagingException.
   */
  protected Partition buildPartition(Message message) throws SchedulerMessagingException{
    Partition p = new Partition(ClusterUtils.parseDBName(_message.getPartitionName()),
          ClusterUtils.parsePartitionId(_message.getPartitionName()));
    return p;
  }
  
  /**
   * Reads STARTED_TIME from the task metrics as epoch milliseconds. A missing start time is never
   * treated as timed out. The engine timeout is in seconds, so a timeout of 3600 allows 3,600,000
   * ms; a job started 4,000,000 ms ago has timed out.
   */
  private boolean hasTimedOut(Partition p, SchedulerTask.TaskStatus status)
  {
	String time = status._taskMetrics.get("STARTED_TIME");
	boolean hasTimedOut = false;
	if(time == null)
	{
	  if(status._statusCode.equals(SchedulerTask.StatusCode.NOT_STARTED))
	  {
		LOG.info("backup started time is NULL because it's not started");
	  }
	  else
	  {
		LOG.error("backup started time is NULL but it's status is " + status._statusCode);
	  }
	  hasTimedOut = false;
	}
	else
	{
      Long lastStarted = Long.valueOf(time);
      if((System.currentTimeMillis() - lastStarted) > _engine.getTimeout() * 1000L)
        hasTimedOut = true;
	}
	return hasTimedOut;
  }
  
  /**
   * Builds a new status rather than changing the engine's. A missing job status becomes an error
   * status. The percentage is copied. The timeout check only changes the outcome for INPROGRESS
   * jobs; every other code passes through unchanged.
   */
  private SchedulerTask.TaskStatus getStatus(Partition partition) throws Exception
  {
    SchedulerTask.TaskStatus jobStatus = _engine.getJobStatus(partition);
    if(jobStatus == null)
      return SchedulerTask.TaskStatus.buildErrorStatus("The status for job "+_engine.getSchedulerType().name()+" and partition "+ partition + " does not exist.");
    SchedulerTask.TaskStatus status = new SchedulerTask.TaskStatus();
    status._percentageDone = jobStatus._percentageDone;
    if(hasTimedOut(partition, jobStatus) && jobStatus._statusCode.equals(SchedulerTask.StatusCode.INPROGRESS))
    {
      status._message = "The "+_engine.getSchedulerType().name()+" job for partition "+partition.toString()+" has timed out.";
      status._statusCode = SchedulerTask.StatusCode.ERROR;      
    }
    else{
		status._message = "The status for job " + _engine.getSchedulerType().name()
				+ " and partition is " + jobStatus._statusCode + ".";
		status._statusCode = jobStatus._statusCode;
    }
    return status;
  }

  /**
   * Errors raised by the messaging framework while running this handler are only logged here.
   */
  @Override
  public void onError(Exception e, ErrorCode error, ErrorType type)
  {
    LOG.error("Error performing scheduler task. Error Code : "
        + error.toString() + "; ErrorType: " + type.toString(), e);
  }

}
