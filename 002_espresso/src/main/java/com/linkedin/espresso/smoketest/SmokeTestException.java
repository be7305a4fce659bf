/*
 * Checked exception stages throw when a cluster check fails.
 */
package com.linkedin.espresso.smoketest;

public class SmokeTestException extends Exception {
  public SmokeTestException(String string) {
    super(string);
  }

}
