package com.linkedin.espresso.storagenode.scheduler;

import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that runs one scheduling pass. The job data must hold a SchedulerEngine under
 * "taskEngine" and a Boolean under "onDemandOnly".
 */
public class SimpleSchedulingTimerTask implements Job
{

  public static final Logger LOG = Logger.getLogger(SimpleSchedulingTimerTask.class.getName());

  public void execute(JobExecutionContext context) throws JobExecutionException
  {
    try 
    {
      if(LOG.isDebugEnabled()) LOG.debug("Executing the Timertask at time " + new Date(System.currentTimeMillis()));
      JobDataMap dataMap = context.getJobDetail().getJobDataMap();
      SchedulerEngine engine = (SchedulerEngine)dataMap.get("taskEngine");
      // A missing "onDemandOnly" entry fails on unboxing with a NullPointerException. It is logged
      // below and that pass is skipped.
      boolean onDemandOnly = (Boolean)dataMap.get("onDemandOnly");
      engine.checkAndScheduleJob(onDemandOnly);
    }
    catch(Throwable t) 
    {//NOSONAR. This catch needed to make sure that the timer thread does not get silently killed when an exception is thrown in the called method call above.
      LOG.error("Exception when trying to check and schedule a UtilityScheduler Task for ", t);
    }
  }
}
