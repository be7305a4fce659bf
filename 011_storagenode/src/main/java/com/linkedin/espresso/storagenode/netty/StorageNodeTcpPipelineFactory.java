/*
 * Builds the pipeline for raw TCP connections: length-prefixed frames are cut from the byte
 * stream, decoded into requests and passed to a runner backed by the local request processor, with
 * responses encoded on the way out. A fresh pipeline, with new handler instances, is made for each
 * channel.
 */
package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.container.impl.EspressoServerContainer;
import com.linkedin.espresso.storagenode.EspressoLocalRequestProcessor;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

public class StorageNodeTcpPipelineFactory implements ChannelPipelineFactory
{
  /**
   * Largest frame accepted in bytes, length prefix included; longer frames are rejected by the
   * frame decoder.
   */
  private static final int MAX_BATCH_SIZE = 100000;
  private final EspressoServerContainer _serverContainer;
  private final EspressoLocalRequestProcessor _requestProcessor;

  public StorageNodeTcpPipelineFactory(EspressoLocalRequestProcessor requestProcessor,
                                       EspressoServerContainer container)
  {
    _serverContainer = container;
    _requestProcessor = requestProcessor;
  }

  @Override
  public ChannelPipeline getPipeline() throws Exception
  {
    // The 4-byte length at offset 0 counts the whole frame including itself (adjustment -4) and is
    // not stripped, so a prefix of 20 yields a 20-byte frame of 4 header and 16 body bytes.
    return Channels
        .pipeline(new LengthFieldBasedFrameDecoder(MAX_BATCH_SIZE, 0, 4, -4, 0),
                  new EspressoRequestTcpHandler(),
                  new EspressoResponseTcpEncoder(),
                  _serverContainer.getNettyExecHandler(),
                  new EspressoRequestRunner(_requestProcessor));
  }

}
