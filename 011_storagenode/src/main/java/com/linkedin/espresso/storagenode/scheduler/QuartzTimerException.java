/*
 * Checked exception wrapping failures to build or schedule a QuartzTimer's jobs.
 */
package com.linkedin.espresso.storagenode.scheduler;

public class QuartzTimerException extends Exception
{

  public QuartzTimerException(String msg, Throwable t)
  {
    super(msg, t);
  }

}
