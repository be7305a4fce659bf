/*
 * Decodes a binary batch-put frame from a TCP channel buffer into one top-level BATCH_PUT request
 * whose sub-requests each carry one key and one value. The frame is an int version (ignored) and
 * an int message count. Each message is an int key length, the key bytes, an int value length and
 * the value bytes. Every count and length is checked against the bytes left, so a corrupt frame
 * raises CorruptedFrameException before a large array is allocated. Incoming byte counts feed a
 * rate monitor that is printed and reset after more than ten seconds have passed.
 */
package com.linkedin.espresso.storagenode.netty;

import com.linkedin.espresso.common.api.EspressoRequest;
import com.linkedin.espresso.common.api.InvalidEspressoRequestException;
import com.linkedin.espresso.common.api.PartitionUnawareResourceKey;
import com.linkedin.espresso.common.impl.DefaultEspressoRequest;
import com.linkedin.espresso.common.monitoring.RateMonitor;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.CorruptedFrameException;
import org.jboss.netty.handler.codec.oneone.OneToOneDecoder;

/**
 * Netty's ChannelHandler for decoding espresso requests received over TCP.
 */
public class EspressoRequestTcpHandler extends OneToOneDecoder
{

    /**
     * Counts bytes received by this decoder between resets.
     */
    private final RateMonitor _rateMonitor;
    /**
     * Wall-clock time of the last statistics print, used to pace the ten-second reset.
     */
    private long lastTime;

    public EspressoRequestTcpHandler()
    {
        lastTime = System.currentTimeMillis();
        _rateMonitor = new RateMonitor("TcpDecoder");
        _rateMonitor.start();
    }

    @Override
    protected Object decode(final ChannelHandlerContext ctx, final Channel ch, final Object message) throws Exception
    {
        if (message instanceof ChannelBuffer)
        {
            ChannelBuffer buf = (ChannelBuffer) message;
            // The whole frame size is counted before any field is read.
            int numBytes = buf.readableBytes();
            synchronized(this) {
              _rateMonitor.ticks(numBytes);
            }
            
            
            long currTime = System.currentTimeMillis();
            // print and reset the rate statistics every 10 seconds
            if(currTime - lastTime > 10000) {
              lastTime = currTime;
              System.out.println(_rateMonitor.toString());
              synchronized(this) {
                _rateMonitor.reset();
              }
            }

            @SuppressWarnings("unused")
            int version = buf.readInt();
            // Example: with 80 bytes left after the two header ints, at most 80 / 8 = 10 messages
            // are accepted, since each needs two 4-byte length fields.
            int numMessages = buf.readInt();
            // each message carries at least a key length and a value length
            if (numMessages < 0 || numMessages > buf.readableBytes() / 8)
            {
                throw new CorruptedFrameException("invalid message count: " + numMessages);
            }
            
            DefaultEspressoRequest subRequests[] = new DefaultEspressoRequest[numMessages];
            
            // The top-level request's key is taken from the first message's key.
            String keyString = "";
            
            for (int i = 0; i < numMessages; i++)
            {
                int keyLength = buf.readInt();
                // Bounding by readableBytes keeps the key array no larger than what remains in the
                // frame.
                if (keyLength < 0 || keyLength > buf.readableBytes())
                {
                    throw new CorruptedFrameException("invalid key length: " + keyLength);
                }
                byte[] key = new byte[keyLength];
                buf.readBytes(key);
                if (i == 0) {
                    // Decoded with the platform default charset, the same way as the key passed to
                    // fromURI below.
                    keyString = new String(key);
                }
                int valueLength = buf.readInt();
                if (valueLength < 0 || valueLength > buf.readableBytes())
                {
                    throw new CorruptedFrameException("invalid value length: " + valueLength);
                }
                byte[] value = new byte[valueLength];
                buf.readBytes(value);
                try {
                    // Each sub-request gets its key parsed as a resource URI and the raw value
                    // bytes, and has no sub-requests of its own.
                    subRequests[i] = new DefaultEspressoRequest(EspressoRequest.Type.BATCH_PUT, 
                            PartitionUnawareResourceKey.fromURI(new String(key)),
                            null, 0, 0, null, value, null, false, false, null, null);
                } catch (InvalidEspressoRequestException e1) {
                    // Key parse failures and any other construction error are rethrown as
                    // CorruptedFrameException naming the message index, so the pipeline treats
                    // them as framing errors.
                    throw new CorruptedFrameException("invalid resource key in message " + i, e1);
                } catch (Exception ex) {
                    throw new CorruptedFrameException("unable to build request for message " + i, ex);
                }
            }
            // The top-level request carries no value, only the sub-request array; its key parse is
            // not wrapped, so a failure there propagates unchanged.
            EspressoRequest topLevelRequest = new DefaultEspressoRequest(EspressoRequest.Type.BATCH_PUT, 
                    PartitionUnawareResourceKey.fromURI(keyString),
                    null, 0, 0, null, null, subRequests, false, false, null, null);
            return topLevelRequest;        
        }
        else
        {
            // For OneToOneDecoder, a null result means nothing is forwarded for this event.
            return null;
        }
    }
}
