/*
 * Wraps one HTTP request with the channel it arrived on and holds the response that processing
 * fills in. call runs the attached processor on this task and turns any exception into a 500
 * response. As its own Future it always reports done and returns itself from get without waiting,
 * so it serves as the result holder rather than an asynchronous handle.
 */
package com.linkedin.espresso.container.impl;

import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

/*
 * A generic task that can handle and wrap around an http request and response
 *
 */
public class HttpTask implements ContainerTaskWithResponse {
	private static final String MODULE = HttpTask.class.getName();
	
	private static final Logger LOG = Logger.getLogger(MODULE); 

	private static final Random Rng = new Random();
	
	/**
	 * A random int drawn per task; it can be negative and two tasks can get the same id.
	 */
	private final int _id = Rng.nextInt();
	private final HttpRequest _request;
	private final String _name ;
	private final String _path ;
	private HttpResponse _response;
	private RequestProcessor<HttpTask> _processor;
    private final Channel  _channel;

	public HttpTask(HttpRequest request,
                    Channel channel)
	{
		_request = request;
		
		QueryStringDecoder qs = new QueryStringDecoder(request.getUri());

		_path = qs.getPath();

		// For "/hello/world?x=1" the path is "/hello/world", splitting gives ["", "hello",
		// "world"] and the name is "hello"; a path of just "/" splits to an empty array, so the
		// constructor throws ArrayIndexOutOfBoundsException.
		_name = qs.getPath().split("/")[1];
        
        _channel = channel;
	}

	public int getId()
	{
		return _id;
	}
	
	public String getName()
	{
		return _name;
	}
	
	public String getPath()
	{
		return _path;
	}

	public HttpRequest getRequest()
	{
		return _request;
	}

	@Override
	public void setProcessor(
			@SuppressWarnings("rawtypes") RequestProcessor processor) {
		_processor = processor;
	}
	
	public void setResponse(HttpResponse response)
	{
		_response = response;
	}

	public HttpResponse getResponse()
	{
		return _response;
	}
	
	@Override
	public ContainerTaskWithResponse call() throws Exception {

		final boolean isDebugLogEnabled = LOG.isDebugEnabled();
		
		// Without a processor, call does nothing and the response keeps whatever was set before,
		// possibly null.
		if (null != _processor)
		{
			try {
			    
                if (isDebugLogEnabled)
                {
            		LOG.debug(_name + ": start processing");
                }
				
				_processor.process(this);

				if (isDebugLogEnabled)
                {
            		LOG.debug(_name + ": end processing");
                }
			}
			catch (Exception e) {
				// Processing failures do not escape call; the error becomes the task's response
				// instead, replacing any response the processor had set.
				LOG.error(getName(),e);
				setError(e);
			}
		}
		
		return this;
	}

	@Override
	public boolean cancel(boolean arg0) {
			// TODO: support canceling
		return false;
	}

	@Override
	public ContainerTaskWithResponse get()
			throws InterruptedException, ExecutionException {

			// Simplified: the task itself is the result
		return this;
	}

	@Override
	public ContainerTaskWithResponse get(long arg0, TimeUnit arg1)
			throws InterruptedException, ExecutionException, TimeoutException {
		return this;
	}

	@Override
	public boolean isCancelled() {
		// TODO support canceling
		return false;
	}

	/**
	 * Because this is always true, a caller that polls the task itself never waits, even if call
	 * has not run yet.
	 */
	@Override
	public boolean isDone() {
		// Simplified: always reported as done
		return true;
	}

	@Override
	public void setError(Throwable ex) {
		
		setResponse(HttpResponseFactory.createNewErrorResponse(ex));
	}

    /**
     * Returns the Channel associated with this task.
     * @return Channel
     */
    public Channel getChannel()
    {
        return _channel;
    }
}
