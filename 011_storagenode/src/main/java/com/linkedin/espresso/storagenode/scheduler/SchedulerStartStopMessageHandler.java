/*
 * Carries out one Helix start/stop message against the single QuartzTimer chosen by the factory
 * and turns the outcome into a HelixTaskResult. Start messages may carry a new cron window and
 * timezone, and stop messages put the timer in standby. Any problem becomes a failed result with a
 * message instead of an exception.
 */
package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.HelixTaskResult;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.model.Message;

import org.apache.log4j.Logger;

/**
 * These hold some information needed by Utility Schedulers
 * when they get a message to start or stop
 */
public class SchedulerStartStopMessageHandler extends MessageHandler
{
  private static final Logger LOG =
          Logger.getLogger(SchedulerStartStopMessageHandler.class);
  private final QuartzTimer _t;

  public SchedulerStartStopMessageHandler(QuartzTimer t, Message message, NotificationContext context) {
    super(message, context);
    _t = t;
  }

  @Override
  public HelixTaskResult handleMessage() throws InterruptedException
  {
    if (LOG.isDebugEnabled())
    {
      LOG.debug("Received the message " + _message.getMsgId());
    }

    HelixTaskResult result = new HelixTaskResult();
    String msgSubType = _message.getMsgSubType();
    String errorMsg = null;
    // Cron and timezone go together. If both are present, the timer is rescheduled and then
    // started; if both are absent, it starts with its current schedule. If only one is present,
    // the call fails without touching the timer: setCron given with setTimezone missing yields
    // success=false and the explanatory message.
    if(msgSubType.equals(SchedulerStartStopMessageHandlerFactory.MSG_TYPE_START))
    {
      try
      {
        String cron = _message.getRecord().getSimpleField(SchedulerStartStopMessageHandlerFactory.SET_CRON);
        String timeZone = _message.getRecord().getSimpleField(SchedulerStartStopMessageHandlerFactory.SET_TIMEZONE);
        boolean reschedule = cron != null && timeZone != null;
        if(cron == null && timeZone == null || reschedule)
        {
          if(reschedule)
          {
            _t.rescheduleJob(cron, timeZone);
          }
          _t.start();
          LOG.info("Started the Utility Scheduler for " + _message.getRecord().getSimpleField(SchedulerStartStopMessageHandlerFactory.SCHEDULER_NAME));
        }
        else
        {
          errorMsg = "Both Cron Window and Timezone must be specified. Your cron is " + (cron == null ? "null" : cron) + ". And your timezone is " + (timeZone == null ? "null" : timeZone);
          LOG.info(errorMsg);
        }
      }
      catch(Throwable t)
      {
        // Any throwable from rescheduling or starting, including a cron parse error, becomes a
        // failed result rather than propagating to Helix.
        errorMsg = "Error trying to start the Scheduler for " + _message.getMsgType() + ". Error is " + t.getMessage();
        LOG.error(errorMsg, t);
      }
    }
    else if(msgSubType.equals(SchedulerStartStopMessageHandlerFactory.MSG_TYPE_STOP))
    {
      // Stop never reports failure here, since standby logs its own errors.
      _t.standby();
      LOG.info("Stopped the Utility Scheduler for " + _message.getRecord().getSimpleField(SchedulerStartStopMessageHandlerFactory.SCHEDULER_NAME));
    }
    else
    {
      errorMsg = "This is an incorrect message sub type " + msgSubType;
      LOG.warn(errorMsg);
    }

    // A null errorMsg is the only success signal, so every failing branch must set it.
    if(errorMsg == null)
    {
      result.setSuccess(true);
    }
    else
    {
      result.setMessage(errorMsg);
      result.setSuccess(false);
    }
    return result;
  }

  @Override
  public void onError(Exception e, ErrorCode error, ErrorType type)
  {
    // Only logs; the result Helix sees comes from handleMessage.
    LOG.error("Error performing QuartzTimer shutdown task. Error Code : " + error.toString() + "; ErrorType: " + type.toString(), e);
  }
}
