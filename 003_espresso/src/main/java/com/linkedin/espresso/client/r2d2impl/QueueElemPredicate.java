package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.espresso.pub.operations.GetResponse;

/**
 <code>QueueElemPredicate</code> is a predicate evaluated on GetResponse parts.
 */
public interface QueueElemPredicate 
{
  /**
   * Return true when the part satisfies this predicate's test.
   */
  boolean evaluate(GetResponse.Part element);
}
