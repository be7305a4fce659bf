package com.linkedin.espresso.common.api;

/**
 * Provides access to the partition key for a table.
 */
public interface PartitionKey {

  /**
   * @return true if this partition uses numeric keys
   */
  boolean isNumber();

  /**
   * @return true if this partition uses string keys
   */
  boolean isString();

  /**
   * Which getter applies follows isNumber and isString.
   */
  Number getKeyNumber();

  String getKeyString();
}
