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
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * A storage node started through StorageNode.main in its dev (static) mode, with a copy of the schema registry of the
 * main resources, for the tests of the tools and clients that talk to a node over HTTP.
 */
public class LocalStorageNode
{
  private final File _dir;
  private final int _port;
  private final Thread _main;
  private String _last = "";
  private String _etag;

  /** starts a node on the given data port (0: a free one); the admin port is the next one */
  public LocalStorageNode(int port) throws Exception
  {
    this(port, "");
  }

  /** the same with more properties (";name=value..."), which override the dev-mode ones */
  public LocalStorageNode(int port, String moreProps) throws Exception
  {
    _dir = Files.createTempDirectory("storagenode").toFile();
    FileUtils.copyDirectory(new File(getClass().getResource("/schemas_registry").toURI()), getRegistry());
    _port = port = port == 0 ? freePorts() : port;
    final String props = "espresso.storageNode.schemaRegistry.rootSchemaNamespace=" + getRegistry()
        + ";espresso.storageNode.clusterManagerAdmin.schemaRoot=" + _dir + "/helix"
        + ";espresso.storageNode.localIndexedStore.searchIndex.searchIndexFileSystemPartition.indexRootPath="
        + _dir + "/lucene-indexes"
        + ";espresso.storageNode.container.httpPort=" + port
        + ";espresso.storageNode.container.mgmtHttpPort=" + (port + 1)
        + ";espresso.storageNode.container.tcpPort=" + (port + 2) + moreProps;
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
    for (int i = 0; i < 120 && call("GET", port + 1, "/pid", null) != 200; i++)
    {
      Thread.sleep(500);
    }
  }

  /**
   * A port that is free with the next two (a node's data, admin and TCP ports), below the kernel's ephemeral range
   * (ip_local_port_range), from which every client connection takes its local port and so could take one of the three
   * before the server binds it. The ports from a random start up to that range are tried in turn.
   */
  public static int freePorts() throws IOException
  {
    int low = Integer.parseInt(FileUtils.readFileToString(new File("/proc/sys/net/ipv4/ip_local_port_range"), "UTF-8")
                                   .trim().split("\\s+")[0]);
    for (int port = 10000 + new Random().nextInt(low - 10003); port < low - 2; port++)
    {
      try (ServerSocket a = new ServerSocket(port); ServerSocket b = new ServerSocket(port + 1);
           ServerSocket c = new ServerSocket(port + 2))
      {
        return port;
      }
      catch (IOException e)
      {
        // taken: the next one
      }
    }
    throw new IOException("no three free ports below " + low);
  }

  /** drops the MySQL databases (es_ and esi_) of the given Espresso databases */
  public static void dropDatabases(String... dbs) throws Exception
  {
    try (Connection conn = DriverManager.getConnection("jdbc:mysql://localhost:3306/", "espresso", "espresso");
         Statement stmt = conn.createStatement())
    {
      for (String db : dbs)
      {
        List<String> names = new ArrayList<String>();
        try (ResultSet rs = stmt.executeQuery("SHOW DATABASES WHERE `Database` LIKE 'es\\_" + db
                                              + "\\_%' OR `Database` LIKE 'esi\\_" + db + "\\_%'"))
        {
          while (rs.next())
          {
            names.add(rs.getString(1));
          }
        }
        for (String name : names)
        {
          stmt.execute("DROP DATABASE IF EXISTS " + name);
        }
      }
    }
  }

  public int getPort()
  {
    return _port;
  }

  public File getRegistry()
  {
    return new File(_dir, "reg");
  }

  /** PUTs the registry's schema of the database, which makes the node master its partitions, and waits for them */
  public void master(String db, String partitions) throws Exception
  {
    String schema = FileUtils.readFileToString(new File(getRegistry(), "schemata/db/" + db + "/1.json"), "UTF-8");
    call("PUT", _port, "/schemata/db/" + db + "/1", schema);
    for (int i = 0; i < 60 && !partitions.equals(get(_port + 1, "/partitionstate?database=" + db + "&state=MASTER")); i++)
    {
      Thread.sleep(500);
    }
  }

  /** the body of a GET on the given port ("" if it failed) */
  public String get(int port, String path) throws IOException
  {
    return call("GET", port, path, null) < 400 ? _last : "";
  }

  /** sends a request with a JSON body if given, keeps the answer's body and returns its status (-1: no answer) */
  public int call(String method, int port, String path, String body) throws IOException
  {
    return call(method, port, path, body, null);
  }

  /** the same with an If-Match header if given; the answer's ETag is kept too */
  public int call(String method, int port, String path, String body, String ifMatch) throws IOException
  {
    return call(method, port, path, body, "If-Match", ifMatch);
  }

  /** the same with the given header if its value is given */
  public int call(String method, int port, String path, String body, String header, String value) throws IOException
  {
    HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
    conn.setRequestMethod(method);
    conn.setReadTimeout(10000);
    if (value != null)
    {
      conn.setRequestProperty(header, value);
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

  /** the body of the last answer */
  public String getLast()
  {
    return _last;
  }

  /** the ETag of the last answer */
  public String getEtag()
  {
    return _etag;
  }

  /** shuts the node down and drops the MySQL databases of the given Espresso databases */
  public void stop(String... dbs) throws Exception
  {
    call("GET", _port + 1, "/shutdown", null);
    _main.join(30000);
    dropDatabases(dbs);
    FileUtils.deleteQuietly(_dir);
  }
}
