/*
 * Orders sequences by plain numeric comparison of their long ids. For example, 5 is greater than 3
 * but not greater than 5. toString prints the bare number.
 */
package com.linkedin.espresso.common.impl;

// Sequence backed by a long id
public class SequenceLongImpl implements Sequence {
  private long _sequenceId;

  public SequenceLongImpl(long sequenceId) {
    _sequenceId = sequenceId;
  }

  @Override
  public boolean greaterThan(Sequence sequence) {
    // Only another SequenceLongImpl is comparable. Any other type throws RuntimeException, and a
    // null argument throws NullPointerException from getClass.
    if (sequence instanceof SequenceLongImpl) {
      SequenceLongImpl otherSequence = (SequenceLongImpl) sequence;
      return this._sequenceId > otherSequence._sequenceId;
    } else {
      throw new RuntimeException("Class mismatch: calling greaterThan on SequenceLongImpl with "
          + sequence.getClass().getCanonicalName());
    }
  }

  public String toString() {
    return Long.toString(_sequenceId);
  }
}
