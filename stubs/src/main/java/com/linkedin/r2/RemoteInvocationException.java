// Stand-in for LinkedIn's com.linkedin.r2.RemoteInvocationException (r2 transport; no registry serves it).
package com.linkedin.r2;

/**
 * A remote call failed: the request could not be sent or no response arrived.
 */
public class RemoteInvocationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public RemoteInvocationException(String message)
  {
    super(message);
  }

  public RemoteInvocationException(Throwable cause)
  {
    super(cause);
  }

  public RemoteInvocationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
