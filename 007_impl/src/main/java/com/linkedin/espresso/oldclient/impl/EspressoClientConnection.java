package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.impl.EspressoRequestExecutionTask;

import java.net.SocketAddress;
import java.util.Deque;

import org.jboss.netty.channel.Channel;

/**
 * Internal class to maintain the connection related info and request queue
 * on a per connection basis
 */
public class EspressoClientConnection
{
  // List of requests that have been sent to the server
  // but have not been responded to
  private final Deque<EspressoRequestExecutionTask> _espressoRequestQueue;
  private final SocketAddress _serverAddress;
  private final Channel _channel;

  /**
   * Keeps the given queue itself. The client appends each sent task to it as pending.
   */
  public EspressoClientConnection(Deque<EspressoRequestExecutionTask> espressoRequestQueue,
      SocketAddress serverAddress, Channel channel)
  {
    _espressoRequestQueue = espressoRequestQueue;
    _serverAddress = serverAddress;
    _channel = channel;
  }

  public Deque<EspressoRequestExecutionTask> getRequestTaskQueue()
  {
    return _espressoRequestQueue;
  }

  public SocketAddress getServerAddress()
  {
    return _serverAddress;
  }
  public Channel getChannel()
  {
    return _channel;
  }
  // Shutdown a connection
  public void shutdown()
  {
    if(null != _channel)
    {
      _channel.close().awaitUninterruptibly();
    }
  }
}
