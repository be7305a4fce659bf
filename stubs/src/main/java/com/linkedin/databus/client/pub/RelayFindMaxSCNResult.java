/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

/** The SCNs that the relays have for a registration's subscriptions. */
public class RelayFindMaxSCNResult
{
  public enum SummaryCode
  {
    SUCCESS,
    PARTIAL_SUCCESS,
    FAIL
  }

  private final SummaryCode _resultSummary;
  private final SCN _minSCN;
  private final SCN _maxSCN;

  public RelayFindMaxSCNResult(SummaryCode resultSummary, SCN minSCN, SCN maxSCN)
  {
    _resultSummary = resultSummary;
    _minSCN = minSCN;
    _maxSCN = maxSCN;
  }

  public SummaryCode getResultSummary()
  {
    return _resultSummary;
  }

  public SCN getMinSCN()
  {
    return _minSCN;
  }

  public SCN getMaxSCN()
  {
    return _maxSCN;
  }
}
