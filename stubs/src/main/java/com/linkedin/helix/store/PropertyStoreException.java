// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store;

/** Checked failure of a property store or serializer. */
public class PropertyStoreException extends Exception
{
  public PropertyStoreException(String message)
  {
    super(message);
  }

  public PropertyStoreException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
