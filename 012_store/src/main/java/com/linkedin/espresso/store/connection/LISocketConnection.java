/*
 * Speaks a length-prefixed, little-endian binary protocol over one blocking socket channel. A
 * write batch is opened by startBatch, filled by insert and sent by flushBatch, while get sends a
 * single read request and parses the record reply. All of them share one reusable buffer, and get
 * clears and may replace it, so a batch must be flushed before get is called. Every request starts
 * with a 4-byte packet-size slot that is filled in once the body is complete. Every reply begins
 * with a response code byte and a close flag byte, and both must be zero.
 */
package com.linkedin.espresso.store.connection;

import com.linkedin.espresso.common.api.EspressoException;
import com.linkedin.espresso.common.api.EspressoResponse;
import com.linkedin.espresso.common.monitoring.RateMonitor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

import org.testng.log4testng.Logger;

public class LISocketConnection {
    public static final Logger LOG = Logger.getLogger(LISocketConnection.class);
    /**
     * Request and response buffer, little-endian. It starts as a 200000-byte heap buffer and is
     * replaced by a direct buffer when get asks for a larger batch.
     */
    private ByteBuffer _liSocketBuffer;
    /**
     * Offset of the 4-byte record-count slot, reserved by startBatch and filled by flushBatch.
     */
    private int _liSocketBatchSizePos;
    /**
     * True between startBatch and flushBatch; insert uses it to open a batch on first use.
     */
    private boolean _batchStarted;
    private final SocketChannel _channel;
    private final RateMonitor _rateMonitor;

    public RateMonitor getRateMonitor() {
    	return _rateMonitor;
    }

    public LISocketConnection(String hostname, int port) throws EspressoException {
        try {
            // Opening with an address connects right away in blocking mode, so an unreachable host
            // fails here and is wrapped in EspressoException.
            _channel = SocketChannel.open(new InetSocketAddress(hostname, port));
                
                // Pre-allocate a heap buffer of 200K; get() reallocates it
                // if the batch size is bigger than the allocated size
            _liSocketBuffer = ByteBuffer.allocate(200000);
            _liSocketBuffer.order(ByteOrder.LITTLE_ENDIAN);
            _rateMonitor = new RateMonitor("LiSocket");
                
        } catch (Exception e) {
            throw new EspressoException("Error creating LI_SOCKET connection", e);
        }
            
    }
    
    /**
     * Header layout: 4 bytes reserved for packet size, command byte 0, the database and table
     * names each after a one-byte length, a 0 byte, then 4 bytes reserved for the record count.
     * For database "db" and table "t" the count slot starts at 11 and records begin at 15. The
     * length byte is masked to 8 bits and counts characters, so names must be under 256
     * single-byte characters for it to match the bytes written.
     */
    public void startBatch(String database, String table) throws EspressoException {
        try {
            _liSocketBuffer.clear();
            _liSocketBuffer.position(4);
            _liSocketBuffer.put((byte)0);
            _liSocketBuffer.put((byte)(database.length() & 0xff)); // length encoded database name
            _liSocketBuffer.put(database.getBytes(), 0, database.length());
            _liSocketBuffer.put((byte)(table.length() & 0xff));  // length encoded table name
            _liSocketBuffer.put(table.getBytes(), 0, table.length());
            _liSocketBuffer.put((byte)0);
            _liSocketBatchSizePos = _liSocketBuffer.position(); // Keep the batch size position
            _liSocketBuffer.position(_liSocketBatchSizePos + 4); // 4 bytes for batch size record
            _batchStarted = true;
        } catch (Exception e) {
            throw new EspressoException("Error starting LI_SOCKET patch", e);
        }
    }
    
