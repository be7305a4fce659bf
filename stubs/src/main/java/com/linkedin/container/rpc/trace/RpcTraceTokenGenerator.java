// Stand-in for the token generator type of LinkedIn's com.linkedin.container.rpc.trace (container RPC tracing, a
// host facility not served by any registry).
package com.linkedin.container.rpc.trace;

/**
 * Makes new RPC trace tokens.
 */
public interface RpcTraceTokenGenerator
{
  String generateToken();
}
