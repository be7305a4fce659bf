// Stand-in for LinkedIn's com.linkedin.container.rpc.trace.RpcTraceTokenFinder (container RPC tracing, a host
// facility not served by any registry).
package com.linkedin.container.rpc.trace;

/**
 * Finds the RPC trace token the caller of the current request passed on, if any.
 */
public interface RpcTraceTokenFinder
{
  boolean hasTraceToken();

  /** @return the token, or null */
  String getTraceToken();
}
