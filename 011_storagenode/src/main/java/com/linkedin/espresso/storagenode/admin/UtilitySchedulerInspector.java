/*
 * Serves read-only HTTP requests that report the state of the scheduler engines passed to the
 * constructor. process splits the URI path into a command, a scheduler name and an action, and
 * checks them in that order. It then looks up the engine by name, serializes the chosen piece of
 * state to JSON with Jackson, and sets it as a success response on the same task. Every validation
 * failure goes through sendError, which sets an error response and returns the task instead of
 * throwing. The engine map and the action list are filled once in the constructor and only read
 * after that.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;
import com.linkedin.espresso.storagenode.cluster.ClusterUtils;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 *   Scheduler http endpoint that operates over http (via HttpTask), and allows inspecting the state of
 *   the SchedulerEngines.
 *
 *   Client can :
 *   	  1) GET /schedulerState/$SCHEDULER_NAME/getScheduledQueue
 *   	  2) GET /schedulerState/$SCHEDULER_NAME/getOnDemandQueue
 *   	  3) GET /schedulerState/$SCHEDULER_NAME/getTaskStatus?partition=MyDB_0
 *   	  4) GET /schedulerState/$SCHEDULER_NAME/getCurrentTask
 *
 */
public class UtilitySchedulerInspector extends ExecutorServiceHolder implements RequestProcessor<HttpTask>
{
  /**
   * Query parameter key that getTaskStatus requires, for example partition=MyDB_0.
   */
  private static final String PARTITION_NAME="partition";
  public static final String COMMAND = "schedulerState";
  /**
   * Keyed by name() of each engine's scheduler type, so if two engines share a type the later one
   * in the array replaces the earlier.
   */
  private final Map<String,SchedulerEngine> _schedulerMap;
  /**
   * Holds every Action name; process checks membership here before dispatching, so an unknown
   * action gets an error response rather than reaching the final else.
   */
  private final List<String> _actions;
  private final ObjectMapper _mapper = new ObjectMapper();

  /**
   * Each constant's string must match the last URI segment exactly; a new constant also needs a
   * branch in process, or requests for it hit the RequestProcessingException there.
   */
  static enum Action
  {
    GET_SCHEDULED_QUEUE("getScheduledQueue"),
    GET_ONDEMAND_QUEUE("getOnDemandQueue"),
    GET_CURRENT_TASK("getCurrentTask"),
    GET_TASK_STATUS("getTaskStatus");

    private final String _action;
    Action(String action)
    {
      this._action = action;
    }

    public String getActionName()
    {
      return _action;
    }
  }


  public UtilitySchedulerInspector(SchedulerEngine[] schedulerEngines)
  {
    super(null);
    // The assertion is evaluated only when the JVM runs with assertions enabled.
    assert(schedulerEngines != null) : "Need atleast one scheduler to work";
    _schedulerMap = new ConcurrentHashMap<String, SchedulerEngine>();
    _actions  = new ArrayList<String>();

    for (Action a : Action.values())
    {
      _actions.add(a.getActionName());
    }

    for (SchedulerEngine e : schedulerEngines)
    {
      _schedulerMap.put(e.getSchedulerType().name(),e);
    }
  }

  @Override
  public HttpTask process(HttpTask task) throws RequestProcessingException, IOException
  {
    HttpRequest request = task.getRequest();
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.getUri());
    String path = queryStringDecoder.getPath();
    // substring(1) drops the leading slash, so "/schedulerState/X/getCurrentTask" splits into
    // ["schedulerState", "X", "getCurrentTask"]; split discards trailing empty strings, so a
    // trailing slash still gives 3 parts.
    String[] params = path.substring(1).split("/");

    /**
     * The Uri Format : /schedulerState/$SchedulerName/$Action
     */
    if (params.length != 3)
    {
      return sendError(task,"Request URI does not have 3 key parts. The format should be GET " +
          "/SchedulerState/$SCHEDULER_NAME/$COMMAND_NAME");
    }

    final String commandName = params[0];
    final String schedulerName = params[1];
    final String action = params[2];

    // The checks run in order and the first failing one decides the error message.
    if (!commandName.equals(COMMAND))
    {
      return sendError(task, "Incorrect Command name. It was : " + commandName + " expected " + COMMAND);
    }

    if (!_schedulerMap.containsKey(schedulerName))
    {
      return sendError(task, "Incorrect Scheduler name " + schedulerName + ". Can only service requests for schedulerNames "
          + Arrays.toString(_schedulerMap.keySet().toArray()));
    }

    if (!_actions.contains(action))
    {
      return sendError(task, "Incorrect Action name " + action + ". Can only service requests for actions "
          + Arrays.toString(_actions.toArray()));
    }

    SchedulerEngine e = _schedulerMap.get(schedulerName);
    String responseString = null;
    if (action.equals(Action.GET_SCHEDULED_QUEUE.getActionName()))
    {
       responseString = _mapper.writeValueAsString(e.getScheduledTaskQueue());
    }
    else if (action.equals(Action.GET_ONDEMAND_QUEUE.getActionName()))
    {
      responseString = _mapper.writeValueAsString(e.getPriorityTaskQueue());
    }
    else if (action.equals(Action.GET_TASK_STATUS.getActionName()))
    {
      // The partition comes from the decoded query string, not the path, so it is checked only for
      // this action.
      if (!queryStringDecoder.getParameters().containsKey(PARTITION_NAME))
      {
        return sendError(task, "No partition specified. You must specify partition when doing getPartitionHistory." +
            "The URI Format must be GET /SchedulerState/$SCHEDULER_NAME/getPartitionHistory?partition=DbName_PartitionId ");
      }

      // If the parameter is repeated, only its first value is used.
      String partitionParam = queryStringDecoder.getParameters().get(PARTITION_NAME).get(0);
      // Any exception from parsing the partition name or from getJobStatus becomes an error
      // response carrying the exception's message.
      try
      {
        Partition p = new Partition(ClusterUtils.parseDBName(partitionParam), ClusterUtils.parsePartitionId(partitionParam));
        responseString = _mapper.writeValueAsString(e.getJobStatus(p));
      }
      catch (Exception e1)
      {
        return sendError(task,"Exception while getting status for partition " + partitionParam + ". " + e1.getMessage());
      }

    }
    else if (action.equals(Action.GET_CURRENT_TASK.getActionName()))
    {
      responseString = _mapper.writeValueAsString(e.getCurrentJob());
    }
    else
    {
      // Reachable only if an Action constant has no branch above, because the action was already
      // matched against _actions.
      throw new RequestProcessingException("Cannot get here. The Action " + action + " must be valid.");
    }

    // getBytes uses the platform default charset to encode the JSON.
    HttpResponse response = HttpResponseFactory.createSuccessResponseWithContent(responseString.getBytes());
    task.setResponse(response);
    return task;
  }

  /**
   * Wraps the message in a RequestProcessingException for the error response and returns the task,
   * so callers can return its result directly.
   */
  private HttpTask sendError(HttpTask task, String msg)
  {
    HttpResponse response = HttpResponseFactory.createNewErrorResponse(new RequestProcessingException(msg));
    task.setResponse(response);
    return task;
  }

}
