package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.common.li.OneWayICTransportHandler;
import com.linkedin.espresso.common.li.PublicAccessLogChannelHandler;
import com.linkedin.espresso.common.li.RpcTraceChannelHandler;
import com.linkedin.espresso.common.logging.RequestContextChannelHandler;
import com.linkedin.espresso.common.logging.RequestLogHandler;
import com.linkedin.espresso.container.impl.EspressoServerContainer;
import com.linkedin.espresso.container.impl.HttpServerPipelineFactory;
import com.linkedin.espresso.container.impl.RequestProcessorRegistry;
import com.linkedin.espresso.schema.api.SchemaRetriever;
import com.linkedin.espresso.storagenode.DefaultEspressoTask;
import com.linkedin.espresso.storagenode.cluster.ClusterStateViewer;
import com.linkedin.espresso.storagenode.monitoring.RestQueryStatsMonitor;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;

/*
 ** Pipeline factory for the storage node's HTTP connections.
 ** It adds the aggregator, logging, execution, tracing, encoder, decoder and
 ** request execution handlers on top of the base HTTP pipeline.
 */

public class StorageNodePipelineFactory extends HttpServerPipelineFactory
{
  private final EspressoServerContainer _serverContainer;
  private final RequestProcessorRegistry<DefaultEspressoTask> _processorRegistry;
  private final RestQueryStatsMonitor _queryStatsMonitor;
  private final SchemaRetriever _schemaRetriever;
  private final ClusterStateViewer _clusterStateViewer;

  public StorageNodePipelineFactory(EspressoServerContainer serverContainer,
                                    RestQueryStatsMonitor queryStatsMonitor,
                                    SchemaRetriever schemaRetriever,
                                    ClusterStateViewer clusterStateViewer)
  {
    super(serverContainer);
    _serverContainer = serverContainer;
    _queryStatsMonitor = queryStatsMonitor;
    _schemaRetriever = schemaRetriever;
    _clusterStateViewer = clusterStateViewer;
    // One registry per factory: every pipeline this factory builds hands the same instance to its
    // request execution handler, so processors registered here serve all connections.
    _processorRegistry = new RequestProcessorRegistry<DefaultEspressoTask>();
  }

  @Override
  public ChannelPipeline getPipeline() throws Exception
  {
    // The base HTTP pipeline comes first and everything below is appended after it. The chunk
    // aggregator is appended next; a message longer than the configured max content length is
    // rejected by it rather than passed on.
    ChannelPipeline pipeline = super.getPipeline();

    // TODO: Check whether we need chunkAggregator
    pipeline.addLast("chunkAggregator", new HttpChunkAggregator(
        _serverContainer.getContainerStaticConfig().getHttpChunkAggregatorMaxContentLength()));

    pipeline.addLast("requestContextHandler", new RequestContextChannelHandler());
    pipeline.addLast("requestLogHandler", new RequestLogHandler("espresso-request-log", "STORAGE"));

    // Handler order is the order of the addLast calls. The request context and request log
    // handlers sit ahead of the execution handler, and the tracing, encoding and decoding handlers
    // behind it.
    pipeline.addLast("executionHandler", _serverContainer.getNettyExecHandler());
    // Added icHandler
    pipeline.addLast("icHandler", new OneWayICTransportHandler(new OneWayICTransportHandler.Config()));

    // Added Rpc trace handler
    pipeline.addLast("rpcTraceHandler", new RpcTraceChannelHandler());

    // Added public access log handler
    pipeline.addLast("publicAccessLogHandler", new PublicAccessLogChannelHandler());

    // Set up response back pipeline
    EspressoResponseEncoder responseEncoder = new EspressoResponseEncoder(_queryStatsMonitor);
    // Netty sends writes from the last handler toward the first. A response written by the request
    // runner therefore reaches this encoder before the earlier handlers.
    pipeline.addLast("responseEncoder", responseEncoder);

    EspressoRequestDecoder requestDecoder = new EspressoRequestDecoder(_schemaRetriever, _clusterStateViewer);
    pipeline.addLast("requestDecoder", requestDecoder);

    // Handle all HTTP messages. Note that chunked messages (initial HttpMessage, followed
    // by 0..n HttpChunks, followed by a LastHttpChunk) will be squashed together into a
    // single HttpMessage by the HttpChunkAggregator, so the next stage (this RequestHandler)
    // never sees chunked messages.
    EspressoRequestExecutionHandler espressoRequestHandler =
        new EspressoRequestExecutionHandler(_processorRegistry);
    // Last handler, so it sees a request only after every stage above has handled it.
    pipeline.addLast("espressoRequestRunner", espressoRequestHandler);
    return pipeline;
  }

  /**
   * Returns the shared registry used by every pipeline from this factory, not a copy.
   */
  public RequestProcessorRegistry<DefaultEspressoTask> getProcessorRegistry()
  {
    return _processorRegistry;
  }

}
