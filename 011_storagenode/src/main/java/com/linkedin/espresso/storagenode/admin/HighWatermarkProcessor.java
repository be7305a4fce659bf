/*
 * Returns the primary SCN of one database partition as the plain-text body of an admin response.
 * process needs both the database and partition query parameters, asks the indexed store
 * administrator for the partition's primary SCN and writes it as decimal text. A missing parameter
 * or a caught exception ends in an error response set on the task. Exceptions are also logged with
 * the request path.
 */
package com.linkedin.espresso.storagenode.admin;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.container.impl.ExecutorServiceHolder;
import com.linkedin.espresso.container.impl.HttpResponseFactory;
import com.linkedin.espresso.container.impl.HttpTask;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.container.request.RequestProcessingException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

public class HighWatermarkProcessor extends ExecutorServiceHolder implements
    RequestProcessor<HttpTask>
{
  /**
   * Appended to error messages so callers see the expected form, e.g.
   * /maxscn?database=Db&partition=3.
   */
  private static final String REQUEST_FORMAT = "Request format should be hostname:adminPort/maxscn?database=DbName&partition=pId.";
  public static final String COMMAND = "maxscn";
  private static final String DATABASE_PARAM_NAME = "database";
  private static final String PARTITION_ID = "partition";
  
  private final IndexedStoreAdministrator _admin;
  private static final Logger LOG = Logger.getLogger(HighWatermarkProcessor.class);
  
  public HighWatermarkProcessor(IndexedStoreAdministrator admin,
      ExecutorService executorService)
  {
    super(executorService);
    _admin = admin;
  }

  @Override
  public HttpTask process(HttpTask task) throws RequestProcessingException,
      IOException
  {
    HttpRequest request = task.getRequest();
    QueryStringDecoder queryStringDecoder = new QueryStringDecoder(
        request.getUri());
    Map<String, List<String>> params = queryStringDecoder.getParameters();
		String dbName = null;
		int partitionId = -1;
		// Initial value that the success path overwrites before use; the error paths never send
		// it.
		Long maxScn = new Long(-1);
	String msg = null;
	HttpResponse response;
    try
    {
    	boolean commandParameterD = params.containsKey(DATABASE_PARAM_NAME);
        boolean commandParameterP = params.containsKey(PARTITION_ID);
        // Both parameters must be present; a database without a partition goes to the error branch
        // rather than using the -1 default.
        if ( commandParameterD && commandParameterP
        		)
        {
        	dbName = params.get(DATABASE_PARAM_NAME).get(0);
        	partitionId = Integer.valueOf(params.get(PARTITION_ID).get(0));
        	EspressoSCN watermark = _admin.getPrimarySCN(dbName, partitionId);
        	// The SCN is sent as decimal text, e.g. 12345 becomes the body "12345", encoded with
        	// the default charset.
        	maxScn = watermark.getSCN();
        	response = HttpResponseFactory
          			.createSuccessResponseWithContent(maxScn.toString().getBytes());
        }
        else
        {// if request param not complete, return error.
        	// This error echoes the request path along with the expected format.
        	response = HttpResponseFactory
             .createNewErrorResponse(new RequestProcessingException("Path is " + queryStringDecoder.getPath() + ". " + REQUEST_FORMAT));
        }
    } catch (Exception e)
    {
    	// return error if any exceptions.
    	msg = "Exception while processing request in the replication state processor : "
    				+ queryStringDecoder.getPath() + REQUEST_FORMAT;
    	LOG.error(msg, e);
    	// The cause is kept on the wrapped exception as well as in the log.
    	response = HttpResponseFactory.createNewErrorResponse(new RequestProcessingException(msg, e));
    } 
    task.setResponse(response);
    return task;
  }
}
