package com.linkedin.espresso.store;

import java.util.List;

/**
 * Top hits of a query together with the total number of hits.
 */
public class SearchResults<T>
{
  /**
   * Sentinel held in _totalHits when the total is unknown. Check for it before treating the value
   * as a count.
   */
  public static final int UNKOWN_TOTAL_HITS = -1;

  private final List<T> _topHits;

  // total number of hits is unknown if set to {@value #UNKOWN_TOTAL_HITS}
  private int _totalHits;

  public SearchResults(List<T> topHits, int totalHits)
  {
    _topHits = topHits;
    _totalHits = totalHits;
  }

  public List<T> getTopHits()
  {
    return _topHits;
  }

  public int getTotalHits()
  {
    return _totalHits;
  }

  public void setTotalHits(int totalHits)
  {
    _totalHits = totalHits;
  }
}
