/*
 * Checked IOException that testBreaker throws while a breaker is tripped, so a refused request
 * surfaces like an I/O failure.
 */
package com.linkedin.espresso.client.cb;

import java.io.IOException;

public class EspressoUnavailableException extends IOException
{
  private static final long serialVersionUID = 1L;

  /**
   * testBreaker uses this form, so its exception carries no message.
   */
  public EspressoUnavailableException()
  {
    super();
  }

  public EspressoUnavailableException(String message)
  {
    super(message);
  }

  public EspressoUnavailableException(Throwable cause)
  {
    super(cause);
  }

  public EspressoUnavailableException(String message, Throwable cause)
  {
    super(message, cause);
  }

}
