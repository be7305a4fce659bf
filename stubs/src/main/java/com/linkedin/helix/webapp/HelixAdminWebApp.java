/* Stand-in for the cluster manager's web admin (com.linkedin.helix's web application, a host program), written from
 * its caller in this project (the bulk loader's HelixWebProxy): it serves only its scheduler-task POST. */
package com.linkedin.helix.webapp;

import com.linkedin.helix.Criteria;
import com.linkedin.helix.ZNRecord;
import com.linkedin.helix.manager.zk.ZKHelixDataAccessor;
import com.linkedin.helix.manager.zk.ZkBaseDataAccessor;
import com.linkedin.helix.manager.zk.ZkClient;
import com.linkedin.helix.model.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * A small HTTP server over a ZooKeeper cluster. POST /clusters/&lt;cluster&gt;/SchedulerTasks with the form fields
 * "Criteria" (JSON of a {@link Criteria}) and "MessageTemplate" (JSON of the simple fields of the message to send)
 * puts a SCHEDULER_MSG into the cluster's controller messages and answers 200 with its id; the controller sends the
 * template to the instances the criteria select. Anything else gets an error status.
 */
public class HelixAdminWebApp
{
  private static final Logger LOG = Logger.getLogger(HelixAdminWebApp.class);

  public static final int DEFAULT_PORT = 12924;

  private final ZkClient _zkClient;
  private final HttpServer _server;

  public HelixAdminWebApp(String zkAddress, int port) throws IOException
  {
    _zkClient = new ZkClient(zkAddress);
    _server = HttpServer.create(new InetSocketAddress(port), 0);
    _server.createContext("/", new HttpHandler()
    {
      @Override
      public void handle(HttpExchange exchange) throws IOException
      {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int status = 404;
        String answer = "Not found";
        if ("POST".equals(exchange.getRequestMethod()) && parts.length == 4 && "clusters".equals(parts[1])
            && "SchedulerTasks".equals(parts[3]))
        {
          try
          {
            answer = schedule(parts[2], IOUtils.toString(exchange.getRequestBody(), "UTF-8"));
            status = answer == null ? 404 : 200;
            answer = answer == null ? "No cluster " + parts[2] : answer;
          }
          catch (Exception e)
          {
            status = 400;
            answer = e.toString();
          }
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
  }

  /**
   * @return the answer naming the scheduler message put for the form, null if the cluster does not exist
   */
  private String schedule(String clusterName, String form) throws Exception
  {
    Map<String, String> fields = new HashMap<String, String>();
    for (String field : form.split("&"))
    {
      int idx = field.indexOf('=');
      if (idx > 0)
      {
        fields.put(field.substring(0, idx), URLDecoder.decode(field.substring(idx + 1), "UTF-8"));
      }
    }
    ObjectMapper mapper = new ObjectMapper();
    mapper.readValue(fields.get("Criteria"), Criteria.class);
    Map<String, String> template = mapper.readValue(fields.get("MessageTemplate"),
                                                    new TypeReference<TreeMap<String, String>>() { });
    ZKHelixDataAccessor accessor = new ZKHelixDataAccessor(clusterName, new ZkBaseDataAccessor<ZNRecord>(_zkClient));
    if (!accessor.getBaseDataAccessor().exists(accessor.keyBuilder().controllerMessages().getPath(), 0))
    {
      return null;
    }
    Message message = new Message(Message.MessageType.SCHEDULER_MSG, UUID.randomUUID().toString());
    message.setTgtSessionId("*");
    message.setTgtName("CONTROLLER");
    message.getRecord().setSimpleField("Criteria", fields.get("Criteria"));
    message.getRecord().setMapField("MessageTemplate", template);
    accessor.setProperty(accessor.keyBuilder().controllerMessage(message.getId()), message);
    LOG.info("Scheduler message " + message.getId() + " for cluster " + clusterName + ": " + template);
    return "{\"SchedulerMessageId\":\"" + message.getId() + "\"}";
  }

  public void start()
  {
    _server.start();
    LOG.info("Web admin serving on port " + _server.getAddress().getPort());
  }

  public void stop()
  {
    _server.stop(0);
    _zkClient.close();
  }

  public int getPort()
  {
    return _server.getAddress().getPort();
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length < 1)
    {
      System.err.println("Usage: HelixAdminWebApp <zkAddress> [port (" + DEFAULT_PORT + ")]");
      System.exit(1);
    }
    new HelixAdminWebApp(args[0], args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT).start();
  }
}
