/*
 * Checks that ConstantsExporter prints the checksum table name to standard output with no trailing
 * newline, and throws IllegalArgumentException naming any constant it does not export.
 */
package com.linkedin.espresso.tools;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.testng.Assert;
import org.testng.annotations.Test;

public class ConstantsExporterTest
{
  /** the checksum table's name for shell scripts; other names are refused */
  @Test
  public void testExportsChecksumTableName()
  {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush, so the bytes are complete before they are read.
    System.setOut(new PrintStream(bytes, true));
    try
    {
      ConstantsExporter.main(new String[] { "checksumTableName" });
    }
    finally
    {
      // Restored in finally so a throwing main does not leave the test run writing into the
      // buffer.
      System.setOut(old);
    }
    Assert.assertEquals(bytes.toString(), "checksum_esp");
    try
    {
      ConstantsExporter.main(new String[] { "dataTableName" });
      Assert.fail("unknown constant exported");
    }
    catch (IllegalArgumentException e)
    {
      Assert.assertTrue(e.getMessage().contains("dataTableName"));
    }
  }
}
