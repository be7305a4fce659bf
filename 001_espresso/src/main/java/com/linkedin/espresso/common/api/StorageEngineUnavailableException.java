package com.linkedin.espresso.common.api;

/**
 * Indicate that a storage engine (MySQL) is unavailable to the client
 * This could be because the node being contacted is not up or is going down, or
 * any of the underlying partitions are currently mastered by a node that is
 * down. Regardless of cause, this condition will be temporary and the
 * client should retry.
 *
 */
public class StorageEngineUnavailableException extends RuntimeException {

  /**
   * Unchecked, so it needs no throws clause, and callers wanting the retry described above must
   * catch it themselves.
   */
  public StorageEngineUnavailableException(String message) {
    super(message);
  }
}
