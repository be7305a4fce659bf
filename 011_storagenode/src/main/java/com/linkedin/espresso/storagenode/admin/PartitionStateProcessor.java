/*
 * Answers HTTP queries about which partitions of a database are in which cluster state, returning
 * JSON built from a ClusterStateViewer. With both a database and a state parameter it returns the
 * set of partition ids in that state. With only a database it returns the whole map from state to
 * partition ids. Without a database it sets an error response on the task.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.cluster.PartitionState;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

public class PartitionStateProcessor extends ExecutorServiceHolder implements RequestProcessor<HttpTask>
{

  public static final String COMMAND = "partitionstate";
  private final static String DATABASE_PARAM_NAME = "database";
  private final static String PARTITION_STATE_PARAM_NAME = "state";

  /**
   * One instance is shared by all requests; a Jackson ObjectMapper can be reused across threads
   * once configured.
   */
  private static final ObjectMapper _mapper = new ObjectMapper();

  private final ClusterStateViewer _clusterManagerAdmin;

  public PartitionStateProcessor(ClusterStateViewer clusterManagerAdmin, ExecutorService executorService)
  {
    super(executorService);
    this._clusterManagerAdmin = clusterManagerAdmin;
  }

  @Override
  public HttpTask process(HttpTask task) throws RequestProcessingException,
      IOException
  {
    HttpResponse response;
    HttpRequest request = task.getRequest();
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.getUri());
    Map<String, List<String>> params = queryStringDecoder.getParameters();

    if (params.containsKey(DATABASE_PARAM_NAME))
    {
      try
      {
        String dbName = params.get(DATABASE_PARAM_NAME).get(0);
        if (params.containsKey(PARTITION_STATE_PARAM_NAME))
        {

          String stateName = params.get(PARTITION_STATE_PARAM_NAME).get(0);

          try
          {
            // The state name is upper-cased before valueOf, so matching ignores case. An unknown
            // name throws, and the inner catch turns that into an error response on the task
            // instead of failing the call.
            PartitionState stateValue = PartitionState.valueOf(stateName.toUpperCase());

            Set<Integer> partitionsInState = _clusterManagerAdmin.getPartitionsByState(dbName, stateValue);
            response =
                HttpResponseFactory.createSuccessResponseWithContent(
                    _mapper.writeValueAsString(partitionsInState).getBytes());

          }
          catch (Exception e)
          {
            response = HttpResponseFactory.createNewErrorResponse(e);
          }

        }
        else
        {
          Map<PartitionState, Set<Integer>> allState = _clusterManagerAdmin.getAllStateForDatabase(dbName);
          response =
              HttpResponseFactory.createSuccessResponseWithContent(
                  _mapper.writeValueAsString(allState).getBytes());

        }
        task.setResponse(response);
        return task;
      }
      catch (Exception e)
      {
        // Failures outside that inner catch, such as from getAllStateForDatabase or JSON writing,
        // are rethrown wrapped in RequestProcessingException, and no response is set.
        throw new RequestProcessingException("Failed to get Mastered partitions",
                                             e);
      }
    }
    // Reached only when the database parameter is absent; a state parameter on its own is ignored.
    response =
        HttpResponseFactory.createNewErrorResponse(new RequestProcessingException(
                                                                                  "Required param database not found"));
    task.setResponse(response);
    return task;
  }

}
