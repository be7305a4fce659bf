/*
 * Exception type whose three constructors pass a message, plus either a cause or an HTTP status,
 * straight to EspressoException.
 */
package com.linkedin.espresso.common.api;

public class UnsupportedIndexOperationException extends EspressoException {
  private static final long serialVersionUID = 1332544531L;

  public UnsupportedIndexOperationException(String message) {
    super(message);
  }

  public UnsupportedIndexOperationException(String message, Throwable cause) {
    super(message, cause);
  }

  public UnsupportedIndexOperationException(String message, int httpStatus)
  {
    super(message, httpStatus);
  }
}
