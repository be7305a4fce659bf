package com.linkedin.espresso.common.impl;

import com.linkedin.espresso.pub.TimeValue;

/**
 * Records metadata-level stats to enable with-in code to access this data
 *
 */
public interface EspressoResponseStats
{
  /**
   * Holds one latency per stage: server, MySQL, search and client side, each with its own setter
   * and getter.
   */
  void setServerSideLatency(TimeValue latency);
  TimeValue getServerSideLatency();

  void setMysqlLatency(TimeValue latency);
  TimeValue getMysqlLatency();

  void setSearchLatency(TimeValue latency);
  TimeValue getSearchLatency();

  void setClientSideLatency(TimeValue latency);
  TimeValue getClientSideLatency();

}