    /**
     * Appends one record as a 4-byte key, a 2-byte length and the value, for 6 + value.length
     * bytes in all. The names are used only when no batch is open; otherwise the record joins the
     * current batch. Values over 65535 bytes are rejected, and a full buffer raises
     * BufferOverflowException. The catch below rewraps both errors.
     */
    public void insert(String database, String table, int key, byte []value) throws EspressoException {
            if (!_batchStarted) {
                startBatch(database, table);
            }
            
            try {
                if (value.length > 0xffff) {
                    throw new EspressoException("Value too long for LI_SOCKET: " + value.length);
                }
                int len = value.length;
                _liSocketBuffer.putInt(key);
                // The cast keeps the low 16 bits, so a length of 40000 is sent as a negative
                // short. It reads back as 40000 when unmasked with & 0xffff, as get does.
                _liSocketBuffer.putShort((short)len);
                _liSocketBuffer.put(value, 0, len);
            } catch (Exception e) {
                throw new EspressoException("Error in liSocketInsert:", e);
            }
    }

  
    /**
     * Patches the header, sends the whole batch and then takes one read as the reply. batchSize is
     * written as the record count and is not checked against the number of inserts. _batchStarted
     * is cleared first, so the next insert opens a fresh batch even if sending fails.
     */
    public void flushBatch(int batchSize) throws EspressoException {
        try {
                // Set the packet size and the batch size
            _batchStarted = false;
            // The size excludes its own 4 bytes. After the "db"/"t" header and one 3-byte value,
            // position is 15 + 9 = 24, so packetSize is 20.
            int packetSize = _liSocketBuffer.position() - 4;
            _liSocketBuffer.putInt(0, packetSize);
            _liSocketBuffer.putInt(_liSocketBatchSizePos, batchSize);
            // Absolute putInt leaves the position alone, so this restores the end of the data
            // before flip sets the limit there.
            _liSocketBuffer.position(packetSize + 4);
            _liSocketBuffer.flip();
                   
                // write the buffer to the channel
            int numBytesWritten = 0;
            // write may send only part of what remains, so the loop runs until all packetSize + 4
            // bytes are out.
            while (numBytesWritten != (packetSize + 4)) {
                numBytesWritten += _channel.write(_liSocketBuffer);
            }
            _liSocketBuffer.clear();
            int bytesRead = _channel.read(_liSocketBuffer);
            _liSocketBuffer.flip();
            if (bytesRead < 2) {
                throw new EspressoException("Error reading LI_SOCKET response");
            }

            // First byte is response code
            byte response = _liSocketBuffer.get();
            // Second byte is close flag
            byte close = _liSocketBuffer.get();
            
            if (response != 0 || close != 0) {
                if (bytesRead < 4) {
                    throw new EspressoException("Incomplete error response from LI_SOCKET");
                }
                // The error text is taken from byte 4 onward, past the code, the close flag and
                // two more bytes.
                String msg = new String(_liSocketBuffer.array(), 4, bytesRead - 4);
                System.out.println("Error from LI_SOCKET: " + msg);
                throw new EspressoException("Error from LI_SOCKET: " + msg);
            }
                
                
        } catch (Exception e) {
            throw new EspressoException("Error in liSocketFlushBatch", e);
        }
    }
    
    public void close() {
        try {
            _channel.close();
        } catch (IOException e) {
            e.printStackTrace();
        }           
    }
            
