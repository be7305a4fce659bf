package com.linkedin.espresso.common;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.util.ExternalResourceReleasable;
import org.xeril.util.TimeOutException;

/**
 * Collects the netty resources of a server and releases them at shutdown: first all channel
 * groups are closed, then the external resources are released in the order they were added.
 * The shutdown runs in its own thread; {@link #waitForShutdown()} waits for it to finish.
 */
public class ShutdownableResourceRegistry
{
  private static final Logger LOG = Logger.getLogger(ShutdownableResourceRegistry.class);

  private final List<ChannelGroup> _channelGroups = new ArrayList<ChannelGroup>();
  private final List<ExternalResourceReleasable> _releasables = new ArrayList<ExternalResourceReleasable>();
  private final CountDownLatch _shutdownDone = new CountDownLatch(1);
  private boolean _shutdownStarted = false;

  public synchronized void addChannelGroup(ChannelGroup channelGroup)
  {
    _channelGroups.add(channelGroup);
  }

  public synchronized void addExternalResourceReleasable(ExternalResourceReleasable releasable)
  {
    _releasables.add(releasable);
  }

  /**
   * Starts releasing the resources; later calls do nothing.
   */
  public synchronized void shutdown()
  {
    if (_shutdownStarted)
    {
      return;
    }
    _shutdownStarted = true;
    final List<ChannelGroup> groups = new ArrayList<ChannelGroup>(_channelGroups);
    final List<ExternalResourceReleasable> releasables = new ArrayList<ExternalResourceReleasable>(_releasables);
    Thread t = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          for (ChannelGroup group : groups)
          {
            group.close().awaitUninterruptibly();
          }
          for (ExternalResourceReleasable releasable : releasables)
          {
            try
            {
              releasable.releaseExternalResources();
            }
            catch (RuntimeException e)
            {
              LOG.error("error releasing " + releasable, e);
            }
          }
        }
        finally
        {
          _shutdownDone.countDown();
        }
      }
    }, "ShutdownableResourceRegistry-shutdown");
    t.setDaemon(true);
    t.start();
  }

  /**
   * @throws IllegalStateException if {@link #shutdown()} has not been called
   */
  public void waitForShutdown() throws InterruptedException, IllegalStateException
  {
    checkShutdownStarted();
    _shutdownDone.await();
  }

  public void waitForShutdown(long timeoutMillis) throws InterruptedException, IllegalStateException, TimeOutException
  {
    checkShutdownStarted();
    if (!_shutdownDone.await(timeoutMillis, TimeUnit.MILLISECONDS))
    {
      throw new TimeOutException("shutdown not done after " + timeoutMillis + " ms");
    }
  }

  private synchronized void checkShutdownStarted()
  {
    if (!_shutdownStarted)
    {
      throw new IllegalStateException("shutdown() has not been called");
    }
  }
}
