/*
 * Starts one local storage node on port 12918 that masters both EspressoDB partitions for the
 * whole class, then checks three parts of the old client. The demo main must multi-put into
 * IdNamePair and IdAddressPair. A batch run of the command-line client must leave its results in
 * success.log and errors.log. A search's sort fields must all be encoded. The port is fixed
 * because the demo main names it.
 */
package com.linkedin.espresso.oldclient.impl;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.api.SortSpec;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.storagenode.LocalStorageNode;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** The old netty client's demo main (which names localhost:12918) and its command-line client in batch mode */
public class OldClientTest
{
  /**
   * One node serves all the tests, so documents written by one test stay visible to the others.
   */
  private LocalStorageNode _node;

  @BeforeClass
  public void start() throws Exception
  {
    _node = new LocalStorageNode(12918);
    _node.master("EspressoDB", "[0,1]");
  }

  /**
   * alwaysRun asks TestNG to run this teardown even when other configuration methods fail.
   */
  @AfterClass(alwaysRun = true)
  public void stop() throws Exception
  {
    _node.stop("EspressoDB");
  }

  @Test
  public void demoMainMultiPutsBothTables() throws Exception
  {
    EspressoClient.main(new String[0]);
    // Key 12345 must hold the IdNamePair document written by the demo main.
    Assert.assertEquals(_node.get(12918, "/EspressoDB/IdNamePair/12345"), "{\"id\":12345,\"name\":\"John Doe\"}");
    Assert.assertEquals(_node.get(12918, "/EspressoDB/IdAddressPair/12345"),
        "{\"id\":12345,\"address\":\"22B Baker St\"}");
  }

  /** a batch file of commands; the answers go to success.log and errors.log in the working directory */
  @Test(timeOut = 60000)
  public void commandLineClientRunsABatch() throws Exception
  {
    File dir = Files.createTempDirectory("cli").toFile();
    File doc = new File(dir, "doc.json");
    FileUtils.writeStringToFile(doc, "{\"id\":3,\"name\":\"Cy\"}", "UTF-8");
    File batch = new File(dir, "cmds.txt");
    // The second put gives a file path instead of inline JSON; the later get of key 3 returning
    // Cy's document shows that the file was read. Key 1 is put and then deleted, so its get should
    // answer 404.
    FileUtils.writeStringToFile(batch, "put /EspressoDB/IdNamePair/1 {\"id\":1,\"name\":\"Ann\"}\n"
        + "put /EspressoDB/IdNamePair/3 " + doc + "\n"
        + "del /EspressoDB/IdNamePair/1\n"
        + "get /EspressoDB/IdNamePair/1\n"
        + "get /EspressoDB/IdNamePair/3\n"
        + "bogus\n", "UTF-8");
    // These relative paths resolve against the working directory, where the client writes its
    // logs; they are deleted in finally so a later run does not read old lines.
    File success = new File("success.log");
    File errors = new File("errors.log");
    try
    {
      EspressoCommandLineClient.main(new String[] { "-b", batch.getPath(), "-c",
          "espresso.commandLine.client.serverAddr=localhost:12918" });
      String log = FileUtils.readFileToString(success, "UTF-8");
      // 404 because the del before it removed key 1.
      Assert.assertTrue(log.contains("Request:get /EspressoDB/IdNamePair/1\nResponse:Http Status:404 Not Found"), log);
      Assert.assertTrue(log.contains("Request:get /EspressoDB/IdNamePair/3\nResponse:Http Status:200 OK\n"
          + "Content-Location: /EspressoDB/IdNamePair/3\n{\"id\":3,\"name\":\"Cy\"}"), log);
      // an unknown command is counted as answered (else the batch waits for it for ever) and goes to errors.log
      Assert.assertEquals(FileUtils.readFileToString(errors, "UTF-8"), "bogus\n");
    }
    finally
    {
      FileUtils.deleteQuietly(success);
      FileUtils.deleteQuietly(errors);
      FileUtils.deleteQuietly(dir);
    }
  }

  /** a search's sort fields go as the list the node splits */
  @Test
  public void searchSendsEachSortField() throws Exception
  {
    EspressoRequest request = new DefaultEspressoRequest(EspressoRequest.Type.SEARCH,
        new PartitionUnawareResourceKey("EspressoDB", "IdNamePair", new String[] { "12345" }), "name:doe", 0, 10,
        new SortSpec[] { new SortSpec("name", SortSpec.Order.ASC), new SortSpec("id", SortSpec.Order.DESC) }, null,
        null, null);
    // The encoder is called with no context or channel and returns an HttpRequest whose URI
    // carries the search.
    HttpRequest http = (HttpRequest) new EspressoRequestEncoder("test").encode(null, null, request);
    String sort = new QueryStringDecoder(http.getUri()).getParameters().get("sort").get(0);
    // Two specs, name ASC and id DESC, must give two parsed entries, which shows that both fields
    // were sent in the one sort parameter.
    Assert.assertEquals(SortSpec.parseSortSpecs(sort).length, 2);
  }
}
