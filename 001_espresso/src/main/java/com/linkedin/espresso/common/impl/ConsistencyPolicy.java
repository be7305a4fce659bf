package com.linkedin.espresso.common.impl;

/**
 * How fresh the data that serves a request must be.
 */
public enum ConsistencyPolicy
{
  /** served from the master copy, the freshest data */
  FRESHEST
}
