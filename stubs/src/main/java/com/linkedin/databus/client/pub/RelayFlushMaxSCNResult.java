/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

/** The outcome of a flush: whether the consumer reached the relays' highest SCN. */
public class RelayFlushMaxSCNResult
{
  public enum SummaryCode
  {
    MAXSCN_REACHED,
    TIMED_OUT,
    EMPTY_EXTERNAL_VIEW,
    NO_ONLINE_RELAYS_IN_VIEW,
    FAIL
  }

  private final SummaryCode _resultStatus;
  private final SCN _currentMaxSCN;

  public RelayFlushMaxSCNResult(SummaryCode resultStatus, SCN currentMaxSCN)
  {
    _resultStatus = resultStatus;
    _currentMaxSCN = currentMaxSCN;
  }

  public SummaryCode getResultStatus()
  {
    return _resultStatus;
  }

  public SCN getCurrentMaxSCN()
  {
    return _currentMaxSCN;
  }
}
