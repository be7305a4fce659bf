/*
 * Uses DisasterRestorer's annotated Arguments class to check CLIArgumentParser. It fills required
 * options, applies default values, sets boolean flags when present, and returns null when an
 * argument is missing or malformed. One parser instance is used for every call to startup.
 */
package com.linkedin.espresso.cli;

import com.linkedin.espresso.Disaster.DisasterRestorer;

import org.testng.Assert;
import org.testng.annotations.Test;

public class CLIArgumentParserTest
{
  @Test
  public void testFillsDisasterRestorerArguments()
  {
    CLIArgumentParser<DisasterRestorer.Arguments> parser =
        new CLIArgumentParser<DisasterRestorer.Arguments>("Disaster Restorer", DisasterRestorer.Arguments.class);
    String[] required = {"--nfsPath", "/nfs/backups", "--clusterName", "ESPRESSO", "--zkAddress", "localhost:2181",
                         "--dbName", "MyDB", "--numPartitions", "8", "--adminPort", "12929"};

    // Options that are not given keep their defaults: a 300-minute timeout, storage nodes "*", and
    // bestEffort false.
    DisasterRestorer.Arguments args = parser.startup(required);
    Assert.assertEquals(args.nfsPath, "/nfs/backups");
    Assert.assertEquals(args.numPartitions, 8);
    Assert.assertEquals(args.timeoutMins, 300);
    Assert.assertEquals(args.storageNodes, "*");
    Assert.assertFalse(args.bestEffort);

    // This copies the required arguments and appends a value option and a bare flag.
    String[] more = new String[required.length + 3];
    System.arraycopy(required, 0, more, 0, required.length);
    more[required.length] = "--timeoutMins";
    more[required.length + 1] = "20";
    more[required.length + 2] = "--bestEffort";
    args = parser.startup(more);
    Assert.assertEquals(args.timeoutMins, 20);
    Assert.assertTrue(args.bestEffort);

    // a required argument missing, or a number that is not one
    Assert.assertNull(parser.startup(new String[] {"--nfsPath", "/nfs/backups"}));
    // Index 9 holds the value of --numPartitions, which was "8", so that option now gets a string
    // that does not parse as a number.
    required[9] = "eight";
    Assert.assertNull(parser.startup(required));
  }
}
