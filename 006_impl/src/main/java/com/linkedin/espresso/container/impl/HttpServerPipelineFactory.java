/*
 * Builds the base Netty pipeline for each new server connection, taking the channel group and the
 * decoder limits from the container at construction. Handlers run in insertion order: access
 * control, registration of the channel in the server group, an optional traffic logger, the HTTP
 * request decoder and the response encoder; subclasses append their own handlers after these.
 */
package com.linkedin.espresso.container.impl;

import com.linkedin.security.access.AccessControlGenerator;

import org.apache.log4j.Logger;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.group.ChannelGroup;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.logging.LoggingHandler;
import org.jboss.netty.logging.InternalLogLevel;

public class HttpServerPipelineFactory implements ChannelPipelineFactory {

	protected final ChannelGroup _serverChannelGroup;
	private final EspressoServerContainer.StaticConfig _serverConfig;

	private final AccessControlGenerator _accessControl;
	
	public HttpServerPipelineFactory(EspressoServerContainer serverContainer)
	{
		_serverChannelGroup = serverContainer.getChannelGroup();
		_serverConfig = serverContainer.getContainerStaticConfig();
		_accessControl = EspressoServerContainer.getAccessControl(); 
	}
	
	public ChannelPipeline getPipeline() throws Exception {
		// Create a default pipeline implementation.
		ChannelPipeline pipeline = Channels.pipeline();

		// LI access control 
		AccessControlGenerator.addAccessControl(pipeline, AccessControlGenerator.ApplicationType.SERVER);
		

		// Register channel with server channel group
		pipeline.addLast("auto group register ",
				new ConnectionChannelRegistrationHandler(_serverChannelGroup));

		// The logger is added only when the root log4j logger has trace enabled, and then logs
		// traffic at DEBUG with hex dumps.
		if (Logger.getRootLogger().isTraceEnabled())
		{
		  pipeline.addLast("netty server traffic",
				// Debugging
				new LoggingHandler("netty server traffic",InternalLogLevel.DEBUG,true));
		}

		// The decoder rejects requests whose initial line or headers exceed the configured
		// lengths, and splits bodies larger than the chunk size into separate chunks.
		pipeline.addLast("decoder", new HttpRequestDecoder(_serverConfig.getHttpRequestDecoderMaxInitialLineLength(),
				                                           _serverConfig.getHttpRequestDecoderMaxHeaderSize(),
				                                           _serverConfig.getHttpRequestDecoderMaxChunkSize() ));
		
		pipeline.addLast("encoder", new HttpResponseEncoder());

		return pipeline;
	}
}
