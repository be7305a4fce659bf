/*
 * Runs BulkUpload on a four-line TSV against a LocalStorageNode on port 12918 that already holds
 * key 2. The log must count one create, one update and two errors, and the bad-lines file must
 * hold the rejected lines in input order.
 */
package com.linkedin.espresso.client;

import com.linkedin.espresso.storagenode.LocalStorageNode;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

/** BulkUpload loads a TSV file into the node it names (localhost:12918) */
public class BulkUploadTest
{
  @Test
  public void loadsLinesAndSetsAsideTheBadOnes() throws Exception
  {
    // BulkUpload sends to localhost:12918, so the node must use that port.
    LocalStorageNode node = new LocalStorageNode(12918);
    File dir = Files.createTempDirectory("bulk").toFile();
    try
    {
      node.master("EspressoDB", "[0,1]");
      // Key 2 exists beforehand, so its line in the file counts as an update.
      Assert.assertEquals(node.call("PUT", 12918, "/EspressoDB/IdNamePair/2", "{\"id\":2,\"name\":\"old\"}"), 201);
      File in = new File(dir, "in.tsv");
      // Key 1 is new, so it is a create. "no tabs" has no fields, and key 3's id is a string, so
      // both are errors.
      FileUtils.writeStringToFile(in, "EspressoDB\tIdNamePair\t1\t{\"id\":1,\"name\":\"Ann\"}\n"
          + "EspressoDB\tIdNamePair\t2\t{\"id\":2,\"name\":\"Ben\"}\n"
          + "no tabs\n"
          + "EspressoDB\tIdNamePair\t3\t{\"id\":\"x\"}\n", "UTF-8");
      File log = new File(dir, "log");
      File bad = new File(dir, "bad");
      BulkUpload.main(new String[] { "-f", in.getPath(), "-l", log.getPath(), "-b", bad.getPath() });

      String status = FileUtils.readFileToString(log, "UTF-8");
      Assert.assertTrue(status.contains("4 lines in") && status.contains(" 1 updates, 1 creates, 2 errors."), status);
      Assert.assertEquals(FileUtils.readFileToString(bad, "UTF-8"),
          "no tabs\nEspressoDB\tIdNamePair\t3\t{\"id\":\"x\"}\n");
      // The upload replaced "old" with the file's record.
      Assert.assertEquals(node.get(12918, "/EspressoDB/IdNamePair/2"), "{\"id\":2,\"name\":\"Ben\"}");
    }
    finally
    {
      node.stop("EspressoDB");
      FileUtils.deleteQuietly(dir);
    }
  }
}
