// Stand-in for LinkedIn's com.linkedin.util.CallCompletion (LinkedIn util library, not served by any registry).
package com.linkedin.util;

/**
 * A call started on a CallTracker; ended exactly once, with or without error.
 */
public interface CallCompletion
{
  void endCall();

  void endCallWithError();
}
