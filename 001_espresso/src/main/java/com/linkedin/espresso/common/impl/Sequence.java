package com.linkedin.espresso.common.impl;

/**
 * The comparison is strict: two equal sequences are not greater than each other.
 */
public interface Sequence {
  // return true if this sequence is greater than the other
  // false if this sequence is less than or equal to the other
  public boolean greaterThan(Sequence other);
}
