package com.linkedin.espresso.storagenode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Starts StorageNode.main in its dev (static) mode against the MariaDB on localhost with the schema registry shipped
 * in the main resources, and works on a document of EspressoDB/IdNamePair over HTTP.
 */
public class StorageNodeTest
{
  private File _dir;
  private int _port;
  private Thread _main;

  @BeforeClass
  public void startNode() throws Exception
  {
    _dir = Files.createTempDirectory("storagenode").toFile();
    FileUtils.copyDirectory(new File(getClass().getResource("/schemas_registry").toURI()), new File(_dir, "reg"));
    try (ServerSocket socket = new ServerSocket(0))
    {
      _port = socket.getLocalPort();
    }
    final String props = "espresso.storageNode.schemaRegistry.rootSchemaNamespace=" + _dir + "/reg"
        + ";espresso.storageNode.clusterManagerAdmin.schemaRoot=" + _dir + "/helix"
        + ";espresso.storageNode.localIndexedStore.searchIndex.searchIndexFileSystemPartition.indexRootPath="
        + _dir + "/lucene-indexes"
        + ";espresso.storageNode.container.httpPort=" + _port
        + ";espresso.storageNode.container.mgmtHttpPort=" + (_port + 1)
        + ";espresso.storageNode.container.tcpPort=" + (_port + 2);
    _main = new Thread("StorageNode.main")
    {
      @Override
      public void run()
      {
        try
        {
          StorageNode.main(new String[] { "-c", props });
        }
        catch (Exception e)
        {
          throw new RuntimeException(e);
        }
      }
    };
    _main.start();
    for (int i = 0; i < 120 && call("GET", _port + 1, "/pid", null) != 200; i++)
    {
      Thread.sleep(500);
    }
    // a PUT of the database schema makes the node master its partitions (creating their MySQL databases)
    String dbSchema = FileUtils.readFileToString(new File(_dir, "reg/schemata/db/EspressoDB/1.json"), "UTF-8");
    Assert.assertEquals(call("PUT", _port, "/schemata/db/EspressoDB/1", dbSchema), 200);
    for (int i = 0; i < 60 && !_last.contains("[0,1]"); i++)
    {
      Thread.sleep(500);
      call("GET", _port + 1, "/partitionstate?database=EspressoDB&state=MASTER", null);
    }
  }

  @AfterClass(alwaysRun = true)
  public void stopNode() throws Exception
  {
    call("GET", _port + 1, "/shutdown", null);
    _main.join(30000);
    FileUtils.deleteQuietly(_dir);
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "espresso", "espresso");
         Statement stmt = conn.createStatement())
    {
      stmt.execute("DROP DATABASE IF EXISTS es_EspressoDB_0");
      stmt.execute("DROP DATABASE IF EXISTS es_EspressoDB_1");
    }
  }

  @Test
  public void putGetSearchDelete() throws Exception
  {
    Assert.assertEquals(call("PUT", _port, "/EspressoDB/IdNamePair/4711", "{\"id\":4711,\"name\":\"Ada Lovelace\"}"), 201);
    Assert.assertEquals(call("GET", _port, "/EspressoDB/IdNamePair/4711", null), 200);
    Assert.assertEquals(_last, "{\"id\":4711,\"name\":\"Ada Lovelace\"}");

    // a conditional replace takes place only if the etag is the stored one
    String etag = _etag;
    String doc = "{\"id\":4711,\"name\":\"Ada King Lovelace\"}";
    Assert.assertEquals(call("PUT", _port, "/EspressoDB/IdNamePair/4711", doc, "1"), 412);
    Assert.assertEquals(call("PUT", _port, "/EspressoDB/IdNamePair/4711", doc, etag), 200);

    // the name field is Lucene-indexed; a table-level search covers the mastered partitions
    Assert.assertEquals(call("GET", _port, "/EspressoDB/IdNamePair?query=name:king", null), 200);
    Assert.assertEquals(_last, doc);

    // a document that does not fit the schema is refused
    Assert.assertEquals(call("PUT", _port, "/EspressoDB/IdNamePair/4712", "{\"id\":\"x\"}"), 500);

    Assert.assertEquals(call("DELETE", _port, "/EspressoDB/IdNamePair/4711", null), 200);
    Assert.assertEquals(call("GET", _port, "/EspressoDB/IdNamePair/4711", null), 404);
    Assert.assertEquals(call("GET", _port, "/EspressoDB/IdNamePair?query=name:lovelace", null), 200);
    Assert.assertEquals(_last, "");
  }

  private String _last = "";
  private String _etag;

  private int call(String method, int port, String path, String body) throws IOException
  {
    return call(method, port, path, body, null);
  }

  /**
   * sends a request (a JSON body and an If-Match header if given), keeps the answer's body in _last and its ETag in
   * _etag, and returns its status (-1: no answer)
   */
  private int call(String method, int port, String path, String body, String ifMatch) throws IOException
  {
    HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    conn.setRequestMethod(method);
    conn.setReadTimeout(10000);
    if (ifMatch != null)
    {
      conn.setRequestProperty("If-Match", ifMatch);
    }
    try
    {
      if (body != null)
      {
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = conn.getOutputStream())
        {
          out.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = conn.getResponseCode();
      _etag = conn.getHeaderField("ETag");
      InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
      _last = in == null ? "" : IOUtils.toString(in, "UTF-8");
      return status;
    }
    catch (IOException e)
    {
      _last = "";
      return -1;
    }
  }
}
