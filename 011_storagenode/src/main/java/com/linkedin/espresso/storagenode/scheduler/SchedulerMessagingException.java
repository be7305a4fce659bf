package com.linkedin.espresso.storagenode.scheduler;

/**
 * Exception thrown if there is an error handling a message
 */
public class SchedulerMessagingException extends UtilitySchedulerException
{
  /**
   * Because this extends UtilitySchedulerException, handlers that catch that type also catch
   * messaging errors.
   */
  public SchedulerMessagingException(String msg, Throwable t)
  {
    super(msg, t);
  }

  public SchedulerMessagingException(String msg)
  {
    super(msg);
  }
}
