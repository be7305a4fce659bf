/*
 * Holds the policy for one scheduled task type: the action on failure, the retry count, an overall
 * timeout and the minimum spacing between scheduled runs per partition. Config is the mutable
 * builder with defaults, and build() copies its values into the immutable StaticConfig.
 * TaskConfigPolicy then copies those values and turns the timeout from seconds into milliseconds.
 */
package com.linkedin.espresso.storagenode.scheduler;

import com.linkedin.espresso.common.config.ConfigBuilder;
import com.linkedin.espresso.common.config.InvalidConfigException;

public class TaskConfigPolicy
{

  public enum FailureAction
  {
    ACTION_RETRY_IMMEDIATELY,
    ACTION_IGNORE_FAILURE,
    ACTION_DISABLE_JOB
  };

  private final FailureAction _action;
  /**
   * The initial value is always replaced by the constructor.
   */
  private int _maxRetries = 1;
  private final long _timeout;
  private final long _minSecondsBetweenScheduledExecutionsPerPartition;

  public TaskConfigPolicy(StaticConfig  staticConfig)
  {
    _action = staticConfig.getFailureAction();
    // For example, the builder default of 100000 seconds becomes 100000000 ms. The multiplication
    // is done in long.
    _timeout = staticConfig.getTimeout() * 1000; //convert to millis
    _maxRetries = staticConfig.getMaxRetries();
    _minSecondsBetweenScheduledExecutionsPerPartition = staticConfig.getMinSecondsBetweenScheduledExecutionsPerPartition();
  }
  
  public FailureAction getFailureAction()
  {
    return _action;
  }
  
  public int getMaxRetries()
  {
    return _maxRetries;
  }

  public long getTimeout()
  {
    return _timeout;
  }
  
  /**
   * Passed through unchanged, so it stays in seconds, unlike getTimeout.
   */
  public long getMinSecondsBetweenScheduledExecutionsPerPartition()
  {
    return _minSecondsBetweenScheduledExecutionsPerPartition;
  }
  
  public static class StaticConfig
  {
    private final FailureAction _failureAction;
    private final long _timeout;
    private final int _maxRetries;
    private final long _minSecondsBetweenScheduledExecutionsPerPartition;

    public StaticConfig(FailureAction fAction, long timeout, int maxRetries, long minSecondsBetweenScheduledExecutionsPerPartition)
    {
      _failureAction = fAction;
      _timeout = timeout;
      _maxRetries = maxRetries;
      _minSecondsBetweenScheduledExecutionsPerPartition = minSecondsBetweenScheduledExecutionsPerPartition;
    }
    
    public FailureAction getFailureAction()
    {
      return _failureAction;
    }

    public long getTimeout()
    {
      return _timeout;
    }

    public int getMaxRetries()
    {
      return _maxRetries;
    }
    
    public long getMinSecondsBetweenScheduledExecutionsPerPartition()
    {
      return _minSecondsBetweenScheduledExecutionsPerPartition;
    }
  }
  
  public static class Config implements ConfigBuilder<StaticConfig>
  {
    /**
     * Defaults when no setter is called: disable the job on failure, one retry, no minimum spacing
     * between runs.
     */
    private FailureAction _failureAction = FailureAction.ACTION_DISABLE_JOB;
    private long _timeoutSeconds = 100000; 
    private int _maxRetries = 1;
    private long _minSecondsBetweenScheduledExecutionsPerPartition = 0;
   
    /**
     * Copies the current values as they are into a new StaticConfig.
     */
    public StaticConfig build() throws InvalidConfigException
    {
      return new StaticConfig(_failureAction, _timeoutSeconds, _maxRetries, _minSecondsBetweenScheduledExecutionsPerPartition);
    }

    public FailureAction getFailureAction()
    {
      return _failureAction;
    }

    /**
     * Matches the exact, case-sensitive enum name. Any other string, for example "retry", falls
     * back to ACTION_DISABLE_JOB, and null throws NullPointerException from equals.
     */
    public void setFailureAction(String failureAction)
    {      
      if (failureAction.equals(FailureAction.ACTION_RETRY_IMMEDIATELY.name()))
        _failureAction = FailureAction.ACTION_RETRY_IMMEDIATELY;
      else if (failureAction.equals(FailureAction.ACTION_IGNORE_FAILURE.name()))
        _failureAction = FailureAction.ACTION_IGNORE_FAILURE;
      else
        _failureAction = FailureAction.ACTION_DISABLE_JOB;
    }

    public long getTimeoutSeconds()
    {
      return _timeoutSeconds;
    }

    public void setTimeoutSeconds(long timeoutSeconds)
    {
      this._timeoutSeconds = timeoutSeconds;
    }
    
    public int getMaxRetries()
    {
      return _maxRetries;
    }

    public void setMaxRetries(int maxRetries)
    {
      _maxRetries = maxRetries;
    }
    
    public long getMinSecondsBetweenScheduledExecutionsPerPartition()
    {
      return _minSecondsBetweenScheduledExecutionsPerPartition;
    }

    public void setMinSecondsBetweenScheduledExecutionsPerPartition(long minSecondsBetweenScheduledExecutionsPerPartition)
    {
      _minSecondsBetweenScheduledExecutionsPerPartition = minSecondsBetweenScheduledExecutionsPerPartition;
    }
  }

}
