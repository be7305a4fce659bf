package com.linkedin.espresso.common.api;

/**
 * Thrown when a complex espresso key is malformed.
 */
public class MalformedKeyException extends EspressoException {

  /**
   * Ctor
   * @param message the error message
   */
  public MalformedKeyException(String message) {
    // Neither constructor sets an HTTP status, so hasHttpStatus is always false.
    super(message);
  }

  /**
   * Ctor
   * @param message the error message
   * @param cause the Throwable that caused this Exception
   */
  public MalformedKeyException(String message, Throwable cause) {
    super(message, cause);
  }
}
