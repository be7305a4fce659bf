/* Stand-in for the old LinkedIn cluster manager (com.linkedin.helix), written from its callers in this project. */
package com.linkedin.helix.messaging;

import com.linkedin.helix.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Receives the replies to the messages of one send. It is done when every sent message has been
 * answered, timed out when the time-out passes first.
 */
public abstract class AsyncCallback
{
  private static final Logger LOG = Logger.getLogger(AsyncCallback.class);

  private List<Message> _messagesSent = new ArrayList<Message>();
  protected final List<Message> _messageReplied = new ArrayList<Message>();
  private boolean _timedOut = false;
  private long _timeout = -1;
  private Timer _timer = null;

  public final void setTimeout(long timeout)
  {
    _timeout = timeout;
  }

  public List<Message> getMessageReplied()
  {
    return _messageReplied;
  }

  public synchronized void setMessagesSent(List<Message> messagesSent)
  {
    _messagesSent = messagesSent;
  }

  public boolean isTimedOut()
  {
    return _timedOut;
  }

  /**
   * @return true once messages were sent and every one of them has been answered
   */
  public synchronized boolean isDone()
  {
    // An empty sent list is never done here; Helix's AsyncCallback only compares the two counts.
    return !_messagesSent.isEmpty() && _messageReplied.size() >= _messagesSent.size();
  }

  /**
   * Starts the time-out clock, if a time-out is set.
   */
  public synchronized void startTimer()
  {
    if (_timeout > 0 && _timer == null)
    {
      _timer = new Timer("AsyncCallback-timer", true);
      _timer.schedule(new TimerTask()
      {
        @Override
        public void run()
        {
          timeOut();
        }
      }, _timeout);
    }
  }

  synchronized void timeOut()
  {
    if (isDone())
    {
      return;
    }
    _timedOut = true;
    _timer.cancel();
    LOG.info("Time out after " + _timeout + " ms, " + _messageReplied.size() + " of " + _messagesSent.size()
        + " messages answered");
    try
    {
      onTimeOut();
    }
    finally
    {
      notifyAll();
    }
  }

  public final synchronized void onReply(Message message)
  {
    if (_timedOut)
    {
      LOG.info("Reply " + message.getMsgId() + " came after the time-out");
      return;
    }
    _messageReplied.add(message);
    // An exception from onReplyMessage reaches the caller here; Helix's AsyncCallback logs it and
    // goes on.
    try
    {
      onReplyMessage(message);
    }
    finally
    {
      if (isDone())
      {
        if (_timer != null)
        {
          _timer.cancel();
        }
        notifyAll();
      }
    }
  }

  /**
   * Waits until done or timed out; without a time-out (timeoutMs &lt;= 0), until done.
   */
  public synchronized void waitUntilDoneOrTimedOut(long timeoutMs) throws InterruptedException
  {
    long end = System.currentTimeMillis() + timeoutMs;
    while (!isDone() && !_timedOut)
    {
      long left = end - System.currentTimeMillis();
      if (timeoutMs <= 0)
      {
        wait();
      }
      else if (left > 0)
      {
        wait(left);
      }
      else
      {
        break;
      }
    }
  }

  public abstract void onTimeOut();

  public abstract void onReplyMessage(Message message);
}
