// Stand-in for LinkedIn's com.linkedin.r2.util.NamedThreadFactory (r2 transport): daemon threads named "<name> <n>".
package com.linkedin.r2.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory
{
  private final String _name;
  private final AtomicInteger _count = new AtomicInteger(0);

  public NamedThreadFactory(String name)
  {
    _name = name;
  }

  @Override
  public Thread newThread(Runnable runnable)
  {
    Thread thread = new Thread(runnable, _name + " " + _count.incrementAndGet());
    thread.setDaemon(true);
    return thread;
  }
}
