package com.linkedin.espresso.common.api;

/**
 * Generic Espresso Exception
 */
public class EspressoException extends Exception {

  private static final long serialVersionUID = 1332544531L;
  /**
   * Boxed so that null means no HTTP status was given. Only the constructors that take httpStatus
   * set it.
   */
  private Integer _httpStatus;

  /**
   * Ctor
   * @param message the error message
   */
  public EspressoException(String message) {
    super(message);
  }

  /**
   * Ctor
   * @param message the error message
   */
  public EspressoException(String message, int httpStatus) {
    super(message);
    this._httpStatus = httpStatus;
  }

  /**
   * Ctor
   * @param message the error message
   * @param cause the Throwable that caused this Exception
   */
  public EspressoException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Ctor
   * @param message the error message
   * @param cause the Throwable that caused this Exception
   */
  public EspressoException(String message, Throwable cause, int httpStatus) {
    super(message, cause);
    this._httpStatus = httpStatus;
  }

  public boolean hasHttpStatus() {
    return _httpStatus != null;
  }

  /**
   * Unboxes the stored status. Call it only when hasHttpStatus is true, because otherwise the
   * unboxing throws NullPointerException.
   */
  public int getHttpStatus() {
    return _httpStatus;
  }
}
