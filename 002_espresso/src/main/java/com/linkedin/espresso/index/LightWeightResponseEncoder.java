/*
 * Downstream encoder that turns each String the handler writes into an HTTP/1.1 response with no
 * body. The string goes into a result header, and the status is OK only when the string is exactly
 * SUCCESS, otherwise BAD_REQUEST.
 */
package com.linkedin.espresso.index;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.codec.oneone.OneToOneEncoder;

public class LightWeightResponseEncoder  extends OneToOneEncoder
{
    @Override
    protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg)
        throws Exception
    {
	// Any message other than a String fails this cast with ClassCastException.
	String resp = (String)msg;
	HttpResponseStatus responseStatus = (resp.equals("SUCCESS")) ? HttpResponseStatus.OK : HttpResponseStatus.BAD_REQUEST;
    final  HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, responseStatus);
    response.addHeader("result", resp);
    
    response.setHeader(HttpHeaders.Names.CONTENT_TYPE, "text/html; charset=utf-8");
    
  	// The length is 0 because the result travels in the header, not the body.
  	response.setHeader(HttpHeaders.Names.CONTENT_LENGTH, 0);
  	response.setStatus(responseStatus);
  	return response;
    }
}
