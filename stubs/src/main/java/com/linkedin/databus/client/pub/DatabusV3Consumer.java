/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.pub;

import com.linkedin.databus.core.DbusEvent;
import org.apache.avro.Schema;

/** The callbacks of a consumer of a change stream, in the order of the stream. */
public interface DatabusV3Consumer
{
  ConsumerCallbackResult onStartConsumption();
  ConsumerCallbackResult onStopConsumption();
  ConsumerCallbackResult onStartDataEventSequence(SCN startScn);
  ConsumerCallbackResult onEndDataEventSequence(SCN endScn);
  ConsumerCallbackResult onRollback(SCN rollbackScn);
  ConsumerCallbackResult onStartSource(String source, Schema sourceSchema);
  ConsumerCallbackResult onEndSource(String source, Schema sourceSchema);
  ConsumerCallbackResult onDataEvent(DbusEvent e, DbusEventDecoder eventDecoder);
  ConsumerCallbackResult onCheckpoint(SCN checkpointScn);
  ConsumerCallbackResult onError(Throwable err);
  ConsumerCallbackResult onStartBootstrap();
  ConsumerCallbackResult onStopBootstrap();
  ConsumerCallbackResult onStartBootstrapSequence(SCN startScn);
  ConsumerCallbackResult onEndBootstrapSequence(SCN endScn);
  ConsumerCallbackResult onStartBootstrapSource(String sourceName, Schema sourceSchema);
  ConsumerCallbackResult onEndBootstrapSource(String name, Schema sourceSchema);
  ConsumerCallbackResult onBootstrapEvent(DbusEvent e, DbusEventDecoder eventDecoder);
  ConsumerCallbackResult onBootstrapRollback(SCN batchCheckpointScn);
  ConsumerCallbackResult onBootstrapCheckpoint(SCN batchCheckpointScn);
  ConsumerCallbackResult onBootstrapError(Throwable err);
  boolean canBootstrap();
}
