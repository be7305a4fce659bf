package com.linkedin.espresso.common.keygenimpl;

/**
 * Generates keys per database and table.
 */
public interface KeyGenerator {
  /**
   * @return the next available key for the given database and table
   * @throws KeyGenerationException if an error occurs generating the key
   *         (e.g. failure to communicate with external store).
   */
  public int generateKey(String database, String table) throws KeyGenerationException;

  /**
   * Shuts down the underlying key generator and relinquishes any resources, it is held to generate keys.
   */
  public void shutdown();
}
