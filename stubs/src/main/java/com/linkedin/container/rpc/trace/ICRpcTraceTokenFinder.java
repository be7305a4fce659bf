// Stand-in for LinkedIn's com.linkedin.container.rpc.trace.ICRpcTraceTokenFinder (container RPC tracing, a host
// facility not served by any registry).
package com.linkedin.container.rpc.trace;

import com.linkedin.container.ic.api.ICFinder;

/**
 * Finds the trace token in the one-way value {@link #TRACE_TOKEN_KEY} of the current IC.
 */
public class ICRpcTraceTokenFinder implements RpcTraceTokenFinder
{
  public static final String TRACE_TOKEN_KEY = "rpcTrace";

  private final ICFinder _icFinder;

  public ICRpcTraceTokenFinder(ICFinder icFinder)
  {
    _icFinder = icFinder;
  }

  @Override
  public boolean hasTraceToken()
  {
    return getTraceToken() != null;
  }

  @Override
  public String getTraceToken()
  {
    return _icFinder.findCurrent().getOneWayValue(TRACE_TOKEN_KEY);
  }
}
