/*
 * Triggers backups and restores of a single partition through the admin port. process reads
 * database and partition from the query string and takes the action from the request path without
 * its leading slash. The backup paths call runJobNow or runJobNext on the scheduler engine. The
 * restore paths run the restore task within the request and check its returned status. A missing
 * engine becomes an error response through errorMessage. Exceptions, including a failed restore,
 * are rethrown as RequestProcessingException. A request without database or partition, or with a
 * path matching no action, gets an empty success and nothing is run.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.common.api.Partition;
import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;
import com.linkedin.espresso.storagenode.backuprestore.RestoreTask;
import com.linkedin.espresso.storagenode.cluster.RestoreMessagePartition;
import com.linkedin.espresso.storagenode.scheduler.SchedulerEngine;
import com.linkedin.espresso.storagenode.scheduler.SchedulerTask;
import com.linkedin.espresso.store.backuprestore.RestoreException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/**
 *
 * This class is to aid in manually triggering the backup (now or next time) and restore of partitions
 * via the admin port.
 *
 */
public class BackupRestoreTriggerProcessor extends ExecutorServiceHolder implements
    RequestProcessor<HttpTask>
{
  /**
   * Optional query parameter naming the restore source; when it is present, the partition is
   * wrapped in a RestoreMessagePartition that carries it.
   */
  private final static String FILE_LOC = "fileLocation";
  private final static String PARTITION = "partition";
  private final static String DATABASE = "database";

  public final static String BACKUP_NOW = "backupNow";
  public final static String BACKUP_NEXT = "backupNext";
  public final static String BACKUP_INDEX_NOW = "backupIndexNow";
  public final static String BACKUP_INDEX_NEXT = "backupIndexNext";
  public final static String RESTORE = "restore";
  public final static String RESTORE_INDEX = "restoreIndex";
  public final static String CURRENT_BACKUP = "currentBackup";
  /**
   * Either engine may be null; each branch checks the one it needs and reports an error message
   * instead of calling it.
   */
  private final SchedulerEngine _bkpEngine;
  private final RestoreTask _restorer;


  public BackupRestoreTriggerProcessor(SchedulerEngine bkpEngine, RestoreTask restorer,
    ExecutorService executorService)
  {
    super(executorService);
    _bkpEngine = bkpEngine;
    _restorer = restorer;
  }

  @Override
  public HttpTask process(HttpTask task) throws RequestProcessingException, IOException
  {
    HttpRequest request = task.getRequest();
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(
        request.getUri());
    Map<String, List<String>> params = queryStringDecoder.getParameters();
    String errorMessage = null; // if this is null => no errors, otherwise there was an error
    if (params.containsKey(DATABASE))
    {
      try
      {
        String dbName = params.get(DATABASE).get(0);
        if(params.containsKey(PARTITION))
        {
          // The path chooses the action, e.g. /backupNow?database=Db&partition=3 gives "backupNow"
          // for partition 3 of Db.
          String path = queryStringDecoder.getPath().substring(1);
          // A non-numeric partition throws here and is rethrown below as a
          // RequestProcessingException.
          int partitionId = Integer.parseInt(params.get(PARTITION).get(0));
          Partition p = new Partition(dbName, partitionId);
          // The Next paths call runJobNext and the Now paths call runJobNow on the same engine,
          // for both the plain and the index variants.
          if( path.equals(BACKUP_NEXT) )
          {
            if( _bkpEngine == null )
            {
              errorMessage = "Backup Engine is not created. Cannot create backups";
            }
            else
            {
              _bkpEngine.runJobNext(p);
            }
          }
          else if( path.equals(BACKUP_NOW) )
          {
            if( _bkpEngine == null )
            {
              errorMessage = "Backup Engine is not created. Cannot create backups";
            }
            else
            {
              _bkpEngine.runJobNow(p);
            }
          }
          else if( path.equals(BACKUP_INDEX_NEXT) )
          {
            if( _bkpEngine == null )
            {
              errorMessage = "Backup Index Engine is not created. Cannot create backups";
            }
            else
            {
              _bkpEngine.runJobNext(p);
            }
          }
          else if( path.equals(BACKUP_INDEX_NOW) )
          {
            if( _bkpEngine == null )
            {
              errorMessage = "Backup Index Engine is not created. Cannot create backups";
            }
            else
            {
              _bkpEngine.runJobNow(p);
            }
          }
          else if( path.equals(RESTORE) || path.equals(RESTORE_INDEX) )
          {
            if( _restorer == null )
            {
              errorMessage = "Restore Engine is not created. Cannot restore any partition";
            }
            else
            {
              // read in the fileLocation
              List<String> fileLocs = params.get(FILE_LOC);
              // Only the first fileLocation value is used; without one, the restore runs on the
              // plain Partition.
              String fileLoc = (fileLocs != null) ? fileLocs.get(0) : null;
              if( fileLoc != null )
              {
                // Convert a partition to RestoreMessagePartition type
                p = new RestoreMessagePartition(p.getDbName(), p.getPartitionId(), fileLoc);
              }
              // restore to mysql
              SchedulerTask.TaskStatus status = _restorer.runTask(p);
              // Any status other than COMPLETE becomes a RestoreException carrying the status code
              // and the message, if there is one, and the catch below turns it into the thrown
              // error.
              if( status._statusCode != SchedulerTask.StatusCode.COMPLETE )
              {
                throw new RestoreException("Error while restore partition " + p.toString() +". Status Code is "+ status._statusCode.name() + "  " + ((status._message != null) ? status._message : ""));
              }
            }
          }
        }
      }
      catch (Exception e)
      {
        // The message only feeds the thrown exception's text; the error-response branch below is
        // not reached on this path.
        errorMessage = e.getMessage();
        throw new RequestProcessingException("Failed to process Backup/Restore partition request. "+ errorMessage, e);
      }
    }
    HttpResponse response = null;
    // Only the null-engine checks set errorMessage, because every exception leaves through the
    // throw above.
    if( errorMessage == null )
    {
      response = HttpResponseFactory.createEmptySuccessResponse();
    }
    else
    {
      response = HttpResponseFactory.createNewErrorResponse(new RequestProcessingException(errorMessage));
    }
    task.setResponse(response);
    return task;
  }
}
