/*
 * Acts as a sink for inbound bytes: each received ChannelBuffer is drained and dropped without
 * going further up the pipeline, its size is added to a rate monitor, and about every ten seconds
 * the monitor's summary is printed to standard output and its counts reset.
 */
package com.linkedin.espresso.container.impl;

import com.linkedin.espresso.common.monitoring.RateMonitor;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;

public class DiscardingDecoder extends SimpleChannelHandler
{
	private final RateMonitor _rateMonitor ;

	private long lastTime=System.currentTimeMillis();
	
	public DiscardingDecoder()
	{
	     _rateMonitor = new RateMonitor("DiscardingDecoder");
         _rateMonitor.start();
	}
	
	
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
		// Read and discard the received bytes, only counting them.

		ChannelBuffer buf =(ChannelBuffer) e.getMessage();

		int numBytes = buf.readableBytes();

		synchronized (this)
		{
		_rateMonitor.ticks(numBytes);
        }
		
		
		// Copying the bytes out moves the buffer's reader index to the end, so the whole message
		// is consumed.
		byte[] readBytes=new byte[numBytes];
		
		buf.readBytes(readBytes);

		long currTime = System.currentTimeMillis();

		// The check is strict, so a gap of exactly 10000 ms does not print; 10001 ms does.
		if (currTime - lastTime > 10000) {
			lastTime = currTime;
			System.out.println(_rateMonitor.toString());
			
			synchronized (this)
			{
			 _rateMonitor.reset();
			}
		}

	}
	
}
