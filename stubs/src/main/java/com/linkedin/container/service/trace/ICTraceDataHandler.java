// Stand-in for LinkedIn's com.linkedin.container.service.trace.ICTraceDataHandler (container service-call tracing, a
// host facility not served by any registry).
package com.linkedin.container.service.trace;

/**
 * Holder of the codec type of service-call trace data kept in an IC value.
 */
public interface ICTraceDataHandler
{
  /**
   * Turns the text kept in the IC into trace data and back.
   */
  interface TraceDataCodec
  {
    /** @return the id of the service-call tree in the encoded trace data */
    byte[] decodeTreeId(String encoded);

    String encode(byte[] treeId);
  }
}
