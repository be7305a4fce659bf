package com.linkedin.espresso.bulkloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The bulk-load tools over a local file system (their mains name a remote HDFS and Helix web admin): a manifest per
 * partition, its BulkLoad scheduler message posted to a web admin, and the fetch of a file
 */
public class BulkLoaderToolsTest
{
  @Test
  public void manifestsAndTheirBulkLoadMessage() throws Exception
  {
    File dir = Files.createTempDirectory("bulkload").toFile();
    final StringBuilder posted = new StringBuilder();
    HttpServer admin = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    admin.createContext("/clusters/CLIENTS/SchedulerTasks", new HttpHandler()
    {
      @Override
      public void handle(HttpExchange exchange) throws IOException
      {
        posted.append(IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
        exchange.sendResponseHeaders(200, 0);
        exchange.close();
      }
    });
    admin.start();
    try
    {
      GenerateManifests.fs = FileSystem.getLocal(new Configuration());
      Map<Integer, Map<String, String>> tables = new HashMap<Integer, Map<String, String>>();
      tables.put(0, Collections.singletonMap("Message", "/in/part-m-00000"));
      tables.put(1, Collections.singletonMap("Message", "/in/part-m-00001"));
      Map<String, String> manifests = GenerateManifests.generateManifestFiles(tables,
          new HashMap<Integer, Map<String, String>>(), dir + "/manifest");
      Assert.assertEquals(manifests.get("1"), dir + "/manifest/1");
      Assert.assertEquals(FileUtils.readFileToString(new File(dir, "manifest/1"), "UTF-8"),
          "tables=Message\nMessage.primary.type=mysql\nMessage.primary.mysql=/in/part-m-00001\n");

      GenerateManifests.postMessage(Collections.singletonMap("filePath", manifests.get("1")),
          "http://localhost:" + admin.getAddress().getPort(), "CLIENTS", "ClientDB", "1", false);
      Assert.assertTrue(posted.toString().contains("MessageTemplate={\"filePath\":\"" + dir + "/manifest/1\"}"), posted.toString());
      Assert.assertTrue(posted.toString().contains("Criteria={ \"partition\" : \"ClientDB_1\", \"resource\" : \"ClientDB\""));
    }
    finally
    {
      admin.stop(0);
      FileUtils.deleteQuietly(dir);
    }
  }

  @Test
  public void hdfsFetcherCopiesAFile() throws Exception
  {
    File dir = Files.createTempDirectory("fetch").toFile();
    File src = new File(dir, "part-m-00000");
    FileUtils.writeStringToFile(src, "row", "UTF-8");
    new HdfsFetcher("file:///", null, null).fetch(src.getPath(), dir + "/copy");
    Assert.assertEquals(FileUtils.readFileToString(new File(dir, "copy"), "UTF-8"), "row");
    FileUtils.deleteQuietly(dir);
  }
}
