// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix;

/** Unchecked failure of a cluster-manager operation. */
public class HelixException extends RuntimeException
{
  public HelixException(String message)
  {
    super(message);
  }

  public HelixException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public HelixException(Throwable cause)
  {
    super(cause);
  }
}
