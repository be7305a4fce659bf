/*
 * Turns a Netty HttpRequest into a LightWeightRequest: the URI path becomes a
 * PartitionUnawareResourceKey, the HTTP method becomes the request type, and the body bytes are
 * copied out. decode does not throw; a failure comes back as the returned object, which
 * LightWeightRequestHandler tells apart from a request by its type.
 */
package com.linkedin.espresso.index;

import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;

import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.QueryStringDecoder;

public class LightWeightRequestDecoder extends AbstractRequestDecoder
{
	public static final String MODULE = LightWeightRequestDecoder.class.getName();
	public static final Logger LOG = Logger.getLogger(MODULE);

	/**
	 * Only DELETE, PUT and POST map to a type; any other method stays UNKNOWN.
	 */
	AbstractRequest.Type inferRequestType(QueryStringDecoder queryStringDecoder, 
			PartitionUnawareResourceKey resourceKey, HttpRequest request)
	{
		// GET requests are not supported and stay UNKNOWN
		AbstractRequest.Type type = AbstractRequest.Type.UNKNOWN;
		HttpMethod method = request.getMethod();
		if (method == HttpMethod.DELETE)
		{
			type = AbstractRequest.Type.DELETE;
		}
		else if (method == HttpMethod.PUT)
		{
			type = AbstractRequest.Type.PUT;
		}
		else if (method == HttpMethod.POST)
		{
			type = AbstractRequest.Type.POST;
		}	
		return type;
	}

	@Override
	public Object decode(HttpRequest httpRequest)
	{
		try
		{
			QueryStringDecoder queryStringDecoder = new QueryStringDecoder(httpRequest.getUri());
			String queryPath = queryStringDecoder.getPath();
			PartitionUnawareResourceKey resourceKey = PartitionUnawareResourceKey.fromURI(queryPath);
			AbstractRequest.Type type = inferRequestType(queryStringDecoder, null, httpRequest);
			LightWeightRequest request = null;
			
			//what happens here if there is no content? exception?
			//is there an isReadable?
			ChannelBuffer content = httpRequest.getContent();
			// getBytes with an explicit index copies the readable bytes without moving the
			// buffer's reader index; a buffer with nothing readable gives a zero-length body.
			byte[] body = new byte[content.readableBytes()];
			content.getBytes(content.readerIndex(), body);
			request = new LightWeightRequest(type, resourceKey, body);	

			return request;
		}
		catch (NumberFormatException e)
		{
			// A NumberFormatException is wrapped in InvalidEspressoRequestException, and any other
			// exception is returned unchanged.
			return new InvalidEspressoRequestException("Error while parsing Numeric value from request", e);
 	   	}
 	   	catch (Exception e)
 	   	{
 	   		return e;
 	   	}
	 }
}
