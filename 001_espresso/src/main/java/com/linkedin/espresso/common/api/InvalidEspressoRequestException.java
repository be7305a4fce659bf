package com.linkedin.espresso.common.api;

/**
 * Exception that is thrown when something is wrong with the request.
 */
@SuppressWarnings("serial")
public class InvalidEspressoRequestException extends EspressoException {

  /**
   * Ctor
   * @param message the error message
   * @param cause the Throwable that caused this Exception
   */
  public InvalidEspressoRequestException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Ctor
   * @param message the error message
   * @param cause the Throwable that caused this Exception
   */
  public InvalidEspressoRequestException(String message, Throwable cause, int httpStatus) {
    // Use this form to attach an HTTP status. The forms without a status leave hasHttpStatus
    // false.
    super(message, cause, httpStatus);
  }

  /**
   * Ctor
   * @param message the error message
   */
  public InvalidEspressoRequestException(String message) {
    super(message);
  }

  /**
   * Ctor
   * @param message the error message
   */
  public InvalidEspressoRequestException(String message, int httpStatus) {
    super(message, httpStatus);
  }
}
