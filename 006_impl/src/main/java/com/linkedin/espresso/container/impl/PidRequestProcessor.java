package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.container.request.RequestProcessingException;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.ExecutorService;

import org.jboss.netty.handler.codec.http.HttpResponse;

/**
 *  Handle requests for process ID of the container. This allows external tools to kill
 *  the container if need be
 */
public class PidRequestProcessor extends ExecutorServiceHolder implements RequestProcessor<HttpTask>{
	
	public static final String COMMAND_NAME = "pid";
	
	public PidRequestProcessor(ExecutorService executorService)
	{
		super(executorService);
	}

	@Override
	public HttpTask process(HttpTask request)
			throws RequestProcessingException, IOException {
	
		// The runtime name is usually "pid@host", e.g. "12345@host" gives "12345"; without '@' the
		// whole name is returned.
		String pidString = ManagementFactory.getRuntimeMXBean().getName();
		String pid = pidString.split("@")[0];
		HttpResponse response = HttpResponseFactory.createSuccessResponseWithContent(pid.getBytes());
		request.setResponse(response);
		return request;
	}

}
