/*
 * Drives a SchedulerEngine from a private Quartz scheduler. Construction builds a one-thread
 * scheduler and registers two jobs that both run SimpleSchedulingTimerTask with the engine in
 * their data map: one on the configured cron window, and one on a fixed five-second cron with its
 * onDemandOnly flag set. Config is the mutable builder whose build() yields the immutable
 * StaticConfig that the public constructor reads. The lifecycle calls start, startDelayed, standby
 * and shutdownSynchronously each act on the engine first and the Quartz scheduler second.
 * rescheduleJob swaps the cron window and timezone in place.
 */
package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.api.Startable;
import com.linkedin.espresso.common.api.SyncShutdownable;
import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Scheduling timer based on Quartz.
 */
public class QuartzTimer implements Startable, SyncShutdownable
{
  /**
   * Shared by every instance and bumped once per scheduler name and once per job, so names stay
   * distinct across timers in one JVM. For example, the first timer takes 0 for QuartzTimer_0, 1
   * for timerTask_1 and taskCronExpression_1, and 2 for timerTask_2 and onDemandThread_2.
   */
  private static final AtomicInteger _quartzCount = new AtomicInteger(0);
  private static final Logger LOG = Logger.getLogger(QuartzTimer.class.getName());

  /**
   * Engine handed to both Quartz jobs; it also supplies the name used in logs and for message
   * routing through getName.
   */
  private SchedulerEngine _bkpEngine;
  /**
   * Current cron window, replaced by each scheduleJob call and quoted in the parse-error message.
   */
  private String _jobWindow;
  private final int _startDelayInSeconds;
  private Scheduler _scheduler;
  /**
   * Trigger for the cron-window job only: rescheduleJob reads its job name and group to find what
   * to delete, and getNextStartTime reads its next fire time.
   */
  private CronTrigger _trigger;
  private JobDetail _scheduledJob;

  public static class StaticConfig
  {
    private final String _jobWindow;
    private final int _startDelayInSeconds;
    private final String _timezone;

    public StaticConfig(String jobWindow, String timezone, int startDelayInSeconds)
    {
      _jobWindow = jobWindow;
      _startDelayInSeconds = startDelayInSeconds;
      _timezone = timezone;
    }

    public String getJobWindow()
    {
      return _jobWindow;
    }

    public int getStartDelayInSeconds()
    {
      return _startDelayInSeconds;
    }

    public String getTimezone()
    {
      return _timezone;
    }
  }

  public static class Config implements ConfigBuilder<StaticConfig>
  {
    private String _jobWindow;
    private String _timezone;
    private int _startDelayInSeconds;

    /**
     * Defaults used when nothing is set: a fixed cron window, the UTC zone and a ten-second start
     * delay.
     */
    public Config()
    {
      _jobWindow = "0/2 * 1-2 * * ? 2100";
      _timezone = "UTC";
      _startDelayInSeconds = 10;
    }

    public String getJobWindow()
    {
      return _jobWindow;
    }

    public void setJobWindow(String jobWindow)
    {
      this._jobWindow = jobWindow;
    }

    public int getStartDelayInSeconds()
    {
      return _startDelayInSeconds;
    }

    public void setStartDelayInSeconds(int startDelayInSeconds)
    {
      this._startDelayInSeconds = startDelayInSeconds;
    }

    @Override
    public StaticConfig build()
      throws InvalidConfigException
    {
      return new StaticConfig(_jobWindow, _timezone, _startDelayInSeconds);
    }

    public String getTimezone()
    {
      return _timezone;
    }

    public void setTimezone(String _timezone)
    {
      this._timezone = _timezone;
    }
  }

  /**
   * @param taskEngine
   * @param config
   *
   * @throws QuartzTimerException
   */
  public QuartzTimer(SchedulerEngine taskEngine, StaticConfig config) throws QuartzTimerException
  {
    this(taskEngine, config.getJobWindow(), config.getStartDelayInSeconds(), config.getTimezone());
  }

