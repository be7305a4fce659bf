/*
 * Holds a checksum-error flag that starts as true and has no setter.
 */
package com.linkedin.espresso.store.dbchecker;

public class ChecksumVerifierStatistics {

  private boolean _checksumError = true;

  public boolean isChecksumError() {
    return _checksumError;
  }
}
