/*
 * Adapts the Databus V3 consumer callbacks for one partition onto a DataForwarder, which does the
 * real replication work. Relay data events, source starts, event-sequence starts and ends, and
 * errors are passed to the forwarder. Rollback, checkpoint, consumption start and stop, source end
 * and all bootstrap callbacks do nothing and report SUCCESS. Only onDataEvent returns the
 * forwarder's own result; the other forwarding callbacks report SUCCESS once the forwarder call
 * returns. Replication progress and shutdown are read from or delegated to the same forwarder, so
 * it holds all per-partition state.
 */
package com.linkedin.espresso.DataReplicator;

import com.linkedin.databus.client.pub.ConsumerCallbackResult;
import com.linkedin.databus.client.pub.DatabusV3Consumer;
import com.linkedin.databus.client.pub.DbusEventDecoder;
import com.linkedin.databus.client.pub.SCN;
import com.linkedin.databus.core.DbusEvent;

import org.apache.avro.Schema;
import org.apache.log4j.Logger;

public class PartitionDataEventConsumer implements DatabusV3Consumer
{
    private static Logger LOG = Logger.getLogger(PartitionDataEventConsumer.class);

    final String _partitionName;

    /**
     * Receives every forwarded callback, so calls reach it in the order the Databus client
     * delivers them.
     */
    DataForwarder _dataForwarder;

    public PartitionDataEventConsumer(String partitionName, DataForwarder forwarder)
    {
        _partitionName = partitionName;
        _dataForwarder = forwarder;
    }

    /**
     * Progress comes straight from the forwarder's last processed sequence; this class keeps no
     * SCN of its own.
     */
    public long getLatestReplicatedSCNSequence()
    {
      return _dataForwarder.getLatestProcessedSequence();
    }

    public void shutdown()
    {
      _dataForwarder.shutdown();
    }

    @Override
    public ConsumerCallbackResult onDataEvent(DbusEvent e, DbusEventDecoder eventDecoder)
    {
      // The forwarder's result is returned unchanged, so the forwarder decides whether the client
      // treats an event as failed.
      return _dataForwarder.onDataEvent(e, eventDecoder);
    }

    @Override
    public ConsumerCallbackResult onStartSource(String source, Schema sourceSchema)
    {
      LOG.info("Started Source : "+source);

      // Logged before forwarding, so the source start appears in the log even if the forwarder
      // call then throws.
      _dataForwarder.onStartSource(source, sourceSchema);

      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onStartConsumption()
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onStopConsumption()
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onStartDataEventSequence(SCN startScn)
    {
      _dataForwarder.onStartDataEventSequence(startScn);
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onEndDataEventSequence(SCN endScn)
    {
      _dataForwarder.onEndDataEventSequence(endScn);
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onRollback(SCN rollbackScn)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onEndSource(String source, Schema sourceSchema)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onCheckpoint(SCN checkpointScn)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onError(Throwable err)
    {
      // The error goes to the forwarder, but SUCCESS is still returned to the client.
      _dataForwarder.onDatabusError(err);
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onStartBootstrap()
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onStopBootstrap()
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onStartBootstrapSequence(SCN startScn)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onEndBootstrapSequence(SCN endScn)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onStartBootstrapSource(String sourceName, Schema sourceSchema)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onEndBootstrapSource(String name, Schema sourceSchema)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    /**
     * Bootstrap events are dropped without reaching the forwarder, which matches canBootstrap
     * returning false.
     */
    @Override
    public ConsumerCallbackResult onBootstrapEvent(DbusEvent e, DbusEventDecoder eventDecoder)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onBootstrapRollback(SCN batchCheckpointScn)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onBootstrapCheckpoint(SCN checkpointScn)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public ConsumerCallbackResult onBootstrapError(Throwable err)
    {
      return ConsumerCallbackResult.SUCCESS;
    }

    @Override
    public boolean canBootstrap()
    {
        // Reports that this consumer takes no bootstrap data, so only relay callbacks carry
        // replicated events.
        return false;
    }

}
