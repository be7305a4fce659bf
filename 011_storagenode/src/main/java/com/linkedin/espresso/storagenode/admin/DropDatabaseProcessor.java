/*
 * Drops a database through the cluster administrator in answer to an admin HTTP request. process
 * takes the first database value from the query string, calls dropDatabase and sets an empty
 * success response on the task it returns. Any failure there is rethrown as a
 * RequestProcessingException. Without a database parameter, the task gets an error response
 * instead of an exception.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;
import com.linkedin.espresso.storagenode.cluster.ClusterAdministrator;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

public class DropDatabaseProcessor extends ExecutorServiceHolder implements
    RequestProcessor<HttpTask>
{
  public final static String COMMAND = "dropDatabase";
  private final IndexedStoreAdministrator _mysqlAdmin;
  private final ClusterAdministrator _clusterManagerAdmin;

  public DropDatabaseProcessor(IndexedStoreAdministrator mysqlAdmin,
                               ExecutorService executorService,
                               ClusterAdministrator clusterManagerAdmin)
  {
    super(executorService);
    _mysqlAdmin = mysqlAdmin;
    _clusterManagerAdmin = clusterManagerAdmin;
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
        // Only the first value counts if database is repeated in the query string.
        String dbName = params.get("database").get(0);
        _clusterManagerAdmin.dropDatabase(dbName);
        HttpResponse response = HttpResponseFactory.createEmptySuccessResponse();
        task.setResponse(response);
        return task;
      }
      catch (Exception e)
      {
        // The cause stays attached to the wrapped exception, so the caller can see why the drop
        // failed.
        throw new RequestProcessingException("Failed to process drop database request", e);
      }
    }
    HttpResponse response = HttpResponseFactory.createNewErrorResponse(new RequestProcessingException("Required param database not found"));
    task.setResponse(response);
    return task;
  }
}
