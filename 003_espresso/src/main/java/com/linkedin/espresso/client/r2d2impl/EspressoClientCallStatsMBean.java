package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.util.CallInstrumentation;

/**
 <code>EspressoClientCallStatsMBean</code> extends a CallInstrumentation so the call tracking metrics are exposed
 directly.
 */
public interface EspressoClientCallStatsMBean extends CallInstrumentation
{
  // No additional methods are needed here as it extends CallInstrumentation.
}
