/*
 * Answers an admin GET of the form /backupUri/$BACKUP_TYPE/$PARTITION with the partition's backup
 * URI set, serialized to JSON. process splits the path into three segments and checks the command
 * name and backup type. It then turns the partition segment into a Partition and asks the injected
 * handler for the URI set. Validation and lookup failures go through sendError, which sets an
 * error response on the task and returns it instead of throwing.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;
import com.linkedin.espresso.storagenode.backuprestore.BackupFileURIHandler;
import com.linkedin.espresso.storagenode.cluster.ClusterUtils;
import com.linkedin.espresso.store.backuprestore.BackupRestorableType;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

public class BackupFileURIAccessor extends ExecutorServiceHolder implements
    RequestProcessor<HttpTask>
{
  public static final String COMMAND = "backupUri";

  /**
   * Jackson mapper reused across requests to turn the handler's URI set into the response body.
   */
  private final ObjectMapper _mapper = new ObjectMapper();
  private final BackupFileURIHandler _uriHandler;

  public BackupFileURIAccessor(BackupFileURIHandler uriHandler)
  {
    super(null);
    assert(uriHandler != null) : "URI Handler cannot be null";
    _uriHandler = uriHandler;
  }

  @Override
  public HttpTask process(HttpTask task) throws RequestProcessingException, IOException
  {
    HttpRequest request = task.getRequest();
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(request.getUri());

    String path = queryStringDecoder.getPath();
    // GET /backupUri/$BACKUP_TYPE/$PARTITION
    String[] params = path.substring(1).split("/");

    // validate params
    if (params.length != 3)
    {
      return sendError(task, "Request URI does not have 3 key parts. The format should be GET /backupUri/$BACKUP_TYPE/$PARTITION");
    }
    String commandName = params[0];
    // Enum valueOf is case sensitive and throws IllegalArgumentException for a name matching no
    // constant; that exception leaves process rather than going through sendError.
    BackupRestorableType backupType = BackupRestorableType.valueOf(params[1]);
    String partition = params[2];

    if (!commandName.equals(COMMAND))
    {
      return sendError(task, "Incorrect Command name. It was : " + commandName + " expected " + COMMAND);
    }
    if( backupType != BackupRestorableType.Indexes && backupType != BackupRestorableType.MySQL )
    {
      return sendError(task, "Incorrect BackupType name "+backupType+". Can only service requests for backup Type \"MySQL\" or \"Indexes\"");
    }

    Partition p = null;
    String responseString = null;
    try
    {
      // The database name and the numeric id both come from the same segment, and an exception
      // from either parse is reported as a format error.
      p = new Partition(ClusterUtils.parseDBName(partition), ClusterUtils.parsePartitionId(partition));
    } catch (Exception e) {
      return sendError(task, "Partition name " +partition+ " is in incorrect format. Format is DbName_PartitionId");
    }

    try
    {
      // Failures from the handler and from serialization are both caught here; the error names
      // only the partition and type, without the cause.
      responseString = _mapper.writeValueAsString(_uriHandler.getBackupURISet(p, backupType));
    } catch (Exception e) {
      return sendError(task, "Exception while fetching the Backup URI Set for "+ partition +" and type "+ backupType);
    }

    // getBytes() encodes the JSON text with the platform default charset.
    HttpResponse response = HttpResponseFactory.createSuccessResponseWithContent(responseString.getBytes());
    task.setResponse(response);
    return task;
  }

  private HttpTask sendError(HttpTask task, String msg)
  {
    HttpResponse response = HttpResponseFactory.createNewErrorResponse(new RequestProcessingException(msg));
    task.setResponse(response);
    return task;
  }
}
