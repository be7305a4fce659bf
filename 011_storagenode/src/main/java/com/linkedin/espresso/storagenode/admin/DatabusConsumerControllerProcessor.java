/*
 * Pauses or resumes databus consumption in the asynchronous replication engine, for one partition
 * of a database or for all of its partitions; it is meant for tests. process decodes database,
 * partition and action from the query string, maps the action case-insensitively onto the Actions
 * enum and calls the matching engine method. A caught exception is logged and gets the same error
 * response as a missing database parameter. A request with a database but no action succeeds
 * without touching the engine.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;
import com.linkedin.espresso.storagenode.replication.AsynchronousReplicationEngine;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

public class DatabusConsumerControllerProcessor extends ExecutorServiceHolder implements
        RequestProcessor<HttpTask>
{
  public static final String COMMAND = "DbusCmd4Test";

  private static final String DATABASE_PARAM_NAME = "database";
  private static final String PARTITION_ID = "partition";
  private static final String ACTION = "action";
  /**
   * Matched against the upper-cased action value, so "pauseall" selects PAUSEALL; an unknown
   * action makes valueOf throw, which ends in the error response.
   */
  private static enum Actions {PAUSE, RESUME, PAUSEALL, RESUMEALL};

  private static final Logger LOG = Logger
          .getLogger(AsynchronousReplicationEngine.class);

  private AsynchronousReplicationEngine _asyncEngine;

  public DatabusConsumerControllerProcessor(AsynchronousReplicationEngine asyncEngine, ExecutorService executorService)
  {
    super(executorService);
    _asyncEngine = asyncEngine;
  }

  /**
   * For testing only, control the databus consumer mechanism
   * to pause/resume a single partition or all partitions
   * Query parameters:
   *   ?database=EspressoDB&partition=3&action=pause
   *   ?database=EspressoDB&partition=3&action=resume
   *   ?database=EspressoDB&action=pauseall
   *   ?database=EspressoDB&action=resumeall
   */
  @Override
  public HttpTask process(HttpTask task) throws RequestProcessingException,
          IOException
  {
    HttpRequest request = task.getRequest();
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(
            request.getUri());
    Map<String, List<String>> params = queryStringDecoder.getParameters();
    HttpResponse response = null;
    String dbName = null;
    // -1 means no partition was given; the asserts below use it to tell single-partition actions
    // from the all-partition ones.
    int partitionId = -1;

    // Starts true and is cleared only after the success response is built, so both a missing
    // database and a caught exception end in the error response.
    boolean error = true;
    try
    {
      if (params.containsKey(DATABASE_PARAM_NAME))
      {
        dbName = params.get(DATABASE_PARAM_NAME).get(0);
        if (params.containsKey(PARTITION_ID))
        {
          // A non-numeric partition throws NumberFormatException here, which the catch logs.
          partitionId = Integer.valueOf(params.get(PARTITION_ID).get(0));
        }
        if (params.containsKey(ACTION))
        {
          Actions action = Actions.valueOf(params.get(ACTION).get(0).toUpperCase());

          // The asserts are checked only when the JVM runs with assertions enabled; otherwise the
          // engine receives partitionId as decoded, which may be -1.
          switch(action)
          {
            case PAUSE:
              assert partitionId != -1;
              _asyncEngine.pauseClient(dbName, partitionId);
              break;

            case RESUME:
              assert partitionId != -1;
              _asyncEngine.resumeClient(dbName, partitionId);
              break;

            case PAUSEALL:
              assert partitionId == -1;
              _asyncEngine.pauseAllClients(dbName);
              break;

            case RESUMEALL:
              assert partitionId == -1;
              _asyncEngine.resumeAllClients(dbName);
              break;

            default:
              assert false : "get action="+action + ". Only ACTION=[pause,resume,pauseall,resumeall] is allowed" ;
              break;
          }
        }

        response = HttpResponseFactory.createEmptySuccessResponse();
        error = false;
      }
    }
    catch (Exception e)
    {
      // The log names the request path and keeps the stack trace; the client sees only the generic
      // error message below.
      LOG
              .error(
                      "Exception while processing request in the DatabusConsumerControllerProcessor : "
                              + queryStringDecoder.getPath(), e);
    }
    if (error)
    {
      response = HttpResponseFactory
              .createNewErrorResponse(new RequestProcessingException(
                      "Required param database or partition not found"));
    }
    task.setResponse(response);
    return task;
  }
}
