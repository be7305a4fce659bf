package com.linkedin.espresso.common.api;

/**
 * Exception that this is thrown if partition access fails
 */
public class PartitionAccessException extends EspressoException {

  /**
   * Ctor
   * @param message the error message
   */
  public PartitionAccessException(String message) {
    // Carries only a message, with no cause and no HTTP status.
    super(message);
  }
}
