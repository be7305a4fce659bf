package com.linkedin.espresso.common.impl;

/**
 * Data structure for Mutation Generation and Sequence numbers
 *
 */
public class GenSeqPair {
  /**
   * Both fields are public and mutable, so any holder can read and change them directly.
   */
  public int _generation;
  public int _sequence;

  public GenSeqPair(int generation, int sequence) {
    _generation = generation;
    _sequence = sequence;
  }
}
