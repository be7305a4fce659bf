// Stand-in for LinkedIn's org.xeril.util.TimeOutException (xeril util library, not served by any registry).
package org.xeril.util;

/**
 * Thrown when a wait runs out of time.
 */
public class TimeOutException extends Exception
{
  private static final long serialVersionUID = 1L;

  public TimeOutException()
  {
    super();
  }

  public TimeOutException(String message)
  {
    super(message);
  }
}
