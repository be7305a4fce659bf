/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client;

import com.linkedin.databus.client.pub.SCN;

/** The SCN of a single source: a source id and a sequence (for Espresso, the packed EspressoSCN). */
public class SingleSourceSCN implements SCN
{
  private final long _sourceId;
  private final long _sequence;

  public SingleSourceSCN(long sourceId, long sequence)
  {
    _sourceId = sourceId;
    _sequence = sequence;
  }

  public long getSequence()
  {
    return _sequence;
  }

  @Override
  public int compareTo(SCN other)
  {
    long otherSequence = ((SingleSourceSCN) other)._sequence;
    return _sequence < otherSequence ? -1 : (_sequence == otherSequence ? 0 : 1);
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof SingleSourceSCN && ((SingleSourceSCN) o)._sequence == _sequence
        && ((SingleSourceSCN) o)._sourceId == _sourceId;
  }

  @Override
  public int hashCode()
  {
    return (int) (_sequence ^ (_sequence >>> 32));
  }

  @Override
  public String toString()
  {
    return _sourceId + ":" + _sequence;
  }
}
