// Stand-in for LinkedIn's com.linkedin.container.rpc.trace.RpcTraceTokenGeneratorImpl (container RPC tracing, a
// host facility not served by any registry).
package com.linkedin.container.rpc.trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tokens are "host-startMillis-sequence", unique per host and process.
 */
public class RpcTraceTokenGeneratorImpl implements RpcTraceTokenGenerator
{
  private final String _prefix;
  private final AtomicLong _sequence = new AtomicLong();

  public RpcTraceTokenGeneratorImpl(Config config) throws UnknownHostException
  {
    _prefix = InetAddress.getLocalHost().getHostName() + "-" + System.currentTimeMillis() + "-";
  }

  @Override
  public String generateToken()
  {
    return _prefix + _sequence.incrementAndGet();
  }

  public static class Config
  {
  }
}
