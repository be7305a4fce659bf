package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.container.request.RequestProcessingException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 * Can be enabled to handle shutdown requests of the container. This allows external tools to kill
 * the container if need be
 */
public class ShutdownRequestProcessor extends ExecutorServiceHolder implements RequestProcessor<HttpTask>{
	
	public static final String COMMAND_NAME = "shutdown";
	private final EspressoServerContainer _shutdownable ;
	
	public ShutdownRequestProcessor(ExecutorService executorService, EspressoServerContainer shutdownable)
	{
		super(executorService);
    	this._shutdownable = shutdownable;
	}

	@Override
	public HttpTask process(HttpTask request)
			throws RequestProcessingException, IOException {
		// The empty 200 only confirms that shutdown was requested, not that it finished.
		_shutdownable.shutdownAsynchronously();
		HttpResponse response = HttpResponseFactory.createEmptySuccessResponse();
		request.setResponse(response);
		return request;
	}
}
