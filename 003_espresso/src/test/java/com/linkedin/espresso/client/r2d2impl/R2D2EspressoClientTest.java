package com.linkedin.espresso.client.r2d2impl;

import com.linkedin.d2.balancer.D2Client;
import com.linkedin.espresso.client.impl.DefaultEspressoClient;
import com.linkedin.espresso.common.api.BlobInspector;
import com.linkedin.espresso.pub.ContentType;
import com.linkedin.espresso.pub.ResponseStatus;
import com.linkedin.espresso.pub.operations.DeleteRequest;
import com.linkedin.espresso.pub.operations.GetRequest;
import com.linkedin.espresso.pub.operations.GetResponse;
import com.linkedin.espresso.pub.operations.PostRequest;
import com.linkedin.espresso.pub.operations.PutRequest;
import com.linkedin.espresso.schema.api.DocumentSchema;
import com.linkedin.espresso.schema.impl.DocumentSchemaImpl;
import com.linkedin.r2.transport.common.bridge.client.TransportClientAdapter;
import com.linkedin.r2.transport.http.client.HttpClientFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.avro.generic.GenericRecord;
import org.apache.commons.io.IOUtils;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * The client against a small document server on localhost that keeps documents as Avro through BlobInspector,
 * the storage node's content conversion (pegasus JSON in, plain JSON out). The server's header names come back
 * as "Content-length", so the client's look-ups only work if headers ignore case.
 */
public class R2D2EspressoClientTest
{
  /**
   * The schema gives age a default of 7, nick a nullable union and tags an empty-array default,
   * while name and kind have no default. A document without a name therefore fails to deserialize,
   * and the handler turns that into 400.
   */
  private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"Member\",\"version\":1,\"fields\":["
      + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\",\"default\":7},"
      + "{\"name\":\"nick\",\"type\":[\"null\",\"string\"],\"default\":null},"
      + "{\"name\":\"kind\",\"type\":{\"type\":\"enum\",\"name\":\"Kind\",\"symbols\":[\"A\",\"B\"]}},"
      + "{\"name\":\"tags\",\"type\":{\"type\":\"array\",\"items\":\"string\"},\"default\":[]}]}";

  private HttpServer _server;
  private String _hostAndPort;

  @BeforeClass
  public void startServer() throws Exception
  {
    final DocumentSchema schema = new DocumentSchemaImpl("db", SCHEMA);
    final Map<String, GenericRecord> docs = new ConcurrentHashMap<String, GenericRecord>();
    // Port 0 lets the operating system pick a free port, and a backlog of 0 takes the system
    // default.
    _server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    _server.createContext("/", new HttpHandler()
    {
      @Override
      public void handle(HttpExchange ex) throws IOException
      {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        try
        {
          if (method.equals("PUT") || method.equals("POST"))
          {
            byte[] body = IOUtils.toByteArray(ex.getRequestBody());
            ContentType type = ContentType.forType(ex.getRequestHeaders().getFirst("Content-Type"));
            // A POST stores under the path plus the map size plus one. With only ann stored, the
            // size is 1, so a post to the ann path lands at .../ann/2, which the later get of keys
            // ann and 2 reads.
            String location = method.equals("POST") ? path + "/" + (docs.size() + 1) : path;
            // The schema is passed as both writer and reader schema. A body that does not parse or
            // lacks a required field throws here and is answered with 400.
            docs.put(location, BlobInspector.deserialize(body, type, schema, schema));
            // Content-Location tells the client where the document was stored, which matters for a
            // POST whose key the server chooses.
            ex.getResponseHeaders().set("Content-Location", location);
            // A length of -1 sends the headers with no body.
            ex.sendResponseHeaders(201, -1);
          }
          else if (!docs.containsKey(path))
          {
            ex.sendResponseHeaders(404, -1);
          }
          else if (method.equals("DELETE"))
          {
            docs.remove(path);
            ex.sendResponseHeaders(200, -1);
          }
          else
          {
            // The Accept header picks the output conversion, and the same type is echoed as
            // Content-Type so the client knows how to read the body.
            ContentType accept = ContentType.forType(ex.getRequestHeaders().getFirst("Accept"));
            byte[] out = BlobInspector.serialize(docs.get(path), accept, schema);
            ex.getResponseHeaders().set("Content-Type", accept.getMimeType());
            // The exact body length is sent before the body is written.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
          }
        }
        catch (Exception e)
        {
          ex.sendResponseHeaders(400, -1);
        }
        // Closing ends the exchange on every branch, including the 400 path.
        ex.close();
      }
    });
    _server.start();
    // Read after start, this is the port the operating system assigned.
    _hostAndPort = "localhost:" + _server.getAddress().getPort();
  }

  @AfterClass
  public void stopServer()
  {
    _server.stop(0);
  }

