/*
 * Callback contract for a per-partition forwarder: it learns when a source starts and when an
 * event window starts and ends, receives each Databus event with its decoder, hears of Databus
 * errors, reports the latest processed sequence and can be shut down.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.databus.client.pub.ConsumerCallbackResult;
import com.linkedin.databus.client.pub.DbusEventDecoder;
import com.linkedin.databus.client.pub.SCN;
import com.linkedin.databus.core.DbusEvent;

import org.apache.avro.Schema;

public interface DataForwarder {
    
    abstract void onStartSource(String source, Schema sourceSchema);    
    abstract ConsumerCallbackResult onDataEvent(DbusEvent e, DbusEventDecoder eventDecoder);    
    abstract long getLatestProcessedSequence();
    abstract void shutdown();
    abstract void onStartDataEventSequence (SCN startScn);  
    abstract void onEndDataEventSequence (SCN endScn);  
    abstract void onDatabusError (Throwable err);   
}