  /**
   * @param taskEngine
   * @param jobWindow
   * @param startDelayInSeconds
   * @param timezone TimeZone Id
   *
   * @throws QuartzTimerException
   */
  private QuartzTimer(SchedulerEngine taskEngine,
                      String jobWindow, int startDelayInSeconds, String timezone) throws QuartzTimerException
  {
    try
    {
      _bkpEngine = taskEngine;
      _jobWindow = jobWindow;
      _startDelayInSeconds = startDelayInSeconds;
      Properties props = new Properties();
      props.setProperty("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
      props.setProperty("org.quartz.threadPool.threadCount", "1"); // Our executor runs a single one at the moment
      // a scheduler of its own: the factory hands out one shared scheduler per name, and standby/shutdown act on all
      props.setProperty("org.quartz.scheduler.instanceName", "QuartzTimer_" + _quartzCount.getAndIncrement());
      _scheduler = new StdSchedulerFactory(props).getScheduler();
      scheduleJob(jobWindow, timezone);
    }
    catch(ParseException e)
    {
      // A cron window that Quartz cannot parse surfaces as a QuartzTimerException carrying the
      // offending expression.
      throw new QuartzTimerException("Incorrect Cron expression " + _jobWindow, e);
    }
    catch(SchedulerException e)
    {
      // The scheduler may already exist when scheduling fails, so it is shut down before
      // rethrowing; a failure of that shutdown is ignored, so the original cause is the one
      // reported.
      if(_scheduler != null)
      {
        try
        {
          _scheduler.shutdown();
        }
        catch(SchedulerException e1) { }
      }
      throw new QuartzTimerException("Error scheduling the QuartzTimer", e);
    }
  }

  /**
   * Registers both Quartz jobs on the current scheduler; each call draws two fresh counter values,
   * so a reschedule produces new job and trigger names rather than reusing old ones.
   */
  private void scheduleJob(String jobWindow, String timezone) throws ParseException,
    SchedulerException
  {
    _jobWindow = jobWindow;

    int count = _quartzCount.getAndIncrement();
    _scheduledJob = scheduleCronTask(count, timezone, false);

    _trigger = new CronTrigger();
    _trigger.setName("taskCronExpression_" + count);
    _trigger.setCronExpression(_jobWindow);
    TimeZone zone = TimeZone.getTimeZone(timezone);
    _trigger.setTimeZone(zone);
    // The start time is now plus the start delay in the target zone. With a 10-second delay, the
    // cron window cannot fire sooner than 10 seconds after scheduling, even if the expression
    // matches earlier.
    Calendar cal = Calendar.getInstance(zone);
    cal.add(Calendar.SECOND, _startDelayInSeconds);
    LOG.info("Start time of the Quartz trigger " + _bkpEngine.getSchedulerType().name() + " is " + (cal.getTime().toString()));
    _trigger.setStartTime(cal.getTime());
    _scheduler.scheduleJob(_scheduledJob, _trigger);
    LOG.info("Expression Summary : " + _trigger.getExpressionSummary());

    // Second thread for on-demand
    count = _quartzCount.getAndIncrement();
    // This job carries onDemandOnly=true, and its trigger sets no explicit start time or delay.
    JobDetail onDemandJob = scheduleCronTask(count, timezone, true);
    CronTrigger onDemandThreadTrigger = new CronTrigger();
    onDemandThreadTrigger.setName("onDemandThread_" + count);
    // Fires once every 5 seconds
    onDemandThreadTrigger.setCronExpression("0/5 * * * * ?");
    onDemandThreadTrigger.setTimeZone(TimeZone.getTimeZone(timezone));
    _scheduler.scheduleJob(onDemandJob, onDemandThreadTrigger);
  }

  /**
   * Builds, but does not register, a JobDetail for SimpleSchedulingTimerTask; Quartz gives the
   * task this data map so it can reach the engine and learn which of the two roles it plays.
   */
  private JobDetail scheduleCronTask(int count, String timezone, boolean onDemandOnly) throws ParseException
  {
    JobDetail job = new JobDetail();
    job.setName("timerTask_" + count);
    job.setJobClass(SimpleSchedulingTimerTask.class);

    JobDataMap dataMap = job.getJobDataMap();
    dataMap.put("taskEngine", _bkpEngine);
    dataMap.put("onDemandOnly", onDemandOnly);
    return job;
  }

  /**
   * Deletes the current job and schedules it again with the new cron expression and timezone
   * @param jobWindow
   * @throws SchedulerException
   * @throws ParseException
   */
  public void rescheduleJob(String jobWindow, String timezone) throws SchedulerException, ParseException
  {
    // Removes the job bound to the current cron trigger, which in Quartz also drops that trigger,
    // before scheduleJob creates fresh jobs with the new window and zone.
    String groupName = _trigger.getJobGroup();
    String jobName = _trigger.getJobName();
    _scheduler.deleteJob(jobName, groupName);
    scheduleJob(jobWindow, timezone);
  }

  /**
   * Starts the engine at once but holds Quartz back for the configured delay before any trigger
   * can fire.
   */
  public void startDelayed() throws Exception
  {
    _bkpEngine.start();
    _scheduler.startDelayed(_startDelayInSeconds);
  }

  @Override
  public synchronized void start() throws Exception
  {
    // The engine is started before Quartz, so it is already running by the time any Quartz job can
    // call into it.
    _bkpEngine.start();
    _scheduler.start();
  }

  @Override
  public synchronized void shutdownSynchronously()
  {
    if(_scheduler != null)
    {
      // Checked failures from the engine or Quartz are logged rather than rethrown; an engine
      // failure is caught before the Quartz shutdown call is reached.
      try
      {
        _bkpEngine.shutdown();
        _scheduler.shutdown();
      }
      catch(SchedulerException e)
      {
        LOG.error("Cannot shutdown the Quartz Timer", e);
      }
      catch (UtilityTaskException e)
      {
        LOG.error("Error stopping the Espresso Scheduling Engine " + _bkpEngine.getSchedulerType().name(), e);
      }
      catch (UtilitySchedulerException e)
      {
        LOG.error("Error stopping the Espresso Scheduling Engine " + _bkpEngine.getSchedulerType().name(), e);
      }
    }
  }

  /**
   * Pauses the engine and moves Quartz to standby so no trigger fires; a later start() resumes
   * both.
   */
  public synchronized void standby()
  {
    try
    {
      _bkpEngine.pause();
      _scheduler.standby();
    }
    catch (SchedulerException e)
    {
      LOG.error("Cannot put Quartz Timer in standby mode", e);
    }
  }

  /**
   * Next fire of the cron-window trigger only; the five-second on-demand trigger is not
   * considered.
   */
  public Date getNextStartTime()
  {
    return _trigger.getNextFireTime();
  }

  /**
   * Scheduler type name, matched against the schedulerName field of incoming start/stop messages.
   */
  public String getName()
  {
    return _bkpEngine.getSchedulerType().name();
  }

  Scheduler getScheduler()
  {
    return _scheduler;
  }
}
