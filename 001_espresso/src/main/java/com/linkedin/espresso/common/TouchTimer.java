package com.linkedin.espresso.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Records timestamped checkpoints ("touches") of a request as it passes through the pipeline,
 * for latency logging. The elapsed time counts from the creation of the timer.
 */
public class TouchTimer
{
  private final long _startNanos;
  private final List<String> _labels = new ArrayList<String>();
  private final List<Long> _nanos = new ArrayList<Long>();

  public TouchTimer()
  {
    _startNanos = System.nanoTime();
  }

  public synchronized void touch(String label)
  {
    _labels.add(label);
    _nanos.add(System.nanoTime());
  }

  public void touch(Class<?> clazz, String label)
  {
    touch(clazz.getSimpleName() + "." + label);
  }

  public long getElapsedTimeMillis()
  {
    return (System.nanoTime() - _startNanos) / 1000000L;
  }

  /**
   * @return the touches, each with its time in ms since the creation of the timer
   */
  @Override
  public synchronized String toString()
  {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < _labels.size(); ++i)
    {
      if (i > 0)
      {
        sb.append("; ");
      }
      sb.append(String.format("%.3f", (_nanos.get(i) - _startNanos) / 1000000.0)).append("ms ").append(_labels.get(i));
    }
    return sb.append("]").toString();
  }
}
