/*
 * Prints the constant named by args[0] to stdout with no trailing newline, and throws
 * IllegalArgumentException for any other name.
 */
package com.linkedin.espresso.tools;

public class ConstantsExporter {
  public static final String ARG_CHECKSUM_TABLE_NAME = "checksumTableName";

  public static void main(String[] args) {
    if (args[0].equals(ARG_CHECKSUM_TABLE_NAME)) {
      System.out.print("checksum_esp");
    } else {
      throw new IllegalArgumentException("Get constant for " + args[0] + " is not supported");
    }
  }
}
