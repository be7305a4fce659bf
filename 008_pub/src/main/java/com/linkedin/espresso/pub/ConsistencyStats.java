package com.linkedin.espresso.pub;

/**
 * Result of one consistency check of a partition, a data sample for the consistency monitors.
 */
public class ConsistencyStats
{
  private boolean _isConsistencyError;

  public boolean getIsConsistencyError()
  {
    return _isConsistencyError;
  }

  public void setIsConsistencyError(boolean isConsistencyError)
  {
    _isConsistencyError = isConsistencyError;
  }
}
