/*
 * Wraps one request as a future that does its work synchronously inside call(). call hands the
 * task itself to the attached processor, which reads the request and stores a result through
 * setResponse. Any exception is logged and turned into an error response instead. Because the work
 * is finished when call returns, get returns the task at once, isDone is always true and cancel
 * never succeeds.
 */
package com.linkedin.espresso.storagenode;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.container.impl.ContainerTaskWithResponse;
import com.linkedin.espresso.container.impl.RequestProcessor;
import com.linkedin.espresso.storagenode.impl.EspressoResponseObjectFactory;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class DefaultEspressoTask implements ContainerTaskWithResponse {
	private static final String MODULE = DefaultEspressoTask.class.getName();
	private static final Logger LOG = Logger.getLogger(MODULE);
	/**
	 * Must be set through setProcessor before call; while it is null, call does nothing and the
	 * response stays null.
	 */
	private RequestProcessor<DefaultEspressoTask> _processor;

	private final EspressoRequest _request;
	private EspressoResponse _response;
	private Throwable _responseThrowable;

	public DefaultEspressoTask(EspressoRequest request){
		_request = request;
	}

	@Override
	public DefaultEspressoTask call(){
		if (null != _processor){
			try {
				if(LOG.isDebugEnabled())
					LOG.debug(_request.getType()+": start processing");
				_processor.process(this);
				if(LOG.isDebugEnabled())
					LOG.debug(_request.getType()+": end processing");
			} catch (Exception e){
				LOG.error(getName(), e);
				setError(e);
			}
		}
		return this;
	}

	public String getName(){
		return getRequest().getName();
	}

	public EspressoRequest getRequest(){
		return _request;
	}

	public void setError(Throwable throwable){
		// The error response is built from the throwable's message and cause, while the throwable
		// itself is kept for getResponseThrowable.
		_response = EspressoResponseObjectFactory.createNewEspressoErrorResponse(new EspressoException(throwable.getMessage(), throwable.getCause()), _request);
		_responseThrowable = throwable;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning){
		return false;
	}

	@Override
	public DefaultEspressoTask get() throws InterruptedException, ExecutionException{
		// There is no waiting here; the timed variant below likewise returns immediately and never
		// throws TimeoutException.
		return this;
	}

	@Override
	public DefaultEspressoTask get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException{
		return this;
	}

	@Override
	public boolean isCancelled(){
		return false;
	}

	@Override
	public boolean isDone(){
		return true;
	}

	public RequestProcessor getProcessor(){
		return _processor;
	}

	public void setProcessor(RequestProcessor processor){
		_processor = processor;
	}

	public void setResponse(EspressoResponse response) {
		_response = response;
	}

	public EspressoResponse getResponse(){
		return _response;
	}

	public Throwable getResponseThrowable(){
		return _responseThrowable;
	}
}