    /**
     * Sends one read request for a table from nextOffset and reads the reply in length-delimited
     * pieces. It moves nextOffset to the offset the server returns and reports whether the server
     * flagged the last record. Record values are counted in the rate monitor and printed when
     * debug logging is on.
     */
    public boolean get(String database, String table, boolean skipFirst, Offset nextOffset, int batchSize) throws EspressoException {
        if (!_rateMonitor.isStarted()) {
        	_rateMonitor.start();
        }
        // When batchSize exceeds the capacity, a direct buffer of batchSize + 200 bytes replaces
        // the old one, so 300000 gives 300200. Capacity never shrinks afterward.
        if (batchSize > _liSocketBuffer.capacity()) {
            // We need a bigger buffer, reallocate it
            _liSocketBuffer = ByteBuffer.allocateDirect(batchSize + 200);
            _liSocketBuffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        boolean isDebugEnabled = LOG.isDebugEnabled();
        try {
            _liSocketBuffer.clear();
            _liSocketBuffer.position(4); // We will fill it later when we know it
            // Command byte 2, then the same name encoding as a batch, a flags byte, the 8-byte
            // start offset and the 4-byte batch size.
            _liSocketBuffer.put((byte)2);
            _liSocketBuffer.put((byte)(database.length() & 0xff)); // Length encoded database name
            _liSocketBuffer.put(database.getBytes(), 0, database.length());
            _liSocketBuffer.put((byte)(table.length() & 0xff));  // Length encoded table name
            _liSocketBuffer.put(table.getBytes(), 0, table.length());
            _liSocketBuffer.put((byte)0);
            // Set the get flags
            byte flags = (byte)0x01;
            if (skipFirst) {
                flags |= (byte) 0x04;
            }
            _liSocketBuffer.put(flags);
            _liSocketBuffer.putLong(nextOffset.getValue());
            _liSocketBuffer.putInt(batchSize);

            // Save the current position
            int endPosition = _liSocketBuffer.position();
            int packetSize = _liSocketBuffer.position() - 4;
            _liSocketBuffer.putInt(0, packetSize);
            _liSocketBuffer.position(endPosition);
            _liSocketBuffer.flip();
            
                // write the buffer to the channel
            int numBytesWritten = 0;
            while (numBytesWritten != _liSocketBuffer.limit()) {
                numBytesWritten += _channel.write(_liSocketBuffer);
            }
            
            // Each readNBytes call clears the buffer and refills it from index 0, overwriting
            // earlier bytes. The reply must therefore be consumed in this order: 2 status bytes,
            // the 4-byte packet length, then the body.
            readNBytes(2);
            // First byte is response code
            byte response = _liSocketBuffer.get();
            // Second byte is close flag
            byte close = _liSocketBuffer.get();
            
            if (response != 0 || close != 0) {
                readNBytes(-1);
                String msg = new String(_liSocketBuffer.array(), 0, _liSocketBuffer.limit());
                System.out.println("Error from LI_SOCKET: " + msg);
                throw new EspressoException("Error from LI_SOCKET: " + msg);
            }
            
            readNBytes(4); // Read packet size
            int packetLength = _liSocketBuffer.getInt();
            // The body must fit in the buffer capacity; a larger limit throws inside readNBytes,
            // and the catch below wraps it.
            readNBytes(packetLength); // Read the entire packet

            // Now read num records, next offset and flags
            int numRecords = _liSocketBuffer.getInt();
            nextOffset.setValue(_liSocketBuffer.getLong());
            byte responseFlags = _liSocketBuffer.get();
            boolean lastRecord = (responseFlags & 0x01) == 0x01;
         
            EspressoResponse[] responses = new EspressoResponse[numRecords];
            for(int i = 0; i < numRecords; i++) {
                // Each record is 1 leading byte, a 4-byte key, an unsigned 2-byte length and the
                // value, so a 10-byte value takes 17 bytes.
                _liSocketBuffer.get(); // Skip the leading record byte
                int key = _liSocketBuffer.getInt();
                int blobLength = _liSocketBuffer.getShort() & 0xffff;
                byte []blob = new byte[blobLength];
                _liSocketBuffer.get(blob);
                _rateMonitor.ticks(blobLength);
                if (isDebugEnabled) {
                    String blobString = new String(blob);
                    System.out.println(key + ":" + blobString);
                }
                
            }
            
            return lastRecord;
            
        } catch (Exception ex)
        {
            throw new EspressoException("Caught unexpected exception", ex); 
        }
    }

    /**
     * Read numBytes from channel. If numBytes is not positive, read as much as possible
     */
    private void readNBytes(int numBytes) throws IOException {
        // The limit stops the read at the requested piece, so later bytes stay in the channel. One
        // read may return fewer bytes, hence the loop. End of stream (-1) raises IOException
        // instead of looping forever.
        if (numBytes > 0) {
            _liSocketBuffer.clear();
            _liSocketBuffer.limit(numBytes); // Set limit to numBytes
            int bytesRead = 0;
            while (bytesRead != numBytes) {
                int n = _channel.read(_liSocketBuffer);
                if (n < 0) {
                    throw new IOException("LI_SOCKET connection closed");
                }
                bytesRead += n;
            }
        } else {
            // A count of zero or less takes one read of whatever the channel has, up to the buffer
            // capacity.
            _liSocketBuffer.clear();
            _channel.read(_liSocketBuffer);
        }
        _liSocketBuffer.flip();
    }
}
