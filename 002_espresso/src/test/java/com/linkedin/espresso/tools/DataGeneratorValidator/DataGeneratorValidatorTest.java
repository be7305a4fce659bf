/*
 * Round-trips data through a local storage node. EspressoDataGenerator writes and verifies ten
 * IdNamePair records starting at resource key 100. EspressoDataValidator, given the same common
 * arguments, must accept them, and must reject them once record 105 is overwritten. Globals is
 * static state shared by the generator and the validator.
 */
package com.linkedin.espresso.tools.DataGeneratorValidator;

import com.linkedin.espresso.storagenode.LocalStorageNode;
import com.linkedin.espresso.tools.DataGeneratorValidator.Common.Globals;
import com.linkedin.espresso.tools.DataGeneratorValidator.Generator.EspressoDataGenerator;
import com.linkedin.espresso.tools.DataGeneratorValidator.Validator.EspressoDataValidator;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

/** The generator writes records that fit the schema; the validator reads them back and finds a changed one */
public class DataGeneratorValidatorTest
{
  @Test
  public void generateThenValidate() throws Exception
  {
    // Port 0 lets the node pick its own port, read back with getPort.
    LocalStorageNode node = new LocalStorageNode(0);
    File work = Files.createTempDirectory("datagen").toFile();
    try
    {
      // Masters partitions 0 and 1 of EspressoDB on this node.
      node.master("EspressoDB", "[0,1]");
      String[] common = { "-d", "EspressoDB", "-t", "IdNamePair", "-s", node.getRegistry().getPath(), "-r",
          "localhost:" + node.getPort(), "--threads", "2", "-w", work.getPath(), "--startResourceKey", "100" };
      Assert.assertTrue(EspressoDataGenerator.run(concat(common, "-p", "10", "-u", "3", "--verify")));
      // Ten keys from 100 cover 100 to 109 inclusive.
      Assert.assertEquals(FileUtils.readFileToString(new File(work, "dataGeneratorIndexRange.txt"), "UTF-8"),
          "100 - 109");

      // Globals.isProducerDone is a static flag left set by an earlier run, so it is cleared
      // before every validator run.
      Globals.isProducerDone = false;
      Assert.assertTrue(EspressoDataValidator.run(common));

      // A record that no longer matches what was generated for key 105, so the next validation
      // must fail.
      Assert.assertEquals(node.call("PUT", node.getPort(), "/EspressoDB/IdNamePair/105", "{\"id\":1,\"name\":\"x\"}"), 200);
      Globals.isProducerDone = false;
      Assert.assertFalse(EspressoDataValidator.run(common));
    }
    finally
    {
      node.stop("EspressoDB");
      FileUtils.deleteQuietly(work);
    }
  }

  /**
   * Returns a new array with a followed by b, leaving common unchanged for later runs.
   */
  private static String[] concat(String[] a, String... b)
  {
    String[] all = new String[a.length + b.length];
    System.arraycopy(a, 0, all, 0, a.length);
    System.arraycopy(b, 0, all, a.length, b.length);
    return all;
  }
}
