package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.util.CallTracker;
import com.linkedin.util.CallTrackerInstrumentation;

/**
 <code>EspressoClientCallStats</code> is a concrete implementation of the EspressoClientCallStatsMBean that uses an
 underlying CallTrackerInstrumentation object to provide the call tracking metrics.
 */
public class EspressoClientCallStats extends CallTrackerInstrumentation implements EspressoClientCallStatsMBean
{
  /**
   * Adds no behavior. The superclass supplies the tracker metrics, and the interface exposes them
   * through the MBean type.
   */
  public EspressoClientCallStats(CallTracker callTracker)
  {
    super(callTracker);
  }
}
