/*
 * Builds Netty HTTP/1.1 responses that always carry a Content-Length: 500 responses with the
 * error's class and text optionally in headers, 200 responses with or without a body, and empty
 * responses with a status the caller picks. The private constructor keeps it a static-only helper.
 */
package com.linkedin.espresso.container.impl;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * Utility class for creating different types of http responses and error responses.
 *
 */
public final class HttpResponseFactory {

	private HttpResponseFactory() { }
	
	public static HttpResponse createNewErrorResponse(Throwable cause)
	{
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.INTERNAL_SERVER_ERROR);
		
		// With a null cause the result is a bare 500 with no error headers; the execution handler
		// uses this when a task ends without any response.
		if (cause != null)
		{
			response.setHeader("X-ESPRESSO-Error", cause.getClass().getName());
			response.setHeader("X-ESPRESSO-Error-Message", cause.toString());
		}

		// A zero length tells the client that no body follows, so the connection can carry the
		// next request.
		response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, 0);
	    
		return response;
	}

	public static HttpResponse createSuccessResponseWithContent(byte[] dataBytes)
	{
	    HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK );
	    ChannelBuffer content = ChannelBuffers.wrappedBuffer(dataBytes);
	    response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, content.readableBytes());
	    response.setContent(content);
	    return response;
	}
	
	public static HttpResponse createEmptySuccessResponse()
	{
	    HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);

	    response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, 0);
	    
	    return response;
	}

    public static HttpResponse createEmptyErrorResponse(HttpResponseStatus status) {
        HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, status);
        response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, 0);

        return response;
    }
}
