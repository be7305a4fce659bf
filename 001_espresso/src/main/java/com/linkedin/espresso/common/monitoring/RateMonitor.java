package com.linkedin.espresso.common.monitoring;

/**
 * Counts ticks and their rate per second since it was started or last reset. Not synchronized.
 */
public class RateMonitor
{
  private final String _name;
  private long _numTicks;
  private long _startTime;
  private long _stopTime;
  private boolean _started;

  public RateMonitor(String name)
  {
    _name = name;
  }

  /**
   * Starts (or restarts) the clock and zeroes the ticks.
   *
   * @return this monitor
   */
  public RateMonitor start()
  {
    _numTicks = 0;
    _startTime = System.currentTimeMillis();
    _started = true;
    return this;
  }

  public void stop()
  {
    if (_started)
    {
      _stopTime = System.currentTimeMillis();
      _started = false;
    }
  }

  public void tick()
  {
    _numTicks++;
  }

  public void ticks(long ticks)
  {
    _numTicks += ticks;
  }

  public long getNumTicks()
  {
    return _numTicks;
  }

  /**
   * Zeroes the ticks and, if the monitor runs, restarts its clock.
   */
  public void reset()
  {
    _numTicks = 0;
    if (_started)
    {
      _startTime = System.currentTimeMillis();
    }
  }

  public boolean started()
  {
    return _started;
  }

  public boolean isStarted()
  {
    return _started;
  }

  /**
   * @return ticks per second between the start and now (or the stop)
   */
  public double getRate()
  {
    long elapsed = (_started ? System.currentTimeMillis() : _stopTime) - _startTime;
    return elapsed <= 0 ? 0 : _numTicks * 1000.0 / elapsed;
  }

  @Override
  public String toString()
  {
    return _name + ": " + _numTicks + " ticks, " + getRate() + "/s";
  }
}
