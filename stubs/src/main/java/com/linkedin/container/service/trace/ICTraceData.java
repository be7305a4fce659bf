// Stand-in for LinkedIn's com.linkedin.container.service.trace.ICTraceData (container service-call tracing, a host
// facility not served by any registry).
package com.linkedin.container.service.trace;

import com.linkedin.container.ic.api.ICFinder;

/**
 * The service-call trace data kept under one key of the current IC.
 */
public class ICTraceData
{
  private final String _key;
  private final ICFinder _icFinder;
  private final ICTraceDataHandler.TraceDataCodec _codec;

  public ICTraceData(String key, ICFinder icFinder, ICTraceDataHandler.TraceDataCodec codec)
  {
    _key = key;
    _icFinder = icFinder;
    _codec = codec;
  }

  /** @return the service-call tree id, or null if the IC holds no trace data */
  public byte[] getTreeId()
  {
    String encoded = _icFinder.findCurrent().getOneWayValue(_key);
    return encoded == null ? null : _codec.decodeTreeId(encoded);
  }
}
