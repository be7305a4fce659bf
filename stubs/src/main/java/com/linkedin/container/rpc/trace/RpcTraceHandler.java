// Stand-in for LinkedIn's com.linkedin.container.rpc.trace.RpcTraceHandler (container RPC tracing, a host facility
// not served by any registry).
package com.linkedin.container.rpc.trace;

/**
 * Keeps the RPC trace of the request served by the current thread.
 */
public interface RpcTraceHandler
{
  enum RestartNotification
  {
    NONE
  }

  /** Starts a trace with a new token; @return the trace text */
  String startNewTrace(String[] callDetails);

  /** Continues the caller's trace; @return the trace text */
  String addCallDetails(String[] callDetails);

  void stopTrace();
}
