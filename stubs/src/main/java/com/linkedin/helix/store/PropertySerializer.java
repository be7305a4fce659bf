// Stand-in for the cluster manager com.linkedin.helix (written from the Espresso callers).
package com.linkedin.helix.store;

/** Turns property values into bytes and back. */
public interface PropertySerializer<T>
{
  byte[] serialize(T data) throws PropertyStoreException;

  T deserialize(byte[] bytes) throws PropertyStoreException;
}
