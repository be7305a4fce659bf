/*
 * Checked exception carrying only a message, with no cause.
 */
package com.linkedin.espresso.common.impl;

public class SequenceStoreException extends Exception {
  public SequenceStoreException(String message) {
    super(message);
  }
}
