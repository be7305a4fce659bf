package com.linkedin.espresso.storagenode.replication;

import com.linkedin.espresso.common.EspressoSCN;
import com.linkedin.espresso.storagenode.EspressoLocalRequestProcessor;
import com.linkedin.espresso.storagenode.monitoring.ReplicationStatMonitor;
import com.linkedin.helix.model.InstanceConfig;

/**
 * Provides interface for administrative functions required by Espresso for
 * starting, stopping, flushing replication streams on a given partition.
 * Requires an initial seed to allow indication where to start receiving an
 * asynchronous update stream.
 */
public interface AsynchronousReplicationEngine
{

  /**
   * Starts a replication client that streams data from the master and stores data into
   * the specified partition.
   */
  public boolean startClient(String partitionName,
                             int partition,
                             EspressoSCN sequenceNumber,
                             InstanceConfig reseedFrom) throws Exception;

  /**
   * Shut down replication client for the specified logical partition.
   */
  public void shutdownClient(String partitionName,
                             int partition) throws Exception;

  /**
   * Reset replication client for the specified logical partition.
   */
  public void resetReplicationClient(String partitionName,
                                     int partition, InstanceConfig reseedFrom) throws Exception;

  /**
   * Shut down all replication clients.
   */
  public void shutdownClient() throws Exception;

  /**
   * Flush memory stores/cached writes to database cache.
   */
  public void shallowFlush(String partitionName,
                           int partition) throws Exception;

  /**
   * Flush local database to disk.
   */
  public void deepFlush(String partitionName,
                        int partition) throws Exception;

  /**
   * Pause replication client for the specified logical partition.
   */
  public void pauseClient(String partitionName,
                          int partition) throws Exception;

  /**
   * Pause all replication clients.
   */
  public void pauseAllClients(String partitionName) throws Exception;

  /**
   * Resume replication client for the specified logical partition.
   */
  public void resumeClient(String partitionName,
                           int partition) throws Exception;
  
  /**
   * Resume all replication clients.
   */
  public void resumeAllClients(String partitionName) throws Exception;

  /**
   * Set EspressoRequestProcessor, useful in case a new
   * LocalRequestProcessor is created.
   */
  public void setRequestProcessor(EspressoLocalRequestProcessor requestProcessor);

  /**
   * May return null; the no-engine proxy does.
   */
  public ReplicationStatMonitor getReplicationStatsMonitor();

  /**
   * False for the no-engine proxy, whose other methods then do nothing.
   */
  boolean isEnabled();

  /**
   * May return null; the no-engine proxy does.
   */
  EspressoDatabusStreamConsumer getEspressoDatabusStreamConsumer(String resourceName,
                                                                          int partition) throws Exception;

  /**
   * The no-engine proxy returns "PROXY".
   */
  String getChannel();

}
