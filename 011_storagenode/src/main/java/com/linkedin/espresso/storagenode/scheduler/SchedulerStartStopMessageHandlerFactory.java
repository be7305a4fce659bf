/*
 * Routes Helix messages of the startStopScheduler type to the QuartzTimer whose name equals the
 * message's schedulerName field, pairing them in a SchedulerStartStopMessageHandler. The START and
 * STOP constants are the sub-types the handler checks, and SET_CRON and SET_TIMEZONE are the
 * optional record fields it reads.
 */
package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.helix.NotificationContext;
import com.linkedin.helix.messaging.handling.MessageHandler;
import com.linkedin.helix.messaging.handling.MessageHandlerFactory;
import com.linkedin.helix.model.Message;

import org.testng.log4testng.Logger;

/**
 * Factory implementation for creating start/stop message handlers
 */
public class SchedulerStartStopMessageHandlerFactory implements MessageHandlerFactory
{
  private static final Logger LOG = Logger.getLogger(SchedulerStartStopMessageHandlerFactory.class);
  public final static String MSG_TYPE = "startStopScheduler";
  public final static String MSG_TYPE_START = "startScheduler";
  public final static String MSG_TYPE_STOP = "stopScheduler";
  public final static String SCHEDULER_NAME = "schedulerName"; // Use this to identify the scheduler of interest
  public final static String SET_CRON = "setCron"; // If not null, replaces the existing cron setting.
  public final static String SET_TIMEZONE = "setTimezone"; // If not null, replaces the existing timezone setting.

  private final QuartzTimer[] _quartzTimers;

  public SchedulerStartStopMessageHandlerFactory(QuartzTimer... quartzTimers)
  {
    _quartzTimers = quartzTimers;
  }

  public MessageHandler createHandler(Message message, NotificationContext context)
  {
    if(LOG.isDebugEnabled())
    {
      LOG.debug("Creating the handler for message " + message.getMsgId());
    }
    // Returns null when the type differs or no timer name matches; with duplicate names, the first
    // timer in constructor order wins.
    if(message.getMsgType().equals(MSG_TYPE))
    {
      String schedulerName = message.getRecord().getSimpleField(SCHEDULER_NAME);
      for(QuartzTimer timer : _quartzTimers)
      {
        String name = timer.getName();
        if(name != null && name.equals(schedulerName))
        {
          return new SchedulerStartStopMessageHandler(timer, message, context);
        }
      }
    }
    return null;
  }

  public String getMessageType()
  {
    return MSG_TYPE;

  }

  /**
   * Holds no per-message state, so there is nothing to clear.
   */
  public void reset()
  {
  }
}
