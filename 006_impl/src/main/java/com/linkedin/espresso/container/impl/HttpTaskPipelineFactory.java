/*
 * Extends the base HTTP pipeline with task handling; every pipeline it builds gets a new execution
 * handler bound to the single registry this factory owns, so processors registered through
 * getHttpTaskProcessorRegistry serve all connections.
 */
package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.common.backuprestore.BackupPathResolver;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.stream.ChunkedWriteHandler;

public class HttpTaskPipelineFactory extends HttpServerPipelineFactory {
	
	private final RequestProcessorRegistry<HttpTask> _processorRegistry = new RequestProcessorRegistry<HttpTask>();

	private final BackupPathResolver[] _resolver;

	private final ExecutionHandler _executionHandler;
	
	public HttpTaskPipelineFactory(EspressoServerContainer serverContainer,
                                   BackupPathResolver[] resolver,
                                   ExecutionHandler executionHandler)  {

      super(serverContainer);
	  _resolver = resolver;
	  _executionHandler = executionHandler;
	}

	public ChannelPipeline getPipeline() throws Exception
	{
	  ChannelPipeline pipeline = super.getPipeline();

	  // The stream consumer is added only when at least one resolver was given; a null or empty
	  // array skips it.
	  if (_resolver != null && _resolver.length > 0)
	  {
	    pipeline.addLast("stream consumer", new StreamConsumer(_resolver));
      }

	  pipeline.addLast("http task codec", new HttpTaskCodec());
      pipeline.addLast("streamer", new ChunkedWriteHandler());

	  // When present, this handler hands the events after it to its executor, so task processing
	  // runs off the Netty I/O threads; one instance is shared by every pipeline.
	  if (_executionHandler != null)
	  {
	    pipeline.addLast("executor", _executionHandler);
	  }

	  pipeline.addLast("handler", new HttpTaskExecutionHandler(_processorRegistry));
	  return pipeline;
	}

	RequestProcessorRegistry<HttpTask> getHttpTaskProcessorRegistry()
	{
	  return _processorRegistry;
	}
}
