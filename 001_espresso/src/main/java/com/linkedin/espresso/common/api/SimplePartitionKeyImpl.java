/*
 * Partition key that holds either a string or a long, depending on which constructor runs; exactly
 * one of the two flags is true.
 */
package com.linkedin.espresso.common.api;

public class SimplePartitionKeyImpl implements PartitionKey {

  private final boolean _isNumber, _isString;
  private final Number _keyNumber;
  private final String _keyString;

  /**
   * Key is a string
   */
  public SimplePartitionKeyImpl(String key) {
    _isNumber = false;
    _isString = true;
    _keyString = key;
    _keyNumber = null;
  }

  /**
   * Key is a number
   */
  public SimplePartitionKeyImpl(long key) {
    _isNumber = true;
    _isString = false;
    _keyString = null;
    _keyNumber = key;
  }

  @Override
  public boolean isNumber() {
    return _isNumber;
  }

  @Override
  public boolean isString() {
    return _isString;
  }

  @Override
  public Number getKeyNumber() {
    // Asking for the wrong form fails this assert only when assertions are enabled; otherwise the
    // call returns null.
    assert (_isNumber);
    return _keyNumber;
  }

  @Override
  public String getKeyString() {
    assert (_isString);
    return _keyString;
  }
}
