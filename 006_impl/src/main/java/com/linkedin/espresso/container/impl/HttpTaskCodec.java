package com.linkedin.espresso.container.impl;

import org.jboss.netty.channel.ChannelEvent;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelUpstreamHandler;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.handler.codec.http.HttpRequest;

public class HttpTaskCodec implements ChannelUpstreamHandler {


	/* (non-Javadoc)
	 * @see org.jboss.netty.channel.ChannelUpstreamHandler#handleUpstream(org.jboss.netty.channel.ChannelHandlerContext, org.jboss.netty.channel.ChannelEvent)
	 */
	public void handleUpstream(ChannelHandlerContext ctx, ChannelEvent event) throws Exception {

		if (event instanceof MessageEvent) {

			// Upwrap message event
			MessageEvent me = (MessageEvent) event;

			Object message = me.getMessage();

			if (message instanceof HttpRequest) {
				// Wrap the HTTP request in a task and pass it on
				HttpTask task = new HttpTask((HttpRequest) message, me.getChannel());

				// Fires from the head of the pipeline, so earlier handlers must let an HttpTask
				// pass; on this second pass it is not an HttpRequest and is sent on upstream.
				Channels.fireMessageReceived(ctx.getChannel(), task);
			}
			else // pass through the original request.
			{
				ctx.sendUpstream(event);
			}
		}
		else {
			// pass through channel messages
			ctx.sendUpstream(event);
		}
	}
}
