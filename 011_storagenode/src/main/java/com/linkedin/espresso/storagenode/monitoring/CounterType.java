/*
 * Fixed set of counter categories covering request outcomes and index-store mismatches.
 */
package com.linkedin.espresso.storagenode.monitoring;

public enum CounterType
{
  STARTED,
  SUCCESS,
  ERROR,
  INDEX_STORE_MISMATCH;
}
