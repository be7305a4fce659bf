/*
 * Stand-in for LinkedIn's Databus change-capture client, which no package registry serves: written from its callers
 * in the storage node and the data replicator. No relay runs here, so a registration receives no events.
 */
package com.linkedin.databus.client.consumer;

import com.linkedin.databus.client.pub.ConsumerCallbackResult;
import com.linkedin.databus.client.pub.DatabusV3Consumer;
import com.linkedin.databus.client.pub.DbusEventDecoder;
import com.linkedin.databus.client.pub.SCN;
import com.linkedin.databus.core.DbusEvent;
import org.apache.avro.Schema;

/** A consumer whose callbacks answer the defaults given for checkpoints and for data events. */
public abstract class AbstractDatabusCombinedConsumer implements DatabusV3Consumer
{
  private final ConsumerCallbackResult _forCheckpoint;
  private final ConsumerCallbackResult _forDataEvents;

  protected AbstractDatabusCombinedConsumer(ConsumerCallbackResult forCheckpoint,
                                            ConsumerCallbackResult forDataEvents)
  {
    _forCheckpoint = forCheckpoint;
    _forDataEvents = forDataEvents;
  }

  public ConsumerCallbackResult onStartConsumption() { return _forDataEvents; }
  public ConsumerCallbackResult onStopConsumption() { return _forDataEvents; }
  public ConsumerCallbackResult onStartDataEventSequence(SCN startScn) { return _forDataEvents; }
  public ConsumerCallbackResult onEndDataEventSequence(SCN endScn) { return _forDataEvents; }
  public ConsumerCallbackResult onRollback(SCN rollbackScn) { return _forDataEvents; }
  public ConsumerCallbackResult onStartSource(String source, Schema sourceSchema) { return _forDataEvents; }
  public ConsumerCallbackResult onEndSource(String source, Schema sourceSchema) { return _forDataEvents; }
  public ConsumerCallbackResult onDataEvent(DbusEvent e, DbusEventDecoder eventDecoder) { return _forDataEvents; }
  public ConsumerCallbackResult onCheckpoint(SCN checkpointScn) { return _forCheckpoint; }
  public ConsumerCallbackResult onError(Throwable err) { return _forDataEvents; }
  public ConsumerCallbackResult onStartBootstrap() { return _forDataEvents; }
  public ConsumerCallbackResult onStopBootstrap() { return _forDataEvents; }
  public ConsumerCallbackResult onStartBootstrapSequence(SCN startScn) { return _forDataEvents; }
  public ConsumerCallbackResult onEndBootstrapSequence(SCN endScn) { return _forDataEvents; }
  public ConsumerCallbackResult onStartBootstrapSource(String name, Schema sourceSchema) { return _forDataEvents; }
  public ConsumerCallbackResult onEndBootstrapSource(String name, Schema sourceSchema) { return _forDataEvents; }
  public ConsumerCallbackResult onBootstrapEvent(DbusEvent e, DbusEventDecoder eventDecoder) { return _forDataEvents; }
  public ConsumerCallbackResult onBootstrapRollback(SCN batchCheckpointScn) { return _forDataEvents; }
  public ConsumerCallbackResult onBootstrapCheckpoint(SCN batchCheckpointScn) { return _forCheckpoint; }
  public ConsumerCallbackResult onBootstrapError(Throwable err) { return _forDataEvents; }
  public boolean canBootstrap() { return false; }
}