  @Test
  public void testPutGetPostDelete() throws Exception
  {
    DefaultEspressoClient client = new DefaultEspressoClient(_hostAndPort);
    try
    {
      String doc = "{\"name\":\"ann\",\"kind\":\"B\",\"nick\":\"an\"}";
      // The pegasus JSON document leaves out age and tags; the get below shows them filled in from
      // the schema defaults.
      Assert.assertEquals(client.execute(PutRequest.builder("db", "Member", ContentType.APPLICATION_PEGASUS_JSON, doc,
          "ann").build()).getResponseStatus(), ResponseStatus.CREATED);

      GetResponse got = client.execute(GetRequest.builder("db", "Member", "ann")
          .setAcceptType(ContentType.APPLICATION_JSON).build());
      Assert.assertEquals(got.getResponseStatus(), ResponseStatus.OK);
      // The expected map lists the fields in schema order, with the default values age=7 and
      // tags=[] filled in.
      Assert.assertEquals(BlobInspector.getMapFromJson(got.getPart(0).getContent()).toString(),
          "{name=ann, age=7, nick=an, kind=B, tags=[]}");

      // "noname" lacks the required name field, so deserialize throws and the server answers 400.
      Assert.assertEquals(client.execute(PutRequest.builder("db", "Member", ContentType.APPLICATION_PEGASUS_JSON,
          "{\"kind\":\"A\"}", "noname").build()).getResponseStatus(), ResponseStatus.BAD_REQUEST);
      Assert.assertEquals(client.execute(PostRequest.builder("db", "Member", ContentType.APPLICATION_PEGASUS_JSON,
          "{\"name\":\"bo\",\"kind\":\"A\"}", "ann").build()).getResponseStatus(), ResponseStatus.CREATED);
      // Only ann is removed; the document posted at ann/2 stays.
      Assert.assertEquals(client.execute(DeleteRequest.builder("db", "Member", "ann").build()).getResponseStatus(),
          ResponseStatus.OK);
      Assert.assertEquals(client.execute(GetRequest.builder("db", "Member", "ann").build()).getResponseStatus(),
          ResponseStatus.NOT_FOUND);
      got = client.execute(GetRequest.builder("db", "Member", "ann", "2")
          .setAcceptType(ContentType.APPLICATION_PEGASUS_JSON).build());
      // The TreeMap sorts the keys, so the check does not depend on field order; nick, null in
      // this document, does not appear in the pegasus output.
      Assert.assertEquals(new TreeMap<String, Object>(BlobInspector.getMapFromJson(got.getPart(0).getContent()))
          .toString(), "{age=7, kind=A, name=bo, tags=[]}");
    }
    finally
    {
      client.shutdown();
    }
  }

  @Test
  public void testResponseLargerThanMaximumFails() throws Exception
  {
    R2D2EspressoClient.Config config = new R2D2EspressoClient.Config();
    config.setUriPrefix("http://" + _hostAndPort);
    // 20 bytes is less than the stored document's JSON, whose name alone is longer than that.
    config.setMaxResponseSize(20);
    R2D2EspressoClient client = new R2D2EspressoClient(config);
    try
    {
      // The PUT response carries no body, so it stays under the limit; only the GET that follows
      // returns a body too large.
      client.execute(PutRequest.builder("db", "Member", ContentType.APPLICATION_JSON,
          "{\"name\":\"a name longer than twenty bytes\",\"kind\":\"A\"}", "big").build());
      client.execute(GetRequest.builder("db", "Member", "big").setAcceptType(ContentType.APPLICATION_JSON).build());
      Assert.fail("response larger than the maximum was read");
    }
    catch (IOException e)
    {
      // The test expects the limit failure wrapped twice, with RemoteInvocationException two
      // causes below the IOException.
      Assert.assertTrue(e.getCause().getCause() instanceof com.linkedin.r2.RemoteInvocationException, e.toString());
    }
    finally
    {
      client.shutdown();
    }
  }

  @Test
  public void testD2ServiceFoundFromSetting() throws Exception
  {
    // The test relies on the service name EspressoTest being resolved from the property
    // d2.EspressoTest, which points at the local server.
    System.setProperty("d2.EspressoTest", "http://" + _hostAndPort);
    R2D2EspressoClient.Config config = new R2D2EspressoClient.Config();
    config.setUriPrefix("d2://EspressoTest");
    config.setD2Client(new D2Client(new TransportClientAdapter(new HttpClientFactory().getClient(
        Collections.<String, Object>emptyMap()))));
    R2D2EspressoClient client = new R2D2EspressoClient(config);
    try
    {
      // "nobody" was never stored, so NOT_FOUND shows that the request reached the local server
      // through the resolved address.
      Assert.assertEquals(client.execute(GetRequest.builder("db", "Member", "nobody").build()).getResponseStatus(),
          ResponseStatus.NOT_FOUND);
    }
    finally
    {
      client.shutdown();
    }
  }
}
