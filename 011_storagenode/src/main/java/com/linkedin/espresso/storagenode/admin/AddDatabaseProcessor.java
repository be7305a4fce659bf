/*
 * Creates a database in the indexed store, either for one partition or for all of them, in answer
 * to an admin HTTP request. process reads the query string of the task's request and calls the
 * administrator injected at construction. It then stores the response on the same task it returns.
 * A missing database parameter yields an error response rather than an exception. Any failure
 * while creating is rethrown as a RequestProcessingException.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

public class AddDatabaseProcessor extends ExecutorServiceHolder implements
    RequestProcessor<HttpTask>
{
  public final static String COMMAND = "addDatabase";
  private final IndexedStoreAdministrator _mysqlAdmin;

  public AddDatabaseProcessor(IndexedStoreAdministrator mysqlAdmin,
                              ExecutorService executorService)
  {
    super(executorService);
    _mysqlAdmin = mysqlAdmin;
  }

  @Override
  public HttpTask process(HttpTask task) throws RequestProcessingException, IOException
  {
    HttpRequest request = task.getRequest();
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.getUri());
    Map<String, List<String>> params = queryStringDecoder.getParameters();
    if (params.containsKey("database"))
    {
      try
      {
        // Only the first value is used when the parameter is repeated, e.g. ?database=A&database=B
        // creates A.
        String dbName = params.get("database").get(0);
        if(params.containsKey("partition"))
        {
          // A non-numeric partition makes parseInt throw, and the catch below wraps that just like
          // an administrator failure.
          int partitionId = Integer.parseInt(params.get("partition").get(0));
          _mysqlAdmin.createDatabasePartition(dbName, partitionId);
        }
        else
        {
          _mysqlAdmin.createDatabaseForAllPartitions(dbName);
        }
        HttpResponse response = HttpResponseFactory.createEmptySuccessResponse();
        task.setResponse(response);
        return task;
      }
      catch (Exception e)
      {
        throw new RequestProcessingException("Failed to process add database request", e);
      }
    }
    HttpResponse response = HttpResponseFactory.createNewErrorResponse(new RequestProcessingException("Required param database not found"));
    task.setResponse(response);
    return task;
  }
}
