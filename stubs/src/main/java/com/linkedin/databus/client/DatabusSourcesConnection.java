/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client;

/** A connection of the client to its relays; only its configuration is used. */
public class DatabusSourcesConnection
{
  /** Connection settings: retries of the dispatcher and the puller, and the event buffer. */
  public static class Config
  {
    private final RetryConfig _dispatcherRetries = new RetryConfig();
    private final RetryConfig _pullerRetries = new RetryConfig();
    private final EventBufferConfig _eventBuffer = new EventBufferConfig();

    public RetryConfig getDispatcherRetries()
    {
      return _dispatcherRetries;
    }

    public RetryConfig getPullerRetries()
    {
      return _pullerRetries;
    }

    public EventBufferConfig getEventBuffer()
    {
      return _eventBuffer;
    }
  }

  public static class RetryConfig
  {
    private int _maxRetryNum = -1;
    private long _maxSleep;
    private long _initSleep;
    private long _sleepIncDelta;

    public void setMaxRetryNum(int maxRetryNum)
    {
      _maxRetryNum = maxRetryNum;
    }

    public void setMaxSleep(long maxSleep)
    {
      _maxSleep = maxSleep;
    }

    public void setInitSleep(long initSleep)
    {
      _initSleep = initSleep;
    }

    public void setSleepIncDelta(long sleepIncDelta)
    {
      _sleepIncDelta = sleepIncDelta;
    }
  }

  public static class EventBufferConfig
  {
    private long _maxSize;
    private int _readBufferSize;
    private int _scnIndexSize;
    private String _allocationPolicy;

    public void setMaxSize(long maxSize)
    {
      _maxSize = maxSize;
    }

    public void setReadBufferSize(int readBufferSize)
    {
      _readBufferSize = readBufferSize;
    }

    public void setScnIndexSize(int scnIndexSize)
    {
      _scnIndexSize = scnIndexSize;
    }

    public void setAllocationPolicy(String allocationPolicy)
    {
      _allocationPolicy = allocationPolicy;
    }
  }
}
